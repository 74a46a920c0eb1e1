package com.alsaro.resources;

import com.alsaro.faxfile.R;

/**
 * Drawable ids of the library, plus the resource id classes nested under one name.
 */
public class AppResources {
    public static final int border_red = R.drawable.border_red;
    public static final int ic_alert = R.drawable.ic_alert;
    public static final int ic_refresh = R.drawable.ic_refresh;

    /**
     * These empty subclasses inherit the static ids, so AppResources.IdRes.x is the same value as
     * IdRes.x.
     */
    public static class IdRes extends com.alsaro.resources.IdRes { }
    public static class LayoutRes extends com.alsaro.resources.LayoutRes { }
    public static class MenuIds extends com.alsaro.resources.MenuIds { }
    public static class StringIds extends com.alsaro.resources.StringIds { }
}
