/*
 * Autocomplete field whose left and right compound drawables act as buttons reported through a
 * ControlCallback. On finger lift, a hit on the right drawable calls onNextTrack or
 * onPreviousTrack depending on type. A hit on the left calls onPlayStarted, and a lift elsewhere
 * calls onPlayPaused. A callback must be set before the first lift, since every lift calls it.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.callback.ControlCallback;

public class SearchTextView extends AppCompatAutoCompleteTextView {

    /**
     * Kept from setCompoundDrawables so touch hit tests can use their bounds.
     */
    private Drawable rightDrawable, leftDrawable;

    private Rect drawableBounds;

    private ControlCallback clickListener;

    /**
     * 0 makes the right drawable call onNextTrack; any other value makes it call onPreviousTrack.
     */
    private int type = 0;

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void finalize() throws Throwable {
        leftDrawable=null;
        rightDrawable = null;
        drawableBounds = null;
        super.finalize();
    }

    /**
     * Width comes from the drawable's bounds, or 0 when none is set.
     */
    public int getLeftDrawableWidth() {
        if (leftDrawable != null) {
            return leftDrawable.getBounds().width();
        }
        return 0;
    }

    public int getRightDrawableWidth() {
        if (rightDrawable != null) {
            return rightDrawable.getBounds().width();
        }
        return 0;
    }
    @Override
    public void invalidateDrawable(Drawable drawable) {
        try
        {
            super.invalidateDrawable(drawable);
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean taped = false;
            if (rightDrawable != null) {
                drawableBounds = rightDrawable.getBounds();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // The right zone spans from the width minus the drawable width to the width minus
                // the right padding. E.g. width 400, drawable 48 and padding 12 give x from 352 to
                // 388.
                if (x >= (this.getWidth() - drawableBounds.width())
                        && x <= (this.getWidth() - this.getPaddingRight())
                        && y >= this.getPaddingTop()
                        && y <= (this.getHeight() - this.getPaddingBottom())) {
                    taped = true;
                    if (type == 0) {
                        clickListener.onNextTrack();
                    } else {
                        clickListener.onPreviousTrack();
                    }
                    // Turning the lift into a cancel keeps the superclass from handling it as an
                    // ordinary tap; the left check below still runs.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }

            if (leftDrawable != null) {
                drawableBounds = leftDrawable.getBounds();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // The left zone starts at x 0 and ignores left padding.
                if (x >= 0
                        && x <= drawableBounds.width()
                        && y >= this.getPaddingTop()
                        && y <= (this.getHeight() - this.getPaddingBottom())) {
                    taped = true;
                    clickListener.onPlayStarted();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
            if (!taped) {
                clickListener.onPlayPaused();
            }


        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top,
                                     Drawable right, Drawable bottom) {
        // Null arguments clear the drawable stored earlier.
        if (left != null) {
            this.leftDrawable = left;
        } else {
            this.leftDrawable = null;
        }
        if (right != null) {
            this.rightDrawable = right;
        } else {
            this.rightDrawable = null;
        }
        super.setCompoundDrawables(left, top, right, bottom);

    }

    public void setOnEditTextDrawableClickListener(ControlCallback listener) {
        this.clickListener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

}
