/*
 * Returns the package name of a resource-backed platform Icon, passed straight through.
 */
package iconcompat;

import android.graphics.drawable.Icon;

public final class IconResPackageCompat {
    public static String getResPackage(Icon icon) {
        return icon.getResPackage();
    }
}
