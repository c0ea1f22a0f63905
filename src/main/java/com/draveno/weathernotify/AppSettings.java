/*
 * Keeps the user's preferences as static fields with built-in defaults and copies them to and from
 * the default SharedPreferences. loadSettings passes each field's current value as the fallback,
 * so a key that was never stored leaves the default in place; saveSettings writes the same keys
 * back. Both methods read AppContext.currentActivity, so it must be set before either is called.
 * loadSettings also seeds MapController.currentLocation from the last saved position.
 */
package com.draveno.weathernotify;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppSettings {
    public static String gcmRegId = "";
    public static String layer = "";
    public static int mapType = GoogleMap.MAP_TYPE_HYBRID;
    public static boolean followMe;
    /**
     * lastLat and lastLng are the saved map position; defaultLat and defaultLng are neither loaded
     * nor saved in this file.
     */
    public static float lastLat = 40.0f;
    public static float lastLng = -95.0f;
    public static float defaultLat = 40.0f;
    public static float defaultLng = -95.0f;
    public static boolean showLegends = true;
    public static boolean showZoomControls = true;
    public static boolean gpsPrompted;
    /**
     * Cleared by SettingsActivity whenever the GPS provider is off.
     */
    public static boolean gpsLocating;
    public static boolean useMetric;
    public static boolean autoTiltMap;
    public static boolean keepMapNorthUp;
    public static String tagName = "";
    public static boolean showDash = true;
    public static int layerOpacity = 100;
    public static boolean wxobsEnabled = true;
    public static boolean firstRun;
    public static boolean showTimeStamps = true;
    public static boolean showAgreement = true;
    public static long pushTypes = Long.MAX_VALUE;
    public static boolean pushVibrate = true;
    public static boolean pushSound = true;
    public static int minDbz = 20;
    public static float maxRange = 80467.2f;
    public static int pushFrequencyPrecip = 3600;
    /**
     * Starts true, so until loadSettings reads a stored s_subscribedAdFree of false, AdManager
     * treats the user as ad-free and shows no ads.
     */
    public static AtomicBoolean adFreeSubscribed = new AtomicBoolean(true);
    public static String installationId = "";
    public static String instanceId = "";

    public static void loadSettings() {
        // Each getter below falls back to the field's current value, so an absent key leaves that
        // field unchanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.currentActivity);

        AppSettings.gcmRegId = prefs.getString("s_gcmRegId", AppSettings.gcmRegId);

        AppSettings.layer = prefs.getString("s_layer", AppSettings.layer);
        AppSettings.mapType = prefs.getInt("s_mapType", AppSettings.mapType);
        AppSettings.followMe = prefs.getBoolean("s_followMe", AppSettings.followMe);
        AppSettings.lastLat = prefs.getFloat("s_lastLat", AppSettings.lastLat);
        AppSettings.lastLng = prefs.getFloat("s_lastLng", AppSettings.lastLng);
        AppSettings.showLegends = prefs.getBoolean("s_showLegends", AppSettings.showLegends);
        AppSettings.showZoomControls = prefs.getBoolean("s_showZoomControls", AppSettings.showZoomControls);
        AppSettings.gpsPrompted = prefs.getBoolean("s_isGpsPrompted", AppSettings.gpsPrompted);
        AppSettings.useMetric = prefs.getBoolean("s_useMetric", AppSettings.useMetric);
        AppSettings.autoTiltMap = prefs.getBoolean("s_autoTiltMap", AppSettings.autoTiltMap);
        AppSettings.keepMapNorthUp = prefs.getBoolean("s_keepMapNorthUp", AppSettings.keepMapNorthUp);
        AppSettings.tagName = prefs.getString("s_tagName", AppSettings.tagName);
        AppSettings.showDash = prefs.getBoolean("s_showDash", AppSettings.showDash);
        AppSettings.layerOpacity = prefs.getInt("s_layerOpacity", AppSettings.layerOpacity);
        AppSettings.wxobsEnabled = prefs.getBoolean("s_wxobsEnabled", AppSettings.wxobsEnabled);
        AppSettings.showAgreement = prefs.getBoolean("s_showAgreement", AppSettings.showAgreement);

        AppSettings.pushTypes = prefs.getLong("s_pushTypes", AppSettings.pushTypes);
        AppSettings.minDbz = prefs.getInt("s_minDbz", AppSettings.minDbz);
        AppSettings.maxRange = prefs.getFloat("s_maxRange", AppSettings.maxRange);
        AppSettings.pushFrequencyPrecip = prefs.getInt("s_pushFrequencyPrecip", AppSettings.pushFrequencyPrecip);
        AppSettings.showTimeStamps = prefs.getBoolean("s_showTimeStamps", AppSettings.showTimeStamps);
        AppSettings.pushVibrate = prefs.getBoolean("s_push_vibrate", AppSettings.pushVibrate);
        AppSettings.pushSound = prefs.getBoolean("s_push_sound", AppSettings.pushSound);

        AppSettings.instanceId = prefs.getString("s_instanceId", AppSettings.instanceId);
        AppSettings.adFreeSubscribed.set(prefs.getBoolean("s_subscribedAdFree", AppSettings.adFreeSubscribed.get()));

        // A random UUID is generated only when no installation id is stored. It is not written
        // back here, so it is kept only once saveSettings runs.
        AppSettings.installationId = prefs.getString("s_installationId", AppSettings.installationId);
        if (AppSettings.installationId.equals("")) {
            AppSettings.installationId = UUID.randomUUID().toString();
        }

        // s_isFirstRun defaults to true, so on a fresh install this block forces the "wxradar"
        // layer and commits false at once, without waiting for saveSettings. On later runs
        // firstRun keeps its field default of false.
        if (prefs.getBoolean("s_isFirstRun", true)) {
            AppSettings.firstRun = true;
            AppSettings.layer = "wxradar";
            prefs.edit().putBoolean("s_isFirstRun", false).commit();
        }

        // Location accepts the empty provider name. On first run this position is the initial 40,
        // -95.
        Location location = new Location("");
        location.setLatitude(AppSettings.lastLat);
        location.setLongitude(AppSettings.lastLng);

        MapController.currentLocation = location;
    }

    /**
     * Writes the persisted fields through one editor. firstRun, gpsLocating, defaultLat and
     * defaultLng are never stored.
     */
    public static void saveSettings() {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(AppContext.currentActivity).edit();

        settings.putString("s_gcmRegId", AppSettings.gcmRegId);
        settings.putString("s_layer", AppSettings.layer);
        settings.putInt("s_mapType", AppSettings.mapType);
        settings.putBoolean("s_followMe", AppSettings.followMe);
        settings.putFloat("s_lastLat", AppSettings.lastLat);
        settings.putFloat("s_lastLng", AppSettings.lastLng);
        settings.putBoolean("s_showLegends", AppSettings.showLegends);
        settings.putBoolean("s_showZoomControls", AppSettings.showZoomControls);
        settings.putBoolean("s_isGpsPrompted", AppSettings.gpsPrompted);
        settings.putBoolean("s_useMetric", AppSettings.useMetric);
        settings.putBoolean("s_autoTiltMap", AppSettings.autoTiltMap);
        settings.putBoolean("s_keepMapNorthUp", AppSettings.keepMapNorthUp);
        settings.putString("s_tagName", AppSettings.tagName);
        settings.putBoolean("s_showDash", AppSettings.showDash);
        settings.putInt("s_layerOpacity", AppSettings.layerOpacity);
        settings.putBoolean("s_wxobsEnabled", AppSettings.wxobsEnabled);

        settings.putLong("s_pushTypes", AppSettings.pushTypes);
        settings.putInt("s_minDbz", AppSettings.minDbz);
        settings.putFloat("s_maxRange", AppSettings.maxRange);
        settings.putInt("s_pushFrequencyPrecip", AppSettings.pushFrequencyPrecip);
        settings.putBoolean("s_showTimeStamps", AppSettings.showTimeStamps);
        settings.putBoolean("s_push_vibrate", AppSettings.pushVibrate);
        settings.putBoolean("s_push_sound", AppSettings.pushSound);

        settings.putString("s_instanceId", AppSettings.instanceId);
        settings.putBoolean("s_subscribedAdFree", adFreeSubscribed.get());
        settings.putString("s_installationId", AppSettings.installationId);

        // commit writes synchronously on the calling thread before returning.
        settings.commit();
    }
}
