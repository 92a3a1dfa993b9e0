package photo;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * One full-screen image page: shows the image fitted to the view and reports taps to its
 * OnViewTapListener.
 */
public class ZoomableImageView extends ImageView {

    private float tapX;
    private float tapY;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setOnViewTapListener(final PhotoViewAttacher.OnViewTapListener listener) {
        setOnClickListener(v -> listener.onViewTap(v, tapX, tapY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapX = event.getX();
        tapY = event.getY();
        return super.onTouchEvent(event);
    }
}
