/*
 * Lets code read and replace the drawable that an object wraps.
 */
package iconcompat;

import android.graphics.drawable.Drawable;

public interface DrawableWrapper {
    Drawable getDrawable();

    void setDrawable(Drawable drawable);
}
