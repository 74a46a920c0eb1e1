/*
 * Single-method callback that receives a finished server reply.
 */
package com.alsaro.net;

public interface ResultCallback {
    void onResponse(ApiResponse result);
}
