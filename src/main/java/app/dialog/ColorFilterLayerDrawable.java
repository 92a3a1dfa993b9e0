/*
 * Wraps a single drawable in a stateful layer that swaps colour filter and alpha with view state.
 * Pressed or selected uses the pressed filter at full alpha, disabled uses the pressed filter at
 * alpha 100 of 255, and any other enabled state uses the normal filter.
 */
package app.dialog;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ColorFilterLayerDrawable extends LayerDrawable {

    /**
     * With a zero multiply and a white add, this LightingColorFilter turns every pixel white. That
     * filter is the default for any filter passed as null.
     */
    private ColorFilter pressedFilter = new LightingColorFilter(Color.BLACK, Color.WHITE);
    private ColorFilter normalFilter = new LightingColorFilter(Color.BLACK, Color.WHITE);

    public ColorFilterLayerDrawable(Drawable drawable, ColorFilter sf,
            ColorFilter nsf) {
        super(new Drawable[] { drawable });
        if(null != sf) {
            pressedFilter = sf;
        }
        if(null != nsf) {
            normalFilter = nsf;
        }
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;

        for (int state : states) {
            // state_selected counts as pressed, so selected items get the same look as pressed
            // ones.
            if (state == android.R.attr.state_enabled)
                enabled = true;
            else if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected)
                pressed = true;
        }

        // Calling mutate before the filter change keeps it off other drawables that share this
        // drawable's constant state.
        mutate();
        if (enabled && pressed) {
            setColorFilter(pressedFilter);
            setAlpha(255);
        } 
        else if (!enabled) {
            setColorFilter(pressedFilter);
            setAlpha(100);
        }
        else {
            setColorFilter(normalFilter);
            setAlpha(255);
        }
        invalidateSelf();
        return super.onStateChange(states);

    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
