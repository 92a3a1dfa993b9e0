/*
 * Shrinks, fades and shifts ViewPager pages as they move off center. A page at position 0 is full
 * size and opaque, pages more than one page away are fully transparent, and pages in between are
 * scaled to no less than 0.85, with alpha following the scale.
 */
package app.dialog;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int viewHeight = view.getHeight();
        int viewWidth = view.getWidth();

        if (position < -1) {
            ViewCompat.setAlpha(view, 0f);

        } else if (position <= 1) {

            // Example: position 0.1 gives scale 0.9 and alpha 0.5 + 0.05 / 0.15 * 0.5, about 0.67.
            // From position 0.15 outward the scale stays at 0.85 and alpha stays at 0.5.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = viewHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = viewWidth * (1 - scaleFactor) / 2;

            if (position < 0) {
                // For a page 1000 wide and 400 high at scale 0.9, the margins are 50 and 20, so a
                // left page shifts 40 right and a right page shifts 40 left, pulling both toward
                // the center.
                float offset = horizontalMargin - verticalMargin / 2;
                ViewCompat.setTranslationX(view, offset);
            } else {
                float offset = -horizontalMargin + verticalMargin / 2;
                ViewCompat.setTranslationX(view, offset);
            }

            // Scale the page down (between MIN_SCALE and 1)
            ViewCompat.setScaleX(view, scaleFactor );
            ViewCompat.setScaleY(view, scaleFactor );

            // Fade the page relative to its size.
            ViewCompat.setAlpha(view,  MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) /
                            (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            ViewCompat.setAlpha(view, 0f);
        }
    }
}
