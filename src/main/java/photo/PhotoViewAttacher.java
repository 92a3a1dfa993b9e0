package photo;

import android.view.View;

/**
 * The tap callbacks of the full-screen image pages (ImageViewerActivity).
 */
public class PhotoViewAttacher {

    public interface OnViewTapListener {
        /**
         * A tap on the image, at x, y in the view.
         */
        void onViewTap(View view, float x, float y);

        void onHideControls();
    }
}
