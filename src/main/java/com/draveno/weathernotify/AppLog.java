/*
 * Static logging wrapper: logDebug and trackEvent forward only when AppConfig.debugEnabled is set,
 * while logInfo always forwards. All three do nothing until init has set logger.
 */
package com.draveno.weathernotify;

import android.app.Activity;

public class AppLog {
    public static c.b.a.b_2 logger;

    public static void logDebug(String message) {
        if(logger != null && AppConfig.debugEnabled) logger.b(message);
    }

    public static void logInfo(String message) {
        if(logger != null) {
            logger.b(message);
        }
    }

    public static void init(Activity activity) {
        logger = c.b.a.b_2.c(activity.getApplicationContext(), "00000000-0000-0000-0000-000000000000", false);
    }

    public static void trackEvent(String eventName) {
        if(logger != null && AppConfig.debugEnabled) logger.f(eventName);
    }
}
