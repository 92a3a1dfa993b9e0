/*
 * Returns the platform Icon's type constant exactly as Icon.getType reports it.
 */
package iconcompat;

import android.graphics.drawable.Icon;

public final class IconTypeCompat {
    public static int getType(Icon icon) {
        return icon.getType();
    }
}
