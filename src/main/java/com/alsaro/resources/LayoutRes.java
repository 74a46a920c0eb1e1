/*
 * Mirrors each library screen layout from the app's R.layout into a public static final int of the
 * same name. The ids are also reachable as AppResources.LayoutRes.x through the empty subclass
 * there. The class holds no state and no logic.
 */
package com.alsaro.resources;

import com.alsaro.faxfile.R;

/**
 * Layout ids of the library screens, taken from the app's R.
 */
public class LayoutRes {
    /**
     * Every name keeps its actualsoftwarelib_ prefix from R.layout, and a removed or renamed
     * layout file stops this class from compiling.
     */
    public static final int actualsoftwarelib_drawer = R.layout.actualsoftwarelib_drawer;
    public static final int actualsoftwarelib_fragment_about = R.layout.actualsoftwarelib_fragment_about;
    public static final int actualsoftwarelib_fragment_contact = R.layout.actualsoftwarelib_fragment_contact;
    public static final int actualsoftwarelib_fragment_message_list = R.layout.actualsoftwarelib_fragment_message_list;
    public static final int actualsoftwarelib_fragment_message_list_message = R.layout.actualsoftwarelib_fragment_message_list_message;
    public static final int actualsoftwarelib_fragment_message_list_no_message = R.layout.actualsoftwarelib_fragment_message_list_no_message;
    public static final int actualsoftwarelib_fragment_register = R.layout.actualsoftwarelib_fragment_register;
    public static final int actualsoftwarelib_fragment_upgrade_forced = R.layout.actualsoftwarelib_fragment_upgrade_forced;
    public static final int actualsoftwarelib_fragment_upgrade_optional = R.layout.actualsoftwarelib_fragment_upgrade_optional;
    public static final int actualsoftwarelib_fragment_whats_new = R.layout.actualsoftwarelib_fragment_whats_new;
    public static final int actualsoftwarelib_fragment_whats_new_item = R.layout.actualsoftwarelib_fragment_whats_new_item;
    /**
     * Fields stay in alphabetical order, so related layouts such as the whats_new pair sit next to
     * each other.
     */
    public static final int actualsoftwarelib_review = R.layout.actualsoftwarelib_review;
}
