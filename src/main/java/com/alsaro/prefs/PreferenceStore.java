package com.alsaro.prefs;

/**
 * Abstract per-key storage for a single preference value; each concrete store is bound to one key
 * and every method acts on it.
 */
public abstract class PreferenceStore {

    public abstract String getString();
    public abstract String setString(String value);
    public abstract boolean setBoolean(boolean value);
    public abstract boolean getBoolean();
    public abstract boolean matchesString(String value);
    public abstract boolean updateBoolean(boolean value);
}
