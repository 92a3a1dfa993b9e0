/*
 * Returns the URI a platform Icon was created from, via Icon.getUri.
 */
package iconcompat;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class IconUriCompat {
    public static Uri getUri(Icon icon) {
        return icon.getUri();
    }
}
