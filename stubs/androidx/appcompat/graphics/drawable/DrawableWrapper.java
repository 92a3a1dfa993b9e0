// Stand-in for appcompat's androidx.appcompat.graphics.drawable.DrawableWrapper, which appcompat
// 1.6.1 no longer has (it became DrawableWrapperCompat) but material 1.0.0's FloatingActionButton
// still extends (ShadowDrawableWrapper): without it BrowserActivity's layout does not inflate.
package androidx.appcompat.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableWrapper extends DrawableWrapperCompat {

    public DrawableWrapper(Drawable drawable) {
        super(drawable);
    }
}
