package com.alsaro.prefs;

public class BooleanSetting extends ObservableSetting {

    private final boolean defaultValue;

    public BooleanSetting(PreferenceStore store, boolean defaultValue) {
        super(store);
        this.defaultValue = defaultValue;
    }

    /**
     * Listeners are notified only when the store reports the value actually changed; returns
     * whether it did.
     */
    public boolean setValue(boolean isEnabled) {
        if (this.store.updateBoolean(isEnabled)) {
            this.notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Writes the default through setBoolean without notifying listeners.
     */
    public boolean applyDefault() {
        return this.store.setBoolean(this.defaultValue);
    }
}
