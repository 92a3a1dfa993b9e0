/*
 * Draws a checkbox as a sliding switch built from four bitmaps: an on track, an off track, a
 * normal thumb and a pressed thumb. loadBitmaps must be called after construction and before the
 * view is measured or drawn, since onMeasure and onDraw use the sizes, positions and bitmaps it
 * sets. A quick tap, or a drag ending on release, starts an animation that moves the thumb every
 * 16 ms through a Handler until it reaches an end. The checked state is then set 10 ms later and
 * the listener is notified. setChecked and toggle jump straight to the new state without
 * notifying.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.attrs.AttrIds;

public class IOSSwitchButton extends AppCompatCheckBox {

    /**
     * Guards against re-entry: a listener that changes the state from its own callback updates the
     * view without being called again.
     */
    private boolean notifying;

    private boolean checked;

    /**
     * A release counts as a tap only within this many ms of the press.
     */
    private int tapTimeout;

    private int touchSlop;

    private RectF bounds;

    private Paint paint;

    private Bitmap bitmapOn;

    private Bitmap bitmapOff;

    private Bitmap thumbNormal;

    private Bitmap thumbPressed;

    private Bitmap thumbBitmap;

    private Bitmap trackBitmap;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    private PerformClickRunnable pendingClick;

    private final int maxAlpha;

    private int alpha;

    private float bitmapWidth;

    private float bitmapHeight;

    private float thumbWidth;

    private float thumbX;

    private float offX;

    private float onX;

    private float slideDistance;

    /**
     * Signed thumb speed in pixels per second, positive toward on.
     */
    private float animVelocity;

    private float animPosition;

    /**
     * Thumb x at the press, from which drags are measured.
     */
    private float dragStartX;

    private float downX;

    private float downY;

    private boolean animating;

    private final float baseDistance;

    private int trackWidth;

    private int trackHeight;

    private final int defaultWidth;

    private final int defaultHeight;

    /**
     * The state the thumb would settle in if released now, judged from the thumb's position
     * relative to the track centre.
     */
    private boolean targetChecked;

    private Handler handler;

    public IOSSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public IOSSwitchButton(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.maxAlpha = 255;
        this.alpha = 255;
        this.baseDistance = 350F;
        this.defaultWidth = 82;
        this.defaultHeight = 50;

        // Each FLAG_POLLING message advances one frame and then runs the attached
        // AnimationRunnable, which posts the next message while animating is still true.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case AnimationRunnable.FLAG_POLLING:
                        stepFrame(IOSSwitchButton.this);
                        if (msg.obj != null) {
                            ((Runnable) msg.obj).run();
                        }
                        break;
                }
            }
        };

        initAttrs(context, attrs);
    }

    private final class AnimationRunnable implements Runnable {

        public static final int FLAG_POLLING = 0x03e8;

        AnimationRunnable() {
        }

        @Override
        public void run() {
            if (!IOSSwitchButton.isAnimating(IOSSwitchButton.this)) {
                return;
            }

            IOSSwitchButton.this.postFrame(this);
        }
    }

    private class PerformClickRunnable implements Runnable {

        PerformClickRunnable() {
        }

        @Override
        public void run() {
            performClick();
        }
    }

    static boolean isAnimating(IOSSwitchButton button) {
        return button.animating;
    }

    static void stepFrame(IOSSwitchButton button) {
        button.stepAnimation();
    }

    /**
     * Each frame moves the thumb by 16 ms worth of velocity. E.g. density 2 gives 700 px/s, which
     * is 11.2 px a frame. With an 82x50 track the thumb spans 0 to 32, so it arrives in 3 frames
     * and is clamped to 32.
     */
    private void stepAnimation() {
        animPosition += (animVelocity * 16F) / 1000F;
        // Reaching either end stops the loop and commits the matching state.
        if (animPosition <= offX) {
            stopAnimating();
            animPosition = offX;
            setCheckedDelayed(false);
        } else if (animPosition >= onX) {
            stopAnimating();
            animPosition = onX;
            setCheckedDelayed(true);
        }
        thumbX = animPosition;
        invalidate();
    }

    private void applyChecked(boolean checked) {
        updateChecked(checked, true);
    }

    /**
     * Starts from the thumb's current x, so a release mid-drag continues from where the finger
     * left it; run posts the first frame.
     */
    private void animateTo(boolean target) {
        animating = true;
        animVelocity = target ? slideDistance : -slideDistance;
        animPosition = thumbX;
        new AnimationRunnable().run();
    }

    private void stopAnimating() {
        animating = false;
    }

    /**
     * The state is applied 10 ms after the thumb stops, through applyChecked, so the listener is
     * notified as for a user change.
     */
    private void setCheckedDelayed(boolean target) {
        postDelayed(() -> {
            applyChecked(target);
        }, 10L);

    }

    public void loadBitmaps(Context ctx, int on, int off, int thumbNormalBg,
                            int thumbPressedBg) {
        Resources resources = ctx.getResources();
        bitmapOn = BitmapFactory.decodeResource(resources, on);
        bitmapOff = BitmapFactory.decodeResource(resources, off);
        thumbNormal = BitmapFactory.decodeResource(resources, thumbNormalBg);
        thumbPressed = BitmapFactory
                .decodeResource(resources, thumbPressedBg);
        bitmapOn = Bitmap.createScaledBitmap(bitmapOn, trackWidth, trackHeight,
                true);
        bitmapOff = Bitmap.createScaledBitmap(bitmapOff, trackWidth,
                trackHeight, true);
        
        // Thumbs become squares as tall as the track.
        thumbNormal = Bitmap.createScaledBitmap(thumbNormal, trackHeight,
                trackHeight, true);
        thumbPressed = Bitmap.createScaledBitmap(thumbPressed, trackHeight,
                trackHeight, true);
        

        thumbBitmap = thumbNormal;
        trackBitmap = checked ? bitmapOn : bitmapOff;
        bitmapWidth = bitmapOn.getWidth();
        bitmapHeight = bitmapOn.getHeight();
        thumbWidth = thumbNormal.getWidth();
        offX = 0.0F;
        // The thumb travels from 0 to the track width minus the thumb width.
        onX = bitmapWidth - thumbWidth;
        thumbX = checked ? onX : offX;
        // 350 dp per second, converted to pixels and rounded.
        slideDistance = (int) (baseDistance
                * resources.getDisplayMetrics().density + 0.5F);
        bounds = new RectF(0.0F, 0.0F, bitmapWidth,
                bitmapHeight);

    }

    public void initAttrs(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(0xffffffff);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.switchButtonAttrs);
        // Index 1 of the attribute set is read as the track width and index 0 as its height, both
        // in pixels.
        trackWidth = a.getDimensionPixelSize(1, 0);
        trackHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();

        // Sizes are forced to the 82:50 ratio by shrinking the larger side. E.g. 200x100 has a
        // ratio of 2, above 1.64, so the width becomes 164. Missing sizes fall back to 82x50
        // pixels.
        if (trackWidth > 0 && trackHeight > 0) {
            float whRate = trackWidth / (float) trackHeight;
            if (whRate > 082F/050F) {

                trackWidth = (int) (082F/050F * trackHeight);
            } else if (whRate < 082F/050F) {

                trackHeight = (int) (trackWidth / (082F/050F));
            }
        } else {
            trackWidth = defaultWidth;
            trackHeight = defaultHeight;
        }

        tapTimeout = ViewConfiguration.getPressedStateDuration()
                + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void postFrame(Runnable action) {
        Message afterRunnable = new Message();
        afterRunnable.what = AnimationRunnable.FLAG_POLLING;// FLAG_POLLING
        afterRunnable.obj = action;

        handler.sendMessageDelayed(afterRunnable, 16L);
    }

    /**
     * Ignores a call that does not change the state. Otherwise it moves the thumb to the matching
     * end and swaps the track at once, and only user-driven changes reach the listener.
     */
    public void updateChecked(boolean checked, boolean fromUser) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        thumbX = checked ? onX : offX;
        trackBitmap = checked ? bitmapOn : bitmapOff;
        invalidate();
        if (notifying) {
            return;
        }
        notifying = true;
        if (checkedListener != null && fromUser) {
            checkedListener.onCheckedChanged(this, this.checked);
        }
        notifying = false;

    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer alpha dims the whole switch when disabled, to 85 of 255.
        canvas.saveLayerAlpha(bounds, alpha, 31);
        canvas.drawBitmap(trackBitmap, 0.0F, 0.0F, paint);
        canvas.drawBitmap(thumbBitmap, thumbX, 0.0F, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size always equals the track bitmap, ignoring the parent's constraints.
        setMeasuredDimension((int) bitmapWidth, (int) bitmapHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float currentX = event.getX();
        float currentY = event.getY();
        float deltaX = Math.abs(currentX - downX);
        float deltaY = Math.abs(currentY - downY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as scrolling containers from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                downX = currentX;
                downY = currentY;
                thumbBitmap = thumbPressed;
                dragStartX = checked ? onX : offX;
                targetChecked = checked;

                break;
            case MotionEvent.ACTION_MOVE:
                long eventTime = event.getEventTime() - event.getDownTime();
                // The thumb follows the finger from its start position, clamped between offX and
                // onX.
                thumbX = (dragStartX + event.getX()) - downX;
                if (thumbX >= onX)
                    thumbX = onX;
                if (thumbX <= offX)
                    thumbX = offX;
                // With an 82x50 track the threshold is 41 - 25 = 16, so the switch turns on once
                // the thumb passes 16 px.
                targetChecked = thumbX > bitmapWidth / 2F - thumbWidth / 2F;


                break;
            case MotionEvent.ACTION_UP:
                thumbBitmap = thumbNormal;
                long time = event.getEventTime() - event.getDownTime();

                // Movement under touchSlop on both axes, within tapTimeout, is a tap and toggles
                // through performClick, and post falls back to a direct call when it fails.
                // Anything else animates to targetChecked.
                if (deltaY < touchSlop && deltaX < touchSlop
                        && time < tapTimeout) {
                    if (pendingClick == null) {
                        pendingClick = new PerformClickRunnable();
                    }
                    if (!post(pendingClick)) {
                        performClick();
                    }
                } else {
                    animateTo(targetChecked);
                }

                break;
        }

        invalidate();
        // Events are reported as handled only while the view is enabled.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        animateTo(!checked);
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        updateChecked(checked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        alpha = enabled ? 255 : 85;
        super.setEnabled(enabled);
    }

    @Override
    public void setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
