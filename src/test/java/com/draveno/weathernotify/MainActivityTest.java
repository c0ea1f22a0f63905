/*
 * Robolectric tests that start MainActivity through AppTestBase's launch helpers and check what it
 * leaves behind: the static fields of AppConfig, AppSettings and MapController, the default
 * SharedPreferences, started intents and the dialogs it shows. Most of that state is static and
 * outlives a single activity. Tests that model a second run therefore set some fields back by hand
 * between launches, so the second activity has to read the stored values again. Preference keys
 * are checked by name with a default opposite to the expected value, so a missing key fails the
 * assertion.
 */
package com.draveno.weathernotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

public class MainActivityTest extends AppTestBase {

    @Test
    public void opensAndInitialisesTheMapFromTheServerConfig() {
        MainActivity activity = launch();
        // Two separate waits are needed: the map fragment is attached first, and the tile overlay
        // appears only after the server config and layer data have arrived.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.map_container) != null);
        waitFor(() -> MapController.layerOverlay != null);
        assertEquals("wx.example", AppConfig.serverHost);
        assertNotNull(AppConfig.aesKey);
        // The loading indicator is gone only once startup has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_status).getVisibility());
    }

    @Test
    public void reopeningAfterBackSetsUpTheMapInTheNewScreen() {
        launchMap();
        // The first activity is taken through pause, stop and destroy, as the back button would
        // do. The next launch then builds a fresh activity while MapController's static fields
        // still hold the old map fragment.
        controller.pause().stop().destroy();
        MainActivity activity = launch();
        waitFor(() -> activity.findViewById(R.id.loading_status).getVisibility() == View.GONE);
        // assertSame on the parent proves that the static mapFragment's view was moved into the
        // new activity's container and is no longer attached to the destroyed one.
        assertSame(activity.findViewById(R.id.map_container), MapController.mapFragment.getView().getParent());
    }

    @Test
    public void firstRunAgreementDeclineClosesTheAppAndAcceptIsStored() {
        MainActivity declined = launch();
        declined.findViewById(R.id.agreement_decline).performClick();
        // Declining on the first run finishes the activity at once.
        assertTrue(declined.isFinishing());

        // The accept button is found on this second launch, which shows that declining stored
        // nothing and the agreement is shown again.
        MainActivity activity = launch();
        activity.findViewById(R.id.agreement_accept).performClick();
        // Accepting removes the agreement view from the layout.
        assertNull(activity.findViewById(R.id.agreement_accept));
        // The default passed here is true, so the assertion only passes if false was actually
        // written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("s_showAgreement", true));
    }

    @Test
    public void startDialogsForNoNetworkAndAGpsPromptOnlyOnce() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back once the offline part is done.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // A null active network is the offline case that produces the "No Network Connection"
        // dialog on startup.
        connectivity.setActiveNetworkInfo(null);
        MainActivity offline = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Network Connection", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button sends the user to the system wireless settings;
        // getNextStartedActivity reads the intent that was fired.
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(offline).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button on the same dialog closes the app instead.
        assertTrue(offline.isFinishing());

        connectivity.setActiveNetworkInfo(network);
        // The network is back but GPS is off, so the only startup prompt left is the GPS one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Enable GPS Locating", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Showing the prompt stores s_isGpsPrompted, and that flag is what stops the prompt on
        // later runs.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("s_isGpsPrompted", false));
        // After the reset, getLatestAlertDialog returns null unless some later run opens a new
        // dialog.
        ShadowAlertDialog.reset();
        // The next run starts from the defaults and reads the stored flag.
        AppSettings.gpsPrompted = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        // No dialog on the second run: the stored flag was read back into AppSettings.gpsPrompted,
        // because the static field was cleared just before.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstRunPicksTheRadarLayerAndSettingsSavedOnPauseComeBack() {
        MainActivity activity = launchMap();
        // With no stored layer, the first run chooses the radar layer.
        assertEquals("wxradar", AppSettings.layer);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The first run clears its own first-run flag, so this setup runs only once.
        assertFalse(prefs.getBoolean("s_isFirstRun", true));
        AppSettings.layer = "satellite";
        AppSettings.layerOpacity = 40;
        // Pausing is what writes the changed layer and opacity to preferences.
        controller.pause();

        // The next run starts from the defaults.
        AppSettings.layer = "";
        AppSettings.layerOpacity = 100;
        launch();
        // Both values are back only because they were read from preferences; the static fields had
        // been reset to the defaults.
        assertEquals("satellite", AppSettings.layer);
        assertEquals(40, AppSettings.layerOpacity);
        // The saved layer is also used for tile requests, whose path starts with the layer name.
        waitFor(() -> backend.tilePaths().stream().anyMatch(p -> p.startsWith("/api/layers/satellite/")));
    }
}
