/*
 * Builds an adaptive-icon Icon whose bitmap is loaded from a content URI.
 */
package iconcompat;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class IconAdaptiveUriCompat {
    public static Icon fromAdaptiveBitmapUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
