/*
 * Receives one result of type T when an asynchronous request finishes.
 */
package com.draveno.weathernotify;

public interface Callback<T> {
    void onResult(T result);
}
