/*
 * Holds process-wide static handles that initServices fills from the main screen: the activity
 * references, the application context, the location manager, the version name and a referrer
 * string. initServices then starts logging, loads settings, registers the notification channel and
 * connects billing. The other helpers read those fields, so they need initServices to have run
 * first. hasNetwork uses appContext; dpToPx and the three fragment methods use activity. A billing
 * listener registered here recomputes AppSettings.adFreeSubscribed each time billing reports
 * ready.
 */
package com.draveno.weathernotify;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Process-wide services. initServices runs once, from the main screen, before anything else here
 * is used; activity, mainActivity and currentActivity all name that main screen.
 */
public final class AppContext {
    /**
     * initServices gives all three activity fields the same object, but the code here reads only
     * activity.
     */
    public static Activity activity;
    public static Activity mainActivity;
    public static Activity currentActivity;
    public static Context appContext;
    public static LocationManager locationManager;
    public static String appVersion = "";
    public static String referrerUrl = "";
    /**
     * The channel is registered under this id in initServices, so any notification meant for it
     * must carry the same id.
     */
    public static final String notificationChannelId = "weather_alerts";
    public static final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static void initServices(Activity main) {
        activity = main;
        mainActivity = main;
        currentActivity = main;
        appContext = main.getApplicationContext();
        locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        try {
            appVersion = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the package lookup fails, appVersion keeps its initial value and only a debug log
            // line records the failure.
            AppLog.logDebug("version: " + e.getMessage());
        }
        referrerUrl = "android-app://" + main.getPackageName();
        AppLog.init(main);
        // Settings are loaded before billing starts at the end of this method, so the listener's
        // write to adFreeSubscribed comes after them.
        AppSettings.loadSettings();

        NotificationManager notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android accepts creating a channel whose id already exists, so running initServices
        // again does not fail here.
        notificationManager.createNotificationChannel(new NotificationChannel(notificationChannelId, "Weather alerts", NotificationManager.IMPORTANCE_DEFAULT));

        BillingManager.addListener(AppContext.class.getName(), new BillingManager.PurchaseListener() {
            @Override
            public void onSkuDetails(List<com.android.billingclient.api.ProductDetails> skuDetails) {
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
            }

            @Override
            public void onBillingReady() {
                // Ad-free only while a purchased monthly subscription is held.
                boolean adFree = false;
                // adFree starts false and is only ever set to true. One matching purchase is
                // therefore enough, and a list with none in state PURCHASED turns the flag off.
                for (Purchase purchase : BillingManager.purchases.get()) {
                    if (purchase.b().equals("sg_ad_free_monthly") && purchase.c() == Purchase.PurchaseState.PURCHASED) {
                        adFree = true;
                    }
                }
                // The flag is written on every billing-ready report, so a subscription that is no
                // longer held clears it as well.
                AppSettings.adFreeSubscribed.set(adFree);
            }
        });
        // Because the listener is added before initialize, it is already in place when the
        // connection reports ready.
        BillingManager.initialize();
    }

    public static boolean hasNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and isConnected is
        // false while a connection is still being set up.
        return network != null && network.isConnected();
    }

    /**
     * A width of dp density-independent pixels in screen pixels, for the range circle's line.
     */
    public static float dpToPx(int dp) {
        // For example, 3 dp at a density of 2.0 gives 6.0 px.
        return dp * activity.getResources().getDisplayMetrics().density;
    }

    public static void showFragment(Fragment fragment, int containerId) {
        // add stacks the fragment over anything already in the container, while replaceFragment
        // removes what is there first. commit only schedules the transaction, so the fragment
        // becomes findable once the main thread runs it.
        activity.getFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    public static void replaceFragment(Fragment fragment, int containerId) {
        activity.getFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    public static void removeFragment(int containerId) {
        // One call removes at most one fragment, even if showFragment stacked several in the same
        // container. An empty container is left alone.
        Fragment fragment = activity.getFragmentManager().findFragmentById(containerId);
        if (fragment != null) {
            activity.getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
