/*
 * Image view that recovers when drawing fails. If super.onDraw throws a RuntimeException, it loads
 * a fresh mutable bitmap chosen by the view's id and sets it, so later draws use the new bitmap.
 * setImageResource records the last resource that loaded without error, and that choice decides
 * the image for ids that switch between several drawables. Errors from loading or setting an image
 * are printed and swallowed, leaving the current image in place.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.security.videovault.R;

import app.media2.ImageUtils;

public class RecycleExceptionImageView extends AppCompatImageView {
    /**
     * Stays -1 until a setImageResource call succeeds, and changes only when
     * super.setImageResource returns normally.
     */
    private int currentResId = -1;

    private final Context context;

    public RecycleExceptionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Most ids map to one fixed drawable. iv_back, iv_forward and iv_select instead reuse
     * currentResId and are reloaded only when it names one of their listed drawables. They stay
     * unchanged before any setImageResource call or after one with another resource, and ids not
     * listed here get no reload.
     */
    protected void reloadImage(){
        try {
            if (getId() == R.id.iv_download_resume) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_download_start));
            }
            if (getId() == R.id.iv_download_pause) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_download_pause));
            } else if (getId() == R.id.iv_bookmark) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_browser_history));
            } else if (getId() == R.id.iv_goto) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_large_normal));
            } else if (getId() == R.id.iv_info) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_info));
            } else if (getId() == R.id.iv_edit) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_edit));
            } else if (getId() == R.id.iv_setting_goto1) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal));
            } else if (getId() == R.id.iv_thumb) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.img_video_thumbnail));
            } else if (getId() == R.id.iv_video_mark) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.video_mark));
            } else if (getId() == R.id.iv_new_badge) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_new_video));
            } else if (getId() == R.id.iv_to) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_small_normal));
            } else if (getId() == R.id.iv_playlist_mark) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_playlist_mark));
            } else if (getId() == R.id.iv_add) {
                setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_add));
            } else if (getId() == R.id.iv_back) {
                // Reloads whichever back arrow variant was set last.
                if (currentResId == R.drawable.back_large) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.back_large));
                } else if (currentResId == R.drawable.back_large_normal) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.back_large_normal));
                }
            } else if (getId() == R.id.iv_forward) {
                if (currentResId == R.drawable.forward_large) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_large));
                } else if (currentResId == R.drawable.forward_large_normal) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_large_normal));
                }
            } else if (getId() == R.id.iv_select) {
                // Keeps the selection state, unchecked, checked or red checked, according to the
                // last resource set.
                if (currentResId == R.drawable.btn_item_nochecked) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));
                } else if (currentResId == R.drawable.btn_item_checked) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked));
                } else if (currentResId == R.drawable.btn_item_checked_red) {
                    setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked_red));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reloadImage();
        }
    }

    @Override
    public void setImageResource(int resId) {
        try {
            super.setImageResource(resId);
            // Recorded only after super returns, so a failing resource does not overwrite the last
            // good id.
            currentResId = resId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
