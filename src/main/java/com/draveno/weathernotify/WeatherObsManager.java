/*
 * Fetches the current weather observation when the cached one is stale or too far away, and shows
 * its icon and temperature on the observation button and label. checkObservation decides whether
 * to fetch and records the attempt. The WeatherApi callback stores the reply in latestObs and
 * calls updateView. A busy flag allows one fetch at a time. All state is static and shared by
 * every caller.
 */
package com.draveno.weathernotify;

import android.location.Location;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeatherObsManager {

    static WxObservation latestObs;
    static AtomicInteger inFlight = new AtomicInteger(0);
    static Date lastTime;
    static Location lastLoc;

    public static void checkObservation(final double lat, final double lon, boolean force) {
        try {
            // inFlight is a busy flag that stays 1 while a fetch is in flight. Calls made
            // meanwhile return at once and are not queued. Every path that does not reach onResult
            // must reset it to 0.
            if(!inFlight.compareAndSet(0, 1)) {
                return;
            }
            boolean shouldGetNewObservation = false;
            final Location reportLocation = new Location("");
            reportLocation.setLatitude(lat);
            reportLocation.setLongitude(lon);
            if(lastTime == null || lastLoc == null) {
                shouldGetNewObservation= true;
            } else {
                // readyTime is now minus cacheAgeSeconds, and the cache is fresh when the last
                // fetch came after it. Example: with 600 seconds and a fetch 5 minutes ago,
                // readyTime is 10 minutes ago, so nothing is fetched unless forced or moved at
                // least maxDistanceMeters.
                Date readyTime = new Date();
                readyTime.setTime(readyTime.getTime() - AppConfig.cacheAgeSeconds * 1000);
                float distance = lastLoc.distanceTo(reportLocation);
                if (!force && readyTime.before(lastTime) && distance < AppConfig.maxDistanceMeters) {

                } else {
                    shouldGetNewObservation = true;
                }
            }
            if(!shouldGetNewObservation) {
                inFlight.compareAndSet(1, 0);
                return;
            }
            // Recorded before the request, so a failed fetch still blocks refetching until the
            // cache age passes or the user moves far enough.
            lastTime = new Date();
            lastLoc  = reportLocation;
            WeatherApi api = new WeatherApi<WxObservation>(new Callback<WxObservation>() {
                @Override
                public void onResult(WxObservation observation){
                    latestObs = observation;
                    updateView();
                    // The flag clears here, after a reply or a failure, so later checks stay
                    // blocked until this callback runs.
                    inFlight.compareAndSet(1, 0);
                }
            });
            api.fetchObservation(lat, lon);
        } catch(Exception e) {
            inFlight.compareAndSet(1, 0);
            AppLog.logDebug("WxObsManager CheckForObs error: " + e.getMessage());
        }

    }

    /**
     * Touches views, so it must run on the UI thread. A null latestObs shows the wx_none icon and
     * an empty label.
     */
    public static void updateView(){
        if(latestObs == null) {
            AppContext.activity.findViewById(R.id.btn_obs).setBackgroundResource(R.drawable.wx_none);
            TextView t = AppContext.activity.findViewById(R.id.lbl_obs);
            t.setText("");
        }
        else {
            AppContext.activity.findViewById(R.id.btn_obs).setBackgroundResource(latestObs.getIconResource());
            TextView t = AppContext.activity.findViewById(R.id.lbl_obs);
            String units = "°F";
            double temperatureValue = latestObs.temperatureFahrenheit;
            if(AppSettings.useMetric) {
                units = "°C";
                temperatureValue = latestObs.temperatureCelsius;
            }
            String text = "";
            if(!Double.isNaN(temperatureValue)) {
                // The int cast drops the fraction toward zero: 72.9 shows as 72°F and -3.7 as
                // -3°C. NaN leaves the label empty.
                text = (int)temperatureValue + units;
            }
            t.setText(text);
        }
    }
}
