/*
 * Exposes the camera drawable's resource id as a constant for other packages.
 */
package app.resources;

import com.security.videovault.R;

public final class DrawableResId {
    public static final int iconResId = R.drawable.camera;
}
