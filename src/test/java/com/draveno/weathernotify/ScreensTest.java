/*
 * Robolectric tests that start each secondary screen from the main screen's control and then check
 * the screen's views and the effect on MapController, AppSettings, preferences and the backend.
 * Robolectric records started intents instead of running them, so start checks that the intent
 * names the expected activity and then builds that activity from it. Results are handed back with
 * receiveResult, so the screens unwind as they would on a device. Backgrounds are compared by the
 * drawable resource id they were created from, which shows state colours such as red, yellow and
 * green.
 */
package com.draveno.weathernotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Year;
import java.util.ArrayList;

/**
 * The screens the main screen opens: current conditions, alerts, weather detail, map options,
 * settings and about, each opened from its control as the app does.
 */
public class ScreensTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text, for the buttons that have no id. */
    private static void click(Activity activity, String text) {
        // findViewsWithText matches substrings without regard to case, and the first match is
        // clicked. A label with no match throws IndexOutOfBoundsException.
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int background(View view) {
        // The shadow keeps the resource id the drawable was inflated from, which is compared with
        // R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // This checks that the app addressed the intent to the right screen before that screen is
        // built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    private static Intent startedForResult(Activity activity) {
        // This reads the next intent that was started for a result, the way the main screen opens
        // its options, settings and detail screens.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private ActivityController<MapOptionsActivity> openMapOptions(MainActivity main) {
        click(main, "Options");
        return start(MapOptionsActivity.class, startedForResult(main));
    }

    private View observationView(MainActivity main) {
        main.findViewById(R.id.ctrl_obs).performClick();
        idle();
        // The observation view is a fragment placed in fragment_container, not a separate
        // activity.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    @Test
    public void observationControlShowsTheStationsConditions() {
        MainActivity main = launchMap();
        View control = main.findViewById(R.id.ctrl_obs);
        control.performClick();
        // Before any position there is no observation, so the control only shows a toast.
        assertEquals("Weather Station data is currently unavailable.", ShadowToast.getTextOfLatestToast());

        fix(LAT, LNG);
        waitFor(() -> WeatherObsManager.latestObs != null);
        assertEquals("72°F", text(main, R.id.lbl_obs));
        // The button's icon is chosen from the observed conditions.
        assertEquals(R.drawable.wx_rain, background(main.findViewById(R.id.btn_obs)));
        View obs = observationView(main);
        assertEquals("72°F", text(obs, R.id.obs_temperature));
        assertEquals("72°F", text(obs, R.id.obs_feels_like));
        assertEquals("50°F", text(obs, R.id.obs_dew_point));
        // A missing humidity reading is shown as "-".
        assertEquals("-", text(obs, R.id.obs_humidity));
        assertEquals("10 mi", text(obs, R.id.obs_visibility));
        assertEquals("S (180°) 12 MPH", text(obs, R.id.obs_wind));
        assertEquals("20 MPH", text(obs, R.id.obs_wind_gust));
        assertEquals(View.VISIBLE, obs.findViewById(R.id.lbl_obs_wind_gust).getVisibility());
        assertTrue(text(obs, R.id.lbl_reportedBy).endsWith(" by KTST\nreporting station (1.5 mi away)"));
        // The control is green while its view is open and goes back to translucent blue when the
        // view is closed.
        assertEquals(R.drawable.container_green, background(control));

        click(main, "Close");
        idle();
        assertNull(main.getFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(R.drawable.container_blue_trans, background(control));

        // Only the units change before reopening, so the same readings are converted for display:
        // (72 − 32) × 5/9 ≈ 22.2 gives 22°C, 10 mi ≈ 16.1 km gives 16 km, and 12 MPH ≈ 19.3 km/h
        // gives 19 km/h.
        AppSettings.useMetric = true;
        obs = observationView(main);
        assertEquals("22°C", text(obs, R.id.obs_temperature));
        assertEquals("10°C", text(obs, R.id.obs_dew_point));
        assertEquals("16 km", text(obs, R.id.obs_visibility));
        assertEquals("S (180°) 19 km/h", text(obs, R.id.obs_wind));
        assertEquals("32 km/h", text(obs, R.id.obs_wind_gust));
        assertTrue(text(obs, R.id.lbl_reportedBy).endsWith("(2.4 km away)"));
    }

    @Test
    public void calmStationShowsCalmWithoutGust() {
        MainActivity main = launchMap();
        // This position gets a calm station with no gust and no visibility.
        fix(35.0, -97.5);
        waitFor(() -> WeatherObsManager.latestObs != null);
        View obs = observationView(main);
        assertEquals("Calm", text(obs, R.id.obs_wind));
        assertEquals("55%", text(obs, R.id.obs_humidity));
        assertEquals("-", text(obs, R.id.obs_visibility));
        // With no gust, both the label and the value are hidden, not left empty.
        assertEquals(View.GONE, obs.findViewById(R.id.lbl_obs_wind_gust).getVisibility());
        assertEquals(View.GONE, obs.findViewById(R.id.obs_wind_gust).getVisibility());
    }

    @Test
    public void alertControlOpensTheListOrTheOneAlert() {
        MainActivity main = launchMap();
        fix(LAT, LNG);
        View control = main.findViewById(R.id.ctrl_wx_alert);
        waitFor(() -> control.getVisibility() == View.VISIBLE);
        control.performClick();
        // With several alerts, the control opens the list screen.
        WxAlertActivity list = open(WxAlertActivity.class, shadowOf(main).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.alert_list);
        // Idling lets the list lay out its rows before getChildAt reads them.
        idle();
        assertEquals("Tornado Warning", text(rows.getChildAt(0), R.id.alert_type));
        // A warning row is red and a watch row is yellow.
        assertEquals(R.drawable.container_red, background(rows.getChildAt(0)));
        assertEquals("Wide County", text(rows.getChildAt(1), R.id.alert_area_desc));
        assertEquals(R.drawable.container_yellow, background(rows.getChildAt(1)));

        shadowOf(rows).performItemClick(0);
        Intent tapped = shadowOf(list).getNextStartedActivityForResult().intent;
        // Tapping a row starts the detail screen for a result, with the row index as "pos".
        assertEquals(0, tapped.getIntExtra("pos", -1));
        WxAlertDetailActivity detail = open(WxAlertDetailActivity.class, tapped);
        assertEquals(R.drawable.container_red, background(detail.findViewById(R.id.alert_header)));
        assertEquals("Tornado Warning issued", text(detail, R.id.alert_title));
        assertEquals("A tornado.\n\n* Take cover", text(detail, R.id.alert_bulletin));
        assertEquals("Go to a basement.", text(detail, R.id.alert_instruction));
        detail.findViewById(R.id.back_button).performClick();
        // The back button finishes the detail screen.
        assertTrue(detail.isFinishing());

        fix(39.8, -93.5);
        // At this position exactly one alert applies.
        waitFor(() -> WxAlertManager.alerts.size() == 1);
        control.performClick();
        // With a single alert, the control opens its detail directly, as a plain start rather than
        // one for a result.
        detail = open(WxAlertDetailActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Tornado Watch", text(detail, R.id.alert_type));
        assertEquals(R.drawable.container_yellow, background(detail.findViewById(R.id.alert_header)));
        assertEquals(View.GONE, detail.findViewById(R.id.lbl_instruction).getVisibility());
        // With no instruction, both its label and its text are hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.alert_instruction).getVisibility());

        fix(10.0, 10.0);
        // Far from every alert, the control is hidden and the list is cleared right away, with no
        // wait.
        assertEquals(View.GONE, control.getVisibility());
        assertTrue(WxAlertManager.alerts.isEmpty());
    }

    private static String lines(Activity activity, int containerId) {
        LinearLayout container = activity.findViewById(containerId);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child's text is followed by '|', so two lines give "A|B|" and an empty
            // container gives "".
            lines.append(((TextView) container.getChildAt(i)).getText()).append('|');
        }
        return lines.toString();
    }

    private WeatherDetailActivity openWeatherDetail(MainActivity main) {
        click(main, "Details");
        WeatherDetailActivity detail = open(WeatherDetailActivity.class, startedForResult(main));
        // Both progress bars are hidden only once both the forecast load and the cell load have
        // finished.
        waitFor(() -> detail.findViewById(R.id.forecast_progress_bar).getVisibility() == View.GONE
                && detail.findViewById(R.id.wx_cell_progress_bar).getVisibility() == View.GONE);
        return detail;
    }

    @Test
    public void weatherDetailListsTheForecastAndTheCellsNearby() {
        MainActivity main = launchMap();
        fix(LAT, LNG);
        // Cells are waited for first, so the detail screen opens with the cell data already
        // fetched.
        waitFor(() -> WxCellManager.cells != null);
        WeatherDetailActivity detail = openWeatherDetail(main);
        assertEquals("Damaging Winds, Large Hail|Heavy Thunderstorms (Scattered)|Moderate Rain Showers (Likely)|",
                lines(detail, R.id.forecast_container));
        String cells = lines(detail, R.id.wx_cell_container);
        // Only the start is compared: cell 1 in full, then the start of cell 2's block.
        assertTrue(cells, cells.startsWith("Cell: 1\nInside the Detection Area:\nAvg Intensity: Moderate (40 dBZ)\nMax Intensity: Heavy (55 dBZ)\n"
                + "Distance: 17.48 mi to the NE\nArea: 47 sq. mi\n\nEntire Weather System:\nAvg Intensity: Moderate (35 dBZ)\nArea: 348 sq. mi|Cell: 2\n"));
    }

    @Test
    public void weatherDetailSaysWhenNothingIsForecastOrNearby() {
        MainActivity main = launchMap();
        fix(25.0, -80.5);
        waitFor(() -> WxCellManager.cells != null);
        WeatherDetailActivity detail = openWeatherDetail(main);
        assertEquals("No weather is forecasted|", lines(detail, R.id.forecast_container));
        assertEquals("No weather detected nearby|", lines(detail, R.id.wx_cell_container));

        // Only the camera moves between the two openings, so the forecast lookup follows the map's
        // camera target.
        MapController.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.0, -122.0)));
        detail = openWeatherDetail(main);
        assertEquals("Forecast is currently unavailable for this location|", lines(detail, R.id.forecast_container));
    }

    @Test
    public void mapOptionsSwitchTheMainScreenAndAreSavedOnPause() {
        MainActivity main = launchMap();
        fix(LAT, LNG);
        // The wait for checking to reach zero means no alert request is still outstanding, so a
        // late reply cannot refill the alerts after conditions are switched off.
        waitFor(() -> WeatherObsManager.latestObs != null && WxAlertManager.checking.get() == 0);
        ActivityController<MapOptionsActivity> controller = openMapOptions(main);
        MapOptionsActivity options = controller.get();
        // The defaults are a 50 mile radius, hybrid map and legends shown.
        assertTrue(checked(options, R.id.radius_fifty) && checked(options, R.id.map_type_hybrid) && checked(options, R.id.show_legends_on));
        int[] clicks = {R.id.show_legends_off, R.id.zoom_ctrl_off, R.id.auto_tilt_on, R.id.north_up_on, R.id.show_dash_off,
                R.id.follow_me_on, R.id.time_stamp_off, R.id.wx_conditions_off};
        for (int id : clicks) options.findViewById(id).performClick();
        // Each off switch hides its control on the main screen at once. The timestamp switch hides
        // txt_valid_time, and the conditions switch hides both ctrl_obs and ctrl_wx_alert.
        for (int id : new int[]{R.id.legends, R.id.zoom_controls, R.id.dash, R.id.txt_valid_time, R.id.ctrl_obs, R.id.ctrl_wx_alert}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        // Turning auto tilt on sets the travel camera to a tilt of 80 and a zoom of 18.
        assertEquals(80, MapController.travelTilt, 0);
        assertEquals(18, MapController.travelZoom, 0);
        assertTrue(AppSettings.keepMapNorthUp && AppSettings.followMe);
        assertNull(WeatherObsManager.latestObs);
        // Turning conditions off also drops the observation and the alerts.
        assertTrue(WxAlertManager.alerts.isEmpty());

        options.findViewById(R.id.wx_conditions_on).performClick();
        // Turning conditions back on fetches both again.
        waitFor(() -> WeatherObsManager.latestObs != null && main.findViewById(R.id.ctrl_wx_alert).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ctrl_obs).getVisibility());

        // Pausing the options screen writes the switches to preferences. Each check uses the
        // opposite default, so a missing key fails.
        controller.pause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        assertFalse(prefs.getBoolean("s_showLegends", true) || prefs.getBoolean("s_showZoomControls", true) || prefs.getBoolean("s_showDash", true));
        assertTrue(prefs.getBoolean("s_autoTiltMap", false) && prefs.getBoolean("s_keepMapNorthUp", false) && prefs.getBoolean("s_followMe", false));

        click(options, "Settings");
        // Settings answers with result code 99, which makes the options screen finish too.
        shadowOf(options).receiveResult(startedForResult(options), 99, null);
        assertTrue(options.isFinishing());
    }

    @Test
    public void layerTilesPickAndUnpickTheLayer() {
        MainActivity main = launchMap();
        MapOptionsActivity options = openMapOptions(main).get();
        ViewGroup radar = options.findViewById(R.id.layer_wxradar);
        ViewGroup satellite = options.findViewById(R.id.layer_satellite);
        assertTrue(radar.getChildAt(0).isSelected());
        satellite.performClick();
        // Picking a tile sets AppSettings.layer to that tile's layer and moves the selection and
        // the green background over to it.
        assertEquals("goessat04i4", AppSettings.layer);
        assertFalse(radar.getChildAt(0).isSelected());
        assertEquals(R.drawable.container_blue_trans, background(radar));
        assertEquals(R.drawable.container_green, background(satellite));
        assertEquals("Legend: goessat04i4", text(main, R.id.legend_text));
        waitFor(() -> backend.tilePaths().stream().anyMatch(path -> path.startsWith("/api/layers/goessat04i4/")));

        // Clicking the selected tile again clears the layer. That removes every overlay, hides the
        // legends and empties the valid time.
        satellite.performClick();
        assertEquals("", AppSettings.layer);
        assertFalse(satellite.getChildAt(0).isSelected());
        assertNull(MapController.layerOverlay);
        assertTrue(MapController.googleMap.overlays.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.legends).getVisibility());
        assertEquals("", text(main, R.id.txt_valid_time));

        // Picking radar again brings back an overlay and a valid time.
        radar.performClick();
        waitFor(() -> MapController.layerOverlay != null);
        assertTrue(text(main, R.id.txt_valid_time).startsWith("Valid: "));
    }

    @Test
    public void radiusAndMapTypeRedrawTheRangeCircleAndRadiusReRegistersOnPause() {
        MainActivity main = launchMap();
        ActivityController<MapOptionsActivity> controller = openMapOptions(main);
        MapOptionsActivity options = controller.get();
        float zoom = MapController.googleMap.getCameraPosition().zoom;
        options.findViewById(R.id.radius_ten).performClick();
        // Ten miles is 10 × 1609.34 = 16093.4 m.
        assertEquals(16093.4f, AppSettings.maxRange, 0);
        assertEquals(1, MapController.googleMap.circles.size());
        assertEquals(16093.4f, MapController.googleMap.circles.get(0).getRadius(), 0.01);
        assertEquals(Color.WHITE, MapController.googleMap.circles.get(0).getStrokeColor());
        // Going from a 50 to a 10 mile radius makes the circle a fifth as wide, and each zoom
        // level doubles the scale, so the zoom rises by log2(5) ≈ 2.32.
        assertEquals(zoom + Math.log(5) / Math.log(2), MapController.googleMap.getCameraPosition().zoom, 0.01);

        options.findViewById(R.id.map_type_normal).performClick();
        // Map type 1 is GoogleMap.MAP_TYPE_NORMAL. On it the range circle is redrawn in black,
        // where it was white on the hybrid map, and there is still only one circle.
        assertEquals(1, MapController.googleMap.getMapType());
        assertEquals(1, MapController.googleMap.circles.size());
        assertEquals(Color.BLACK, MapController.googleMap.circles.get(0).getStrokeColor());

        controller.pause();
        // Pausing re-registers the subscription with the new maxRange.
        waitFor(() -> backend.subscriptions().getOrDefault("", "").contains("\"maxRange\":16093.4"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(application).getInt("s_mapType", 0));
    }

    @Test
    public void opacityKeepsItsFloorAndResetsToFull() {
        MainActivity main = launchMap();
        MapOptionsActivity options = openMapOptions(main).get();
        SeekBar seek = options.findViewById(R.id.seek_opacity);
        Object frame = MapController.layerOverlay;
        seek.setProgress(10);
        // While the bar is being dragged, the label shows the raw value.
        assertEquals("10%", text(options, R.id.opacity_value));
        // Stopping the drag raises the value to a floor of 25. The bar, the label and the setting
        // all follow, and the overlay is rebuilt at the new opacity.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(25, AppSettings.layerOpacity);
        assertEquals(25, seek.getProgress());
        assertEquals("25%", text(options, R.id.opacity_value));
        assertTrue(frame != MapController.layerOverlay && MapController.layerOverlay != null);

        // Tapping the percentage resets the opacity to 100.
        options.findViewById(R.id.opacity_value).performClick();
        assertEquals(100, AppSettings.layerOpacity);
        assertEquals("100%", text(options, R.id.opacity_value));
    }

    private ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.settings_button).performClick();
        return start(SettingsActivity.class, startedForResult(main));
    }

    @Test
    public void settingsChangeUnitsAndThePushSubscription() {
        MainActivity main = launchMap();
        ActivityController<SettingsActivity> controller = openSettings(main);
        SettingsActivity settings = controller.get();
        // The defaults are imperial units, precipitation alerts on, low minimum intensity, the
        // first frequency option and GPS on.
        assertTrue(checked(settings, R.id.metric_units_off) && checked(settings, R.id.precip_notify_on) && checked(settings, R.id.min_dbz_low)
                && checked(settings, R.id.notify_frequency_one) && checked(settings, R.id.gps_location_on));
        settings.findViewById(R.id.metric_units_on).performClick();
        assertTrue(AppSettings.useMetric);

        settings.findViewById(R.id.precip_notify_off).performClick();
        // Turning precipitation alerts off sends an unregister that succeeds and leaves no
        // subscription. It also clears the precipitation bit in pushTypes.
        waitFor(() -> backend.posts().stream().anyMatch(post -> post.action().equals("unregister") && post.status() == 200)
                && backend.subscriptions().isEmpty());
        assertEquals(0, AppSettings.pushTypes & FeatureFlags.precipPushType);
        settings.findViewById(R.id.precip_notify_on).performClick();
        // Turning them back on registers again.
        waitFor(() -> backend.subscriptions().containsKey(""));

        settings.findViewById(R.id.min_dbz_high).performClick();
        settings.findViewById(R.id.notify_frequency_four).performClick();
        controller.pause();
        // High minimum intensity is 50 dBZ and the fourth frequency option is 14400 s, that is 4 ×
        // 3600. Both are sent when the screen pauses.
        waitFor(() -> backend.subscriptions().get("").contains("\"minDbz\":50,\"freq\":14400"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("s_useMetric", false));

        settings.findViewById(R.id.settings_button).performClick();
        // The settings button returns result code 99 and finishes, and the screen that started
        // this one uses that code to close as well.
        assertEquals(99, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void tagNameEditIsTidiedAndCommittedByATapOutside() {
        SettingsActivity settings = openSettings(launchMap()).get();
        TextView field = settings.findViewById(R.id.et_tagName);
        View clear = settings.findViewById(R.id.btn_clear_tag_name);
        // The first child of the content root stands for a tap outside the field, and that tap is
        // what commits the edit.
        View outside = ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        field.performClick();
        // The clear button is shown only while the field is being edited.
        assertEquals(View.VISIBLE, clear.getVisibility());
        field.setText("  my \t  car ");
        outside.performClick();
        // Runs of spaces and tabs collapse to one space and the ends are trimmed, so "  my \t  car
        // " becomes "my car".
        assertEquals("my car", AppSettings.tagName);
        assertEquals("my car", field.getText().toString());
        assertEquals("Tag name updated to: my car", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        // The tidied name is also saved to preferences.
        assertEquals("my car", PreferenceManager.getDefaultSharedPreferences(application).getString("s_tagName", null));

        field.performClick();
        clear.performClick();
        outside.performClick();
        // Clearing and then tapping outside stores the empty name and shows the removal toast.
        assertEquals("", AppSettings.tagName);
        assertEquals("Tag name removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsDialogNotNowRestoresTheRadioAndLinksOpenTheirPages() {
        SettingsActivity settings = openSettings(launchMap()).get();
        settings.findViewById(R.id.gps_location_off).performClick();
        // Tapping off checks that radio button first and opens the confirmation dialog.
        assertTrue(checked(settings, R.id.gps_location_off));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Choosing the negative button puts the radio back on GPS.
        assertTrue(checked(settings, R.id.gps_location_on));

        // Each link opens a browser view of its page; the contact link carries the app id as a
        // query parameter.
        String[][] links = {{"Contact", "http://www.vendor.example/contact?appId=" + AppConfig.appId},
                {"Help", "http://www.vendor.example/help"}, {"Privacy", "http://www.vendor.example/privacy"}, {"Terms", "http://www.vendor.example/terms"}};
        for (String[] link : links) {
            click(settings, link[0]);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }

    @Test
    public void aboutShowsVersionAndYearAndItsReturnUnwindsTheScreens() {
        MainActivity main = launchMap();
        MapOptionsActivity options = openMapOptions(main).get();
        click(options, "Settings");
        Intent settingsIntent = startedForResult(options);
        SettingsActivity settings = open(SettingsActivity.class, settingsIntent);
        click(settings, "About");
        Intent aboutIntent = startedForResult(settings);
        AboutActivity about = open(AboutActivity.class, aboutIntent);
        assertEquals("Version: 1.0", text(about, R.id.about_version));
        assertEquals("\u00a9 Copyright Nimbus Watch " + Year.now(), text(about, R.id.about_copyright));

        about.findViewById(R.id.settings_button).performClick();
        assertEquals(99, shadowOf(about).getResultCode());
        // Each result is handed back by hand. About returns 99 to settings, settings sets 99 in
        // turn and finishes, and 99 then closes the options screen, so the whole chain back to the
        // main screen closes.
        shadowOf(settings).receiveResult(aboutIntent, 99, null);
        assertEquals(99, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        shadowOf(options).receiveResult(settingsIntent, 99, null);
        assertTrue(options.isFinishing());
    }
}
