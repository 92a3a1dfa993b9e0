/*
 * Draws its own text instead of the standard TextView rendering. The text is centred when it fits
 * the width given to prepareScroll, and otherwise slides right to left like a ticker.
 * prepareScroll must run before drawing, since it measures the text, takes the paint and sets the
 * start, end and baseline positions that onDraw reads. While scrolling and running are both true,
 * each onDraw advances the offset by speed and invalidates itself, so frames keep coming until one
 * of them is turned off.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoScrollTextView extends AppCompatTextView {

    public final static String TAG = AutoScrollTextView.class
            .getSimpleName();

    /**
     * 文本实际宽度
     */
    private float textWidth = 0;
    /**
     * 控制View宽度
     */
    private float viewWidth = 0;

    /**
     * Offset subtracted from scrollOriginX to get the text's x; it runs from textWidth up to
     * scrollLimitX and then wraps back.
     */
    private float scrollX = 0;
    /**
     * 水平起始位置
     */
    private float scrollOriginX;
    /**
     * 水平终点位置
     */
    private float scrollLimitX;
    /**
     * 水平基线高度
     */
    private float baselineY = 0;
    /**
     * 循环滚动
     */
    public boolean running = true;
    /**
     * 开关
     */
    public boolean scrolling = true;

    private Paint paint = null;

    private CharSequence text = "";

    private float speed = 0.5f;

    private int textColor = 0xff000000;

    private int bgColor = 0x00000000;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        startScroll();
    }

    public void prepareScroll(float viewWidth) {
        scrolling = true;
        text = super.getText();
        paint = super.getPaint();

        text = getText().toString();
        textWidth = paint.measureText(text
                .toString());

        this.viewWidth = viewWidth;
        if (viewWidth > textWidth) {
            scrolling = false;
        }

        // The start x is viewWidth + textWidth - textWidth = viewWidth, just past the right edge,
        // and at scrollLimitX the x is -textWidth, fully past the left edge. E.g. a view of 300
        // and text of 500 moves the text from x 300 to x -500, which is 1600 frames at speed 0.5.
        scrollX = textWidth;

        scrollOriginX = viewWidth + textWidth;
        scrollLimitX = viewWidth + textWidth * 2;

        baselineY = getTextSize() + getPaddingTop();
        paint.setColor(textColor);
    }

    public void stopScroll() {
        scrolling = false;
        this.invalidate();
    }

    public void startScroll() {
        running = true;
        scrolling = !(viewWidth > textWidth);
        this.invalidate();
    }

    public int getBgColor() {
        return bgColor;
    }

    public float getSpeed() {
        return speed;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        try {
            if (!scrolling) {
                canvas.drawText(
                        text,
                        0,
                        text.length(),
                        viewWidth / 2 - textWidth / 2,
                        baselineY, paint);
                return;
            }

            canvas.drawText(text, 0, text.length(),
                    scrollOriginX - scrollX, baselineY, paint);

            // With running false the text stays drawn at its current offset and does not advance.
            if (!running) {
                return;
            }
            scrollX += speed;
            if (scrollX > scrollLimitX) {
                scrollX = textWidth;
            }
            invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

}
