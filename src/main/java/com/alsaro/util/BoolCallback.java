/*
 * Callback interface that receives a single on/off flag whenever a state changes.
 */
package com.alsaro.util;

public interface BoolCallback {
    void onStateChanged(boolean on);

}
