/*
 * Returns the resource id held by a platform Icon, passed straight through.
 */
package iconcompat;

import android.graphics.drawable.Icon;

public final class IconResIdCompat {
    public static int getResId(Icon icon) {
        return icon.getResId();
    }
}
