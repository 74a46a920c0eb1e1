package com.alsaro.resources;

import com.alsaro.faxfile.R;

/**
 * Menu ids of the library screens, taken from the app's R.
 */
public class MenuIds {
    public static final int contact_support_fragment_menu = R.menu.contact_support_fragment_menu;
    public static final int registration_fragment_menu = R.menu.registration_fragment_menu;
    public static final int standard_menu = R.menu.standard_menu;
}
