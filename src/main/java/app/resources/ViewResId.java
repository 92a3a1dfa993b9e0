/*
 * Exposes the mainTable view's resource id as a constant for other packages.
 */
package app.resources;

import com.security.videovault.R;

public final class ViewResId {
    public static final int viewResId = R.id.mainTable;
}
