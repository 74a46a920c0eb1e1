/*
 * Abstract storage for one preference value: string and boolean reads with defaults, removal, and
 * updates that return a boolean.
 */
package com.alsaro.prefs;

public abstract class PreferenceStore {

    public abstract String getString();
    public abstract String getString(String defaultValue);
    public abstract boolean getBoolean(boolean defaultValue);
    public abstract boolean remove();
    public abstract boolean updateString(String value);
    public abstract boolean updateBoolean(boolean value);
}
