package com.draveno.weathernotify;

/**
 * Public and non-final, so any code can change the mask at runtime.
 */
public class FeatureFlags {
    // Bit mask tested against AppSettings.pushTypes before starting the messaging service.
    public static long precipPushType = 1;
}
