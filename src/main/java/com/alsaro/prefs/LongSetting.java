/*
 * Observable setting bound to a PreferenceStore, with nothing added to the base class.
 */
package com.alsaro.prefs;

public class LongSetting extends ObservableSetting {

    public LongSetting(PreferenceStore store, long defaultValue) {
        super(store);
    }
}
