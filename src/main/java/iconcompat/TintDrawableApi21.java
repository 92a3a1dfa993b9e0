package iconcompat;

import android.content.res.Resources;
import android.graphics.Outline;

/**
 * The TintDrawableState drawable on API 21 and later, where the delegate also gives the outline.
 */
class TintDrawableApi21 extends TintDrawableLegacy {

    TintDrawableApi21(TintDrawableState state, Resources res) {
        super(state, res);
    }

    @Override
    public void getOutline(Outline outline) {
        if (drawable != null) {
            drawable.getOutline(outline);
        }
    }
}
