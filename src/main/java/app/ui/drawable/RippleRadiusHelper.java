/*
 * Sets a RippleDrawable's ripple radius, in pixels, through the platform setter.
 */
package app.ui.drawable;

import android.graphics.drawable.RippleDrawable;

public final class RippleRadiusHelper {

    public static void setRippleRadius(RippleDrawable drawable, int radius) {
        drawable.setRadius(radius);
    }
}
