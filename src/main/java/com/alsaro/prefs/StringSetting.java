package com.alsaro.prefs;

import com.alsaro.util.AppUtil;

public class StringSetting extends ObservableSetting {

    public StringSetting(PreferenceStore store) {
        super(store);
    }

    public String setString(String value) {
        return this.store.setString(value);
    }

    /**
     * Notifies listeners only when the store reports a change; returns that result.
     */
    public boolean updateString(String value) {
        if (this.store.matchesString(value)) {
            this.notifyListeners();
            return true;
        }
        return false;
    }

    public String getString() {
        return this.store.getString();
    }

    /**
     * Blank input is rejected without touching the store and returns false.
     */
    public boolean setNonEmpty(String value) {
        return AppUtil.isBlank(value) ? false : this.updateString(value);
    }
}
