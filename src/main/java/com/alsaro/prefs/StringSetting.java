/*
 * String setting over a PreferenceStore that notifies listeners when an update changes the stored
 * value.
 */
package com.alsaro.prefs;

import com.alsaro.util.AppUtil;

public class StringSetting extends ObservableSetting {

    public StringSetting(PreferenceStore store) {
        super(store);
    }

    public String getString(String defaultValue) {
        return this.store.getString(defaultValue);
    }

    public boolean updateString(String value) {
        if (this.store.updateString(value)) {
            this.notifyListeners();
            return true;
        }
        return false;
    }

    public String getString() {
        return this.store.getString();
    }

    /**
     * Blank values return false and are never written, so they can't clear the stored string; any
     * other value behaves as in updateString.
     */
    public boolean setNonEmpty(String value) {
        return AppUtil.isBlank(value) ? false : this.updateString(value);
    }
}
