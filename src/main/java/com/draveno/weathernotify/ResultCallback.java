/*
 * Receives HttpPostTask's response bytes, or null when the request failed.
 */
package com.draveno.weathernotify;

public interface ResultCallback {
    void onResult(byte[] result);
}
