/*
 * Mutable pair of two strings, key and value, in public fields.
 */
package com.alsaro.util;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}
