/*
 * Timer task that on each tick asks the server for its configuration and, once a reply arrives,
 * loads an ad, initializes the map and may start the messaging service. Ticks run on the timer
 * thread, but all view and API work is posted to the activity's UI thread. The tick count n picks
 * the loading-status messages. retryTimes, raised on each failed map setup, suppresses those
 * messages after the first failure. The task never cancels itself.
 */
package com.draveno.weathernotify;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class InitTimerTask extends TimerTask {
    /**
     * Busy flag: a tick that finds it at 1 returns at once. It is cleared in finally right after
     * the UI work is posted, not when the server replies.
     */
    AtomicInteger inFlight = new AtomicInteger(0);
    /**
     * Counts ticks that got past the busy flag; only the timer thread reads and writes it.
     */
    int n = 0;
    // Counted on the UI thread, read on the timer's.
    volatile int retryTimes = 0;

    @Override
    public void run() {

        if(!inFlight.compareAndSet(0, 1)) {
            return;
        }
        try {
            // Example: the first tick sees n=0 and shows nothing, the second sees n=1 and shows
            // the first message, the fifth sees n=4 and shows the tip. Both are skipped after any
            // failed map setup.
            if (n == 1 && retryTimes == 0) {
                AppContext.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loadingStatusLabel = AppContext.activity.findViewById(R.id.loading_status);
                        if (loadingStatusLabel != null) {
                            loadingStatusLabel.setText("Acquiring signal, one moment...");
                        }
                    }
                });
            } else if (n == 4 && retryTimes == 0) {
                AppContext.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loadingStatusLabel = AppContext.activity.findViewById(R.id.loading_status);
                        if (loadingStatusLabel != null) {
                            loadingStatusLabel.setText("Still trying to find a signal... Tip: If connected to WI-FI, try driving out of its range. Or, switch to mobile data.");
                        }
                    }
                });
            }
            // Raised before posting, so the next tick sees the new count even if this tick's UI
            // work has not run yet.
            n++;
            AppContext.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new WeatherApi and callback are created on every tick; nothing here waits
                    // for an earlier request to answer.
                    WeatherApi api = new WeatherApi<String>(new Callback<String>() {
                        // Returns true only when Play services reports SUCCESS. Otherwise it shows
                        // the resolution dialog with request code 9000 when the user can fix the
                        // error, and returns false either way.
                        private boolean checkPlayServices() {
                            int RESOLUTION_REQUEST = 9000;
                            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                            int resultCode = apiAvailability.isGooglePlayServicesAvailable(AppContext.activity);
                            if (resultCode != ConnectionResult.SUCCESS) {
                                if (apiAvailability.isUserResolvableError(resultCode)) {
                                    apiAvailability.getErrorDialog(AppContext.activity, resultCode, RESOLUTION_REQUEST).show();
                                } else {
                                    System.out.println("This device is not supported.");
                                }
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void onResult(String result) {
                            try {
                                try {
                                    AdManager.loadAd(AppContext.activity);
                                } catch(Exception e2) {
                                    AppLog.logDebug("Unable to load ads " + WeatherUtils.stackTraceToString(e2));
                                }
                                MapController.initializeMap();
                                // The messaging service starts only when pushTypes shares a bit
                                // with FeatureFlags.precipPushType and Play services is available.
                                if((AppSettings.pushTypes & FeatureFlags.precipPushType) != 0) {
                                    if(checkPlayServices()) {
                                        Intent mServiceIntent = new Intent(AppContext.activity, AppFirebaseMessagingService.class);
                                        AppContext.activity.startService(mServiceIntent);
                                    }
                                }

                            } catch (Exception e) {
                                // Catches failures from map setup or from starting the service.
                                // The toast shows on every failure, the status label only on the
                                // first.
                                Toast.makeText(AppContext.activity, "An error has occurred while initializing the map." , Toast.LENGTH_SHORT).show();
                                AppLog.logDebug("Map Initialize error: " + WeatherUtils.stackTraceToString(e));
                                if (retryTimes == 0) {
                                    AppContext.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TextView loadingStatusLabel = AppContext.activity.findViewById(R.id.loading_status);
                                            if (loadingStatusLabel != null) {
                                                loadingStatusLabel.setText("An error has occurred while initializing the map. Retrying...");
                                            }
                                        }
                                    });
                                }
                                retryTimes++;
                            }

                        }
                    });
                    api.loadServerConfig();
                }
            });
        } catch(Exception e) {
            // Errors while posting are only logged, and the finally still clears the busy flag for
            // the next tick.
            AppLog.logDebug("Init Config and Map timer: " + e.toString());
        } finally {
            inFlight.compareAndSet(1,0);
        }
    }
}
