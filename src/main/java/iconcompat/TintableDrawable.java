/*
 * Tint setters for drawables: a single color, a color state list, or the blend mode that applies
 * the tint.
 */
package iconcompat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface TintableDrawable {
    void setTint(int i);

    void setTintList(ColorStateList colorStateList);

    void setTintMode(PorterDuff.Mode mode);
}
