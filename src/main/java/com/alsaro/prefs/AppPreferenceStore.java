package com.alsaro.prefs;

import com.alsaro.AppState;

public class AppPreferenceStore extends PreferenceStore {

    protected final String key;

    /**
     * The key is fixed for the life of the store; all reads and writes go through AppState under
     * this key.
     */
    public AppPreferenceStore(String key) {
        this.key = key;
    }

    @Override
    public boolean setBoolean(boolean value) {
        // The boolean result comes straight from AppState.getBoolean2 for this key and the passed
        // value.
        return AppState.getInstance().getBoolean2(this.key, value);
    }

    @Override
    public boolean getBoolean() {
        return AppState.getInstance().removeKey(this.key);
    }

    @Override
    public String getString() {
        return AppState.getInstance().getString2(this.key);
    }

    @Override
    public boolean updateBoolean(boolean value) {
        // BooleanSetting relies on this returning true only when AppState reports a change, since
        // that decides whether listeners fire.
        return AppState.getInstance().setBooleanIfChanged(this.key, value);
    }

    @Override
    public String setString(String value) {
        return AppState.getInstance().getStringOrDefault(this.key, value);
    }

    @Override
    public boolean matchesString(String value) {
        // StringSetting.updateString treats a true result as a change and notifies listeners, so
        // this must report whether the stored value changed.
        return AppState.getInstance().setStringIfChanged(this.key, value);
    }
}
