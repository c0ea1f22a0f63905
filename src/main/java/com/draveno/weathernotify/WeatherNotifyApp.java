package com.draveno.weathernotify;

import android.app.Application;

/**
 * Application subclass that adds no members or overrides.
 */
public class WeatherNotifyApp extends Application {
}
