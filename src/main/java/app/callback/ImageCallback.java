/*
 * Listener told that a bitmap for a key and view has loaded, with a last flag.
 */
package app.callback;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageCallback {
    void onLoaded(String key, View view, Bitmap bitmap, boolean last);
}
