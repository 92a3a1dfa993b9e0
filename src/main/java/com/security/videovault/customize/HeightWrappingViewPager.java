/*
 * Makes a ViewPager under a wrap-content (AT_MOST) height take the height of its first child
 * instead of the full available height.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class HeightWrappingViewPager extends ViewPager {

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            final int width = getMeasuredWidth();
            final int maxHeight = getMeasuredHeight();

            int childHeight = maxHeight;
            int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            if (getChildCount() > 0) {
                final View child = getChildAt(0);
                // The first child is measured at the pager's exact width and at most the pager's
                // height. With no child the pager keeps that maximum, then measures itself again
                // at exactly the chosen height.
                child.measure(childWidth, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));

                childHeight = child.getMeasuredHeight();
            }
            super.onMeasure(childWidth, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }
}
