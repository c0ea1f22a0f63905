/*
 * Declares onDone, a callback with no arguments and no result.
 */
package com.draveno.weathernotify;

public interface DoneCallback {
    void onDone();
}
