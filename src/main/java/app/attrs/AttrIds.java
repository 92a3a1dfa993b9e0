package app.attrs;

import com.security.videovault.R;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public class AttrIds {
    /** IOSSwitchButton track size: index 0 switch_height, index 1 switch_width. */
    public static final int[] switchButtonAttrs = R.styleable.IOSSwitchButton;
}
