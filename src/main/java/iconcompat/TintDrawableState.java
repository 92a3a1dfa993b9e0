/*
 * Shared constant state for tint wrappers. It holds the wrapped drawable's state, extra
 * changing-configuration flags, and the tint list and mode, and it makes new wrappers from them.
 * The copy constructor shares the same delegate and tint objects. newDrawable picks
 * TintDrawableApi21 on API 21 and up, and TintDrawableLegacy below that.
 */
package iconcompat;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class TintDrawableState extends Drawable.ConstantState {
    Drawable.ConstantState delegate;
    int flags;
    ColorStateList tintList = null;
    PorterDuff.Mode tintMode = TintDrawableLegacy.DEFAULT_TINT_MODE;

    /**
     * A null argument keeps the defaults: zero flags, no delegate, no tint list and the default
     * mode.
     */
    TintDrawableState(TintDrawableState tintState) {
        if (tintState != null) {
            this.flags = tintState.flags;
            this.delegate = tintState.delegate;
            this.tintList = tintState.tintList;
            this.tintMode = tintState.tintMode;
        }
    }

    boolean hasDelegate() {
        return this.delegate != null;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public int getChangingConfigurations() {
        int i = this.flags;
        Drawable.ConstantState constantState = this.delegate;
        // Merges its own flags with the delegate's. With no delegate, only its own flags count.
        return i | (constantState != null ? constantState.getChangingConfigurations() : 0);
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public Drawable newDrawable(Resources res) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new TintDrawableApi21(this, res);
        }
        return new TintDrawableLegacy(this, res);
    }
}
