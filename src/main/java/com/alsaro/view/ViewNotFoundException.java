package com.alsaro.view;

import android.view.View;

import com.alsaro.ParentScreen;

/**
 * Thrown when a view id is not found, or the view found is not of the wanted class.
 */
public class ViewNotFoundException extends Exception {
    public final int resourceId;
    public final View view;
    public final Class<?> type;

    public ViewNotFoundException(int resourceId, View view, Class<?> type) {
        // A null view means not found. Otherwise the message reads like "View x is a TextView, not
        // a Button".
        super(view == null
                ? "View " + ParentScreen.resourceName(resourceId) + " not found"
                : "View " + ParentScreen.resourceName(resourceId) + " is a " + view.getClass().getSimpleName()
                        + ", not a " + (type == null ? "null" : type.getSimpleName()));
        this.resourceId = resourceId;
        this.view = view;
        this.type = type;
    }
}
