/*
 * Shows at most maxLines lines of the full text, cutting it and appending "..." when it overflows,
 * and tells registered listeners whenever the cut state flips. Text changes and setMaxLines only
 * mark the view as needing work. The fitting itself happens at the next onDraw, where
 * applyEllipsis measures against the current width with StaticLayout. Its own setText runs under
 * the updatingText flag, so onTextChanged keeps the uncut text in fullText instead of the
 * shortened one.
 */
package com.security.videovault.customize;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EclipsingTextView extends AppCompatTextView {

    public interface EllipsizeListener {

        public abstract void onEllipsizeChanged(final boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    private int maxLines;
    /**
     * Spacing values are mirrored here because buildLayout must lay out with the same spacing the
     * view uses; setLineSpacing keeps them in step.
     */
    private float lineMultiplier;

    private float lineExtra;

    private boolean needsEllipsize;

    private String fullText;

    private boolean updatingText;

    private boolean ellipsized;

    public EclipsingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.maxLines = -1;
        this.lineMultiplier = this.getLineSpacingMultiplier();
        this.lineExtra = this.getLineSpacingExtra();
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.maxLines});


        // Falls back to two lines when the maxLines attribute is absent.
        this.setMaxLines(a.getInt(0, 2));
        a.recycle();
    }

    /**
     * The width available for text is the view width minus left and right padding, so the result
     * depends on the view already being laid out.
     */
    private Layout buildLayout(final String text) {
        return new StaticLayout(text, this.getPaint(),
                this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, this.lineMultiplier, this.lineExtra, false);
    }

    private void applyEllipsis() {
        final int maxLines = this.getMaxLines();
        String newText = this.fullText;
        boolean ellipsized = false;
        // -1 means no limit, which leaves the full text unchanged.
        if (maxLines != -1) {
            final Layout layout = this.buildLayout(newText);
            if (layout.getLineCount() > maxLines) {
                // E.g. with maxLines 2 and a four-line layout, keep the text up to the end of the
                // second line. Then drop two characters per pass until the text plus "..." fits in
                // two lines.
                newText = this.fullText
                        .substring(0, layout.getLineEnd(maxLines - 1))
                        .trim();
                while (this
                        .buildLayout(newText + "...").getLineCount() > maxLines)
                    newText = newText.substring(0, newText.length() - 1 - 1);


                newText = newText + "...";
                ellipsized = true;
            }
        }
        if (!newText.contentEquals(this.getText())) {
            this.updatingText = true;
            try {
                this.setText(newText);
            } finally {
                this.updatingText = false;
            }
        }
        this.needsEllipsize = false;
        // Listeners hear only transitions, not every recomputation.
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            Iterator<EllipsizeListener> iterator = this.ellipsizeListeners
                    .iterator();
            while (iterator.hasNext()) {
                EllipsizeListener listener = iterator.next();
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    @Override
    public int getMaxLines() {
        return this.maxLines;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.needsEllipsize) {
            // Platform ellipsizing is cleared so it cannot cut the text a second time;
            // setEllipsize is overridden to ignore callers.
            super.setEllipsize(null);
            this.applyEllipsis();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!this.updatingText) {
            this.fullText = text.toString();
            this.needsEllipsize = true;
        }
    }

    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        this.lineExtra = add;
        this.lineMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(final int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
        this.needsEllipsize = true;
    }
}
