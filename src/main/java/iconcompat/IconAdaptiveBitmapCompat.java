/*
 * Builds an adaptive-icon Icon from a bitmap through the platform Icon factory.
 */
package iconcompat;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public final class IconAdaptiveBitmapCompat {
    public static Icon fromAdaptiveBitmap(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }
}
