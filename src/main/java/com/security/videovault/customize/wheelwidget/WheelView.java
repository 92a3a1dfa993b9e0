/*
 * Draws up to five rows taken from the adapter, centred on currentItem, and turns vertical drags
 * into whole-row index changes clamped to the adapter's range. The setters only store a value and
 * redraw, so the adapter, label and item can be set in any order. Nothing is drawn until an
 * adapter is set.
 */
package com.security.videovault.customize.wheelwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import wheel.NumericWheelAdapter;

/**
 * A vertical picker wheel: shows the current item between its neighbours, with the label after the
 * current one. Dragging up or down by a row's height moves to the next or previous item.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NumericWheelAdapter adapter;
    private String label = "";
    private int currentItem = 0;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = 20 * getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(textSize);
        currentPaint.setColor(Color.BLACK);
        currentPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setCurrentItem(int index) {
        currentItem = index;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private int rowHeight() {
        // The height is split into VISIBLE_ITEMS rows; the floor of 1 stops a zero height before
        // layout from making the drag division in onTouchEvent give an infinite step count.
        return Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        int rowHeight = rowHeight();
        float centerX = getWidth() / 2f;
        // Shifting by half of ascent plus descent centres the middle row's text vertically; the
        // other rows sit whole row heights above or below it.
        float baseline = getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        // With five rows the offsets run from -2 to 2. Indexes outside the adapter leave their row
        // blank, such as those before item 0 or an out-of-range value from setCurrentItem.
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int index = currentItem + offset;
            if (index < 0 || index >= adapter.getItemsCount()) {
                continue;
            }
            String text = adapter.getItem(index);
            if (offset == 0) {
                canvas.drawText(text + " " + label, centerX, baseline, currentPaint);
            } else {
                canvas.drawText(text, centerX, baseline + offset * rowHeight, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Claiming the down event is what makes the view receive the move events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up gives a positive count and moves to later items, which are drawn
                // below the current one; the cast truncates, so a part of a row waits for more
                // movement.
                int steps = (int) ((lastY - event.getY()) / rowHeight());
                if (steps != 0 && adapter != null && adapter.getItemsCount() > 0) {
                    currentItem = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
                    // Only the consumed rows come off lastY, so the remainder carries over: with
                    // 40px rows, a 90px drag up gives 2 steps and leaves 10px toward the next
                    // step.
                    lastY -= steps * rowHeight();
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
