/*
 * PreferenceStore that binds one key to the AppState singleton and forwards each read, update and
 * remove to the matching AppState method for that key. The update methods return AppState's
 * changed-or-not result, which the settings classes use to decide whether to notify listeners.
 */
package com.alsaro.prefs;

import com.alsaro.AppState;

public class AppPreferenceStore extends PreferenceStore {

    /**
     * The preference key used on every call, fixed at construction.
     */
    protected final String key;

    public AppPreferenceStore(String key) {
        this.key = key;
    }

    @Override
    public boolean getBoolean(boolean defaultValue) {
        // The boolean result comes straight from AppState.getBoolean for this key and the passed
        // default.
        return AppState.getInstance().getBoolean(this.key, defaultValue);
    }

    @Override
    public boolean remove() {
        return AppState.getInstance().removeKey(this.key);
    }

    @Override
    public String getString() {
        return AppState.getInstance().getString(this.key);
    }

    @Override
    public boolean updateBoolean(boolean value) {
        return AppState.getInstance().setBooleanIfChanged(this.key, value);
    }

    @Override
    public String getString(String defaultValue) {
        return AppState.getInstance().getStringOrDefault(this.key, defaultValue);
    }

    @Override
    public boolean updateString(String value) {
        return AppState.getInstance().setStringIfChanged(this.key, value);
    }
}
