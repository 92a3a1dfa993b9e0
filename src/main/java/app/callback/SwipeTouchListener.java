/*
 * Turns raw touch events on a view into tap and vertical fling hooks by passing each event to a
 * GestureDetector, whose inner listener classifies the gesture. The outer class and the inner
 * listener share the swiped flag: each touch-down clears it, and a recognised fling sets it, so
 * any later fling in the same gesture is ignored. Vertical flings act only while the main tab's
 * selected page index is 0. The constructor is protected, so instances come from subclasses, which
 * can override onTap.
 */
package app.callback;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.security.videovault.application.VideoVaultApplication;

public class SwipeTouchListener implements View.OnTouchListener {
    private boolean swiped;
    private final GestureDetector detector;

    protected SwipeTouchListener(Context ctx) {
        this.swiped = false;
        this.detector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Because onDown returns true, the detector claims the gesture from its first event, which
        // lets it receive the later fling and tap events.
        return this.detector.onTouchEvent(event);
    }

    private void handleSwipe() {
    }

    public void onTap() {
    }

    public void onFlingUp() {
        throw null;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Clearing the flag here lets each new gesture produce at most one fling action.
            SwipeTouchListener.this.swiped = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!SwipeTouchListener.this.swiped) {
                try {
                    // The gesture counts as horizontal when twice the X travel exceeds the Y
                    // travel; for example, dx 40 and dy 70 give 80 > 70, so it is horizontal.
                    if (Math.abs(e2.getX() - e1.getX()) * 2.0f > Math.abs(e2.getY() - e1.getY())) {
                        // A horizontal fling only marks the gesture as swiped and still returns
                        // false, so it triggers no hook.
                        if (Math.abs(e2.getX() - e1.getX()) > 30.0f && Math.abs(velocityX) > 50.0f) {
                            SwipeTouchListener.this.swiped = true;
                        }
                    } else if (Math.abs(e2.getY() - e1.getY()) > 30.0f && Math.abs(velocityY) > 50.0f) {
                        // A vertical fling must travel more than 30 px at more than 50 px/s before
                        // the selected page index is read.
                        int el = VideoVaultApplication.getInstance().getMainTab().selectedPageIndex;
                        if (el == 0) {
                            // A positive Y delta means the finger moved down the screen, because
                            // screen Y grows downward; that case calls onFlingUp, and the other
                            // direction calls handleSwipe.
                            if (e2.getY() - e1.getY() > 0.0f) {
                                onFlingUp();
                            } else {
                                handleSwipe();
                            }
                            SwipeTouchListener.this.swiped = true;
                            return true;
                        }
                    }
                } catch (Exception exception) {
                    // An exception from the tab lookup or the hooks is printed, and the fling then
                    // falls through to return false.
                    exception.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Every single tap is reported as handled after onTap runs.
            SwipeTouchListener.this.onTap();
            return true;
        }
    }
}
