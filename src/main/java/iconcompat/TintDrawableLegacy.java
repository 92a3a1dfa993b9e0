/*
 * Wraps its own new copy of the delegate held in a TintDrawableState and forwards drawing, bounds,
 * alpha, colour filter, opacity and size to it, falling back to fixed values when the state has no
 * delegate. The tint is set once, in the constructor, as a PorterDuff colour filter, so a later
 * setColorFilter call replaces it. getConstantState hands back the shared state so more instances
 * can be built from it.
 */
package iconcompat;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable made from a TintDrawableState: draws a new instance of the state's delegate with the
 * state's tint (default colour of tintList, in tintMode) applied.
 */
class TintDrawableLegacy extends Drawable {
    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    final TintDrawableState state;
    final Drawable drawable;

    TintDrawableLegacy(TintDrawableState state, Resources res) {
        this.state = state;
        // With Resources the copy resolves against them; otherwise the no-argument newDrawable is
        // used.
        this.drawable = state.delegate == null ? null
                : (res != null ? state.delegate.newDrawable(res) : state.delegate.newDrawable());
        if (drawable != null && state.tintList != null) {
            // Only the list's default colour is used; state-specific colours are ignored.
            drawable.setColorFilter(new PorterDuffColorFilter(state.tintList.getDefaultColor(), state.tintMode));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells layout code the drawable has no intrinsic size.
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }
}
