/*
 * Builds a flat list of colours once, in onCreate, and lays it out as rows of COLUMNS square
 * swatches. Each swatch's click handler captures its own colour and passes it to onSwatchClicked,
 * which reports it to the listener and closes the dialog. The listener must be set before a tap,
 * since with no listener a tap only dismisses.
 */
package com.security.videovault.customize.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Picks a colour from a palette of hues in four shades; the first swatch is the current colour.
 * Tapping a swatch reports (colour, index) and closes the dialog. index is handed back unchanged
 * so the caller knows which setting the colour is for.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color, int index);
    }

    private static final int COLUMNS = 6;
    private static final float[] HUES = {0f, 30f, 60f, 120f, 180f, 210f, 240f, 280f, 320f};
    /**
     * Each pair is {saturation, value} for Color.HSVToColor: the full colour, a lighter tint, a
     * darker shade and a pale tint.
     */
    private static final float[][] SHADES = {{1f, 1f}, {0.6f, 1f}, {1f, 0.7f}, {0.3f, 1f}};

    private final int initialColor;
    private final int index;
    private OnColorSelectedListener listener;

    public ColorPickerDialog(Context context, int initialColor, int index) {
        super(context);
        this.initialColor = initialColor;
        this.index = index;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two leading slots (current colour, white), 9 hues × 4 shades, and two trailing slots
        // (gray, black) make 40 slots; n ends at 39, so black fills the last one.
        int[] colors = new int[2 + HUES.length * SHADES.length + 2];
        int n = 0;
        colors[n++] = initialColor;
        colors[n++] = Color.WHITE;
        // Shades form the outer loop, so each shade's nine hues sit together in the list and wrap
        // across rows of six.
        for (float[] shade : SHADES) {
            for (float hue : HUES) {
                colors[n++] = Color.HSVToColor(new float[]{hue, shade[0], shade[1]});
            }
        }
        colors[n++] = Color.GRAY;
        colors[n] = Color.BLACK;

        // A 40dp square converted to pixels; at density 2 that is 80px, with a 10px margin.
        int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
        int margin = size / 8;
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // A new row starts every COLUMNS swatches, so the 40 colours fill six full rows and a
            // seventh of four; row is created here at i = 0, before it is first used.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            final int color = colors[i];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> onSwatchClicked(color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        setContentView(grid);
    }

    private void onSwatchClicked(int color) {
        if (listener != null) {
            listener.onColorSelected(color, index);
        }
        dismiss();
    }
}
