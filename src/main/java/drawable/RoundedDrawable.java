/*
 * Fills its bounds with one anti-aliased rounded rectangle in a fixed opaque grey, using the same
 * radius on both axes. Alpha and colour filter go to the single paint, so they apply to every
 * later draw.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A light grey rectangle with rounded corners of the given radius (px), the frame behind a colour
 * sample.
 */
public class RoundedDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public RoundedDrawable(int radius) {
        this.radius = radius;
        paint.setColor(0xFFC7C7CC);
    }

    @Override
    public void draw(Canvas canvas) {
        // A new RectF is made from the current bounds on each draw.
        canvas.drawRoundRect(new RectF(getBounds()), radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
