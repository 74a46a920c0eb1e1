/*
 * Declares three fixed int ids, one per menu, as compile-time constants with consecutive values.
 */
package com.alsaro.resources;

public class MenuIds {
    public static final int contact_support_fragment_menu = 2131427331;
    public static final int registration_fragment_menu = 2131427332;
    public static final int standard_menu = 2131427333;
}
