package com.alsaro.resources;

import com.alsaro.faxfile.R;

/**
 * Style ids of the library dialogs, taken from the app's R.
 */
public class StyleIds {
    /**
     * Kept as a field so library code compiles against the app's style name.
     */
    public static final int ReviewDialog = R.style.ReviewDialog;
}
