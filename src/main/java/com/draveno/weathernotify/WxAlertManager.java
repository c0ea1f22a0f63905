/*
 * Decides when to fetch weather alerts for a position and shows or hides the alert control on the
 * current activity from the result. An atomic flag allows one check at a time. Unless forced, a
 * check is skipped when the last one is newer than AppConfig.cacheAgeSeconds and within
 * AppConfig.maxDistanceMeters. Positions outside both bounding boxes never reach the API and clear
 * any alerts held.
 */
package com.draveno.weathernotify;

import android.location.Location;
import android.view.View;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public final class WxAlertManager {
    public static Vector<WeatherAlert> alerts;
    static AtomicInteger checking = new AtomicInteger(0);
    static Date lastCheckTime;
    static Location lastCheckLocation;

    // Bounding boxes of the areas where alerts are available
    static double mainWestLng = -127.62037552387542;
    static double mainNorthLat = 50.406626367301044;
    static double mainEastLng = -66.51793787681802;
    static double mainSouthLat = 21.652538062803444;

    static double hawaiiWestLng = -162.20967767356743;
    static double hawaiiNorthLat = 24.393984105084186;
    static double hawaiiEastLng = -152.80160749340763;
    static double hawaiiSouthLat = 15.440637316965443;

    public static void checkForAlerts(final double latitude, final double longitude, boolean force) {
        try {
            // Claims the flag by moving it from 0 to 1; a call made while another check or its
            // fetch is still pending returns at once. Each branch below resets it, and the fetch
            // branch does so inside its callback.
            if (!checking.compareAndSet(0, 1))
                return;

            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            Date cacheExpire = new Date();
            // Shifts now back by the cache age; with 600 seconds, a check made 5 minutes ago is
            // newer than this cutoff and still counts as fresh.
            cacheExpire.setTime(cacheExpire.getTime() - AppConfig.cacheAgeSeconds * 1000);
            float distance = 0;

            if (lastCheckTime != null && lastCheckLocation != null) {
                distance = lastCheckLocation.distanceTo(location);

                if (!force) {
                    // Reusing the last result needs both a recent check and a point within the
                    // distance limit. The first call always fetches because no earlier time
                    // exists.
                    if (cacheExpire.before(lastCheckTime) && distance < AppConfig.maxDistanceMeters) {
                        checking.compareAndSet(1, 0);
                        return;
                    }
                }
            }

            // Time and place are recorded before the fetch, so a failed fetch still counts as a
            // recent check.
            lastCheckTime = new Date();
            lastCheckLocation = location;

            if (WxAlertManager.isInCoverageArea(latitude, longitude)) {
                new WeatherApi<>(new Callback<Vector<WeatherAlert>>() {

                    @Override
                    public void onResult(Vector<WeatherAlert> result) {

                        // The result replaces the held list even when it is null; the control is
                        // shown only for a non-empty list.
                        alerts = result;

                        View ctrlWxAlert = AppContext.currentActivity.findViewById(R.id.ctrl_wx_alert);

                        if (result != null && result.size() > 0)
                            ctrlWxAlert.setVisibility(View.VISIBLE);
                        else
                            ctrlWxAlert.setVisibility(View.GONE);

                        checking.compareAndSet(1, 0);
                    }
                }).fetchAlerts(latitude, longitude);
            } else {
                if (alerts != null && alerts.size() > 0) {
                    AppContext.currentActivity.findViewById(R.id.ctrl_wx_alert).setVisibility(View.GONE);
                    alerts.clear();
                }
                checking.compareAndSet(1, 0);
            }
        } catch (Exception ex) {
            checking.compareAndSet(1, 0);
            AppLog.logDebug("WxAlertsMgr CheckForAlerts error: " + ex.getMessage());
        }
    }

    public static boolean isInCoverageArea(double latitude, double longitude) {
        // All comparisons are inclusive, so edges count as inside; latitude 30, longitude -100
        // falls in the main box.
        if ((latitude <= mainNorthLat && latitude >= mainSouthLat && longitude >= mainWestLng && longitude <= mainEastLng)
                || (latitude <= hawaiiNorthLat && latitude >= hawaiiSouthLat && longitude >= hawaiiWestLng && longitude <= hawaiiEastLng)) {
            return true;
        } else {
            return false;
        }
    }
}
