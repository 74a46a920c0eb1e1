/*
 * Boolean setting over a PreferenceStore with a fixed default; it notifies listeners only when the
 * store reports a change.
 */
package com.alsaro.prefs;

public class BooleanSetting extends ObservableSetting {

    private final boolean defaultValue;

    public BooleanSetting(PreferenceStore store, boolean defaultValue) {
        super(store);
        this.defaultValue = defaultValue;
    }

    /**
     * Writing the value already stored returns false and notifies no one.
     */
    public boolean setValue(boolean isEnabled) {
        if (this.store.updateBoolean(isEnabled)) {
            this.notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Reads the stored value, or the default when none is stored.
     */
    public boolean getValue() {
        return this.store.getBoolean(this.defaultValue);
    }
}
