/*
 * Static holder for one shared alert list, null until assigned.
 */
package com.draveno.weathernotify;

import java.util.Vector;

public final class AlertStore {
    public static Vector<WeatherAlert> alerts;
}
