/*
 * Keeps server subscriptions in step with the user's location, one request at a time. register
 * sends a registration when there is no earlier location, when forced, or when the move reaches
 * regMinDistanceMeters. refresh asks the server to unregister. Both share one busy flag, cleared
 * by the WeatherApi callback.
 */
package com.draveno.weathernotify;

import android.location.Location;

import java.util.concurrent.atomic.AtomicInteger;

public final class SubscriptionManager {

    static AtomicInteger inFlight = new AtomicInteger(0);
    static Location lastLoc;

    public static void register(final double lat, final double lon, boolean force) {
        try {
            // Calls made while a request is pending are dropped, not queued, even when force is
            // set.
            if (!inFlight.compareAndSet(0, 1)) {
                return;
            }
            final Location reportLocation = new Location("");
            reportLocation.setLatitude(lat);
            reportLocation.setLongitude(lon);
            boolean shouldRegister = false;
            if(lastLoc == null) {
                shouldRegister = true;
            } else {
                float distance = lastLoc.distanceTo(reportLocation);
                // Example: if regMinDistanceMeters were 500, a 300 m move without force is
                // skipped, while a 500 m move registers.
                if(!force && distance < AppConfig.regMinDistanceMeters) {

                } else {
                    shouldRegister = true;
                }
            }
            if(!shouldRegister) {
                inFlight.compareAndSet(1, 0);
                return;
            }
            // Stored before sending, so this location is the base for the next distance check
            // whether or not the request succeeds.
            lastLoc  = reportLocation;
            WeatherApi api = new WeatherApi<String>(new Callback<String>() {
                @Override
                public void onResult(String unused){
                    inFlight.compareAndSet(1, 0);
                }
            });
            api.registerSubscriptions(lat, lon);
        } catch(Exception e) {
            inFlight.compareAndSet(1, 0);
            AppLog.logDebug("SubscriptionManager register error: " + e.getMessage());
        }
    }

    /**
     * Shares inFlight with register, so a refresh and a registration never run together.
     * Whichever starts second is dropped.
     */
    public static void refresh() {
        if (!inFlight.compareAndSet(0, 1)) {
            return;
        }
        WeatherApi api = new WeatherApi<String>(new Callback<String>() {
            @Override
            public void onResult(String unused){
                inFlight.compareAndSet(1, 0);
            }
        });
        api.unregisterSubscriptions();
    }
}
