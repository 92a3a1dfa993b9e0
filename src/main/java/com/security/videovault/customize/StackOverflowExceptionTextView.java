/*
 * Text view that survives failures while redrawing its drawables.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StackOverflowExceptionTextView extends AppCompatTextView {

    public StackOverflowExceptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        try {
            // Any Exception or StackOverflowError from the superclass is printed and dropped, so
            // the redraw request is lost instead of crashing the view.
            super.invalidateDrawable(drawable);
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
        }
    }
}
