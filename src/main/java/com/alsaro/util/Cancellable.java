/*
 * Single-method contract for work that can be asked to stop.
 */
package com.alsaro.util;

public interface Cancellable {

    void cancel();
}
