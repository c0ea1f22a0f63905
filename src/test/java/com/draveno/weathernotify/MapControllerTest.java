/*
 * Robolectric tests of MapController's static map state: the newest-first frameTimes and
 * frameOverlays arrays, layerOverlay (the frame being shown), the camera of googleMap, the range
 * circle and the refresh timer. Each test starts the map with launchMap, drives the controls
 * through the click helper using their visible labels, and reports positions through fix.
 * Background work is synced with waitFor or idle. Native graphics mode lets the returned tile
 * bitmaps be decoded and their pixels read. One test swaps the static frame arrays for smaller
 * ones and puts the originals back in a finally block so later tests see the usual sizes.
 */
package com.draveno.weathernotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.draveno.weathernotify.backend.BackendServer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// Native graphics, so the opacity drawn into a tile can be read back.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControllerTest extends AppTestBase {

    /** Clicks the view showing exactly this text or content description (or its clickable parent). */
    private static void click(MainActivity activity, String label) {
        // findViewsWithText matches substrings without regard to case, so this only collects
        // candidates; the exact check below picks the one whose whole label is equal.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            // A TextView is matched on its text, any other view on its content description. This
            // lets icon buttons such as "+" and "Locate" be found by their description.
            if (label.contentEquals(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription())) {
                (view.isClickable() ? view : (View) view.getParent()).performClick();
                // Running the looper lets the click's posted work finish before the caller asserts
                // on it.
                idle();
                return;
            }
        }
        // Reached only when no view carries exactly this label, so a renamed control fails loudly
        // rather than being skipped.
        throw new AssertionError("no view " + label);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static CameraPosition camera() {
        return MapController.googleMap.getCameraPosition();
    }

    /** Makes the app's newest frame look old, so the next timestamps reply brings a newer one. */
    private static TileOverlay ageNewestFrame() {
        // The replacement time string sorts before any real frame time, so the next timestamps
        // reply counts as newer and rebuilds the frames. The overlay returned is the one being
        // shown at that moment, and callers wait for layerOverlay to change from it.
        MapController.frameTimes[0] = "202001010000";
        return MapController.layerOverlay;
    }

    @Test
    public void showsTheNewestFrameWithItsTilesAndRefreshesOnTheTimer() {
        // The opacity is set before launch so that the first tiles are already drawn at 50 %.
        AppSettings.layerOpacity = 50;
        MainActivity activity = launchMap();
        // Index 0 is the newest frame, and it is the one being shown.
        assertSame(MapController.frameOverlays[0], MapController.layerOverlay);
        assertTrue(MapController.layerOverlay.isVisible());
        assertFalse(MapController.frameOverlays[1].isVisible());
        String newest = MapController.frameTimes[0];
        // The times are compared as strings; frame 0 sorting after frame 1 means the array is
        // ordered newest first.
        assertTrue(newest.compareTo(MapController.frameTimes[1]) > 0);
        assertTrue(text(activity, R.id.txt_valid_time).startsWith("Valid: "));
        // The tile field is filled only once a tile has been fetched and drawn.
        waitFor(() -> MapController.layerOverlay.tile != null);
        // Tile paths carry the layer name and the frame time, so this ties the fetched tile to the
        // newest frame.
        assertTrue(backend.tilePaths().stream().anyMatch(p -> p.startsWith("/api/layers/wxradar/" + newest + "/")));
        Tile tile = MapController.layerOverlay.tile;
        Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        int alpha = 0;
        // Every second pixel in both directions is sampled, 128 × 128 = 16384 pixels. The unsigned
        // shift by 24 keeps only the alpha byte.
        for (int y = 0; y < 256; y += 2) {
            for (int x = 0; x < 256; x += 2) {
                alpha = Math.max(alpha, image.getPixel(x, y) >>> 24);
            }
        }
        // The stand-in's tiles reach alpha 200; at 50 % opacity about half of that is left.
        assertTrue("alpha " + alpha, alpha > 80 && alpha <= 101);

        TileOverlay shown = ageNewestFrame();
        // Waiting for a new overlay proves the timer asked for timestamps again on its own, since
        // nothing else triggers a refresh here.
        waitFor(() -> MapController.layerOverlay != shown);
        // The new newest frame can never be older than the one shown before.
        assertTrue(MapController.frameTimes[0].compareTo(newest) >= 0);
    }

    @Test
    public void animationLoopsTheFramesAndStopsOnTheNewest() {
        MainActivity activity = launchMap();
        String newestTime = text(activity, R.id.txt_valid_time);
        click(activity, "Animate");
        assertTrue(MapController.animating);
        // The animation has moved on once frame 0 is hidden and the valid-time label no longer
        // shows the newest time.
        waitFor(() -> !MapController.frameOverlays[0].isVisible() && !text(activity, R.id.txt_valid_time).equals(newestTime));
        click(activity, "Animate");
        assertFalse(MapController.animating);
        for (int i = 0; i < MapController.frameOverlays.length; i++) {
            // When the animation stops, exactly one frame stays visible, and it is index 0.
            assertEquals(i == 0, MapController.frameOverlays[i].isVisible());
        }
        // The label goes back to the newest frame's time.
        assertEquals(newestTime, text(activity, R.id.txt_valid_time));
    }

    @Test
    public void mapControlsZoomLocateTravelAndLegends() {
        MainActivity activity = launchMap();
        float zoom = camera().zoom;
        click(activity, "+");
        // Each zoom button changes the zoom by exactly one level, and a manual zoom does not set
        // zoomLocked.
        assertEquals(zoom + 1, camera().zoom, 0.001);
        assertFalse(MapController.zoomLocked);
        click(activity, "-");
        assertEquals(zoom, camera().zoom, 0.001);

        // The camera is moved to 0,0 first, so "Locate" has a real move to make.
        MapController.moveTo(0, 0, false);
        click(activity, "Locate");
        assertEquals(MapController.currentLocation.getLatitude(), camera().target.latitude, 1e-6);
        // Locate centres on currentLocation and uses zoomLevel, not the current zoom.
        assertEquals(MapController.zoomLevel, camera().zoom, 0.001);

        click(activity, "Follow me");
        // Turning travel mode on changes the zoom to travelZoom and shows a toast; a second click
        // turns it off.
        assertEquals(MapController.travelZoom, camera().zoom, 0.001);
        assertEquals("Travel mode is now ON", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.followMe);
        click(activity, "Follow me");
        assertEquals("Travel mode is now OFF", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.followMe);

        // Legends are shown by default and the "Legend" control hides them.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.legends).getVisibility());
        click(activity, "Legend");
        assertEquals(View.GONE, activity.findViewById(R.id.legends).getVisibility());
    }

    @Test
    public void aFixMovesTheMapAndFetchesWhatIsAroundTheUser() {
        MainActivity activity = launchMap();
        // The post count is taken first, so the post this position triggers can be found by its
        // index.
        int posts = backend.posts().size();
        // One position update drives everything checked below: the camera, the stored last
        // position, the range circle, and the observation, alert and cell fetches.
        fix(LAT, LNG);
        assertEquals(LAT, camera().target.latitude, 1e-6);
        assertEquals(LNG, camera().target.longitude, 1e-6);
        assertEquals(LAT, AppSettings.lastLat, 1e-4);
        assertEquals(LNG, AppSettings.lastLng, 1e-4);
        assertEquals(LAT, MapController.rangeCircle.getCenter().latitude, 1e-6);
        waitFor(() -> text(activity, R.id.lbl_obs).equals("72°F"));
        waitFor(() -> activity.findViewById(R.id.ctrl_wx_alert).getVisibility() == View.VISIBLE);
        waitFor(() -> text(activity, R.id.dash_text).contains("(55 dBZ)"));
        waitFor(() -> backend.posts().size() > posts);
        // The first post after the earlier count is the device registration for the new position.
        BackendServer.Post post = backend.posts().get(posts);
        assertEquals("register", post.action());
        assertTrue(post.json().contains("\"lat\":39.09"));
    }

    @Test
    public void dashOpensTheClosestCellsDetail() {
        MainActivity activity = launchMap();
        // No position has been reported yet, so no cell is known and tapping the dash opens no
        // detail fragment.
        activity.findViewById(R.id.dash).performClick();
        idle();
        assertEquals("No precipitation nearby", text(activity, R.id.dash_text));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));

        fix(LAT, LNG);
        waitFor(() -> text(activity, R.id.dash_text).contains("dBZ"));
        activity.findViewById(R.id.dash).performClick();
        idle();
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(detail instanceof WxCellDetailFragment);
        assertEquals("Heavy (55 dBZ)", text(detail.getView(), R.id.obs_radius_max_intensity));
        // The distance line ends with the compass direction from the user to the cell.
        assertTrue(text(detail.getView(), R.id.obs_cell_distance).endsWith("mi to the NE"));
        // The server's valid time (now) carries eight digits of a second's fraction.
        long age = System.currentTimeMillis() - WxCellManager.closestCell.time.getTime();
        // Accepting 0 to 10 seconds rules out a time in the future and one shifted by misreading
        // the fraction.
        assertTrue("valid time off by " + age + " ms", age >= 0 && age < 10000);
    }

    @Test
    public void afterPauseAndResumeTheLayerTimersAndLocationUpdatesAreBack() {
        MainActivity activity = launchMap();
        controller.pause();
        fix(LAT, LNG);
        // While paused, location updates are not applied, so lastLat keeps its value from before
        // the pause.
        assertEquals(40.0f, AppSettings.lastLat, 0);

        controller.resume();
        waitFor(() -> MapController.layerOverlay != null && MapController.layerOverlay.isVisible());
        // One circle and one overlay per frame after resume show that resuming rebuilt the map
        // objects without adding duplicates.
        assertEquals(1, MapController.googleMap.circles.size());
        assertEquals(MapController.frameOverlays.length, MapController.googleMap.overlays.size());
        fix(LAT, LNG);
        // Location updates work again after resume.
        assertEquals(LAT, AppSettings.lastLat, 1e-4);
        TileOverlay shown = ageNewestFrame();
        // The refresh timer is running again as well.
        waitFor(() -> MapController.layerOverlay != shown);
    }

    @Test
    public void followMeCameraUsesTravelZoomTiltAndHeadingUnlessNorthUp() {
        // Auto tilt is set before launch so that follow-me uses the tilted travel camera from the
        // start.
        AppSettings.autoTiltMap = true;
        MainActivity activity = launchMap();
        click(activity, "Follow me");
        assertEquals(18, camera().zoom, 0.001);
        // In travel mode the zoom is 18 and the tilt 80.
        assertEquals(80, camera().tilt, 0.001);
        // The third argument is the heading; without north-up the camera bearing follows it, so 90
        // gives bearing 90.
        fix(LAT, LNG, 90);
        assertEquals(LAT, camera().target.latitude, 1e-6);
        assertEquals(90, camera().bearing, 0.001);
        AppSettings.keepMapNorthUp = true;
        fix(LAT + 0.1, LNG, 90);
        assertEquals(LAT + 0.1, camera().target.latitude, 1e-6);
        // With keepMapNorthUp the camera still follows the position but the bearing stays at 0,
        // even though the heading is 90.
        assertEquals(0, camera().bearing, 0.001);
        assertEquals(18, camera().zoom, 0.001);
    }

    @Test
    public void framesAreCappedNewestFirstAndOnlyANewerFrameOrAForcedRefreshRebuildsThem() {
        TileOverlay[] overlays = MapController.frameOverlays;
        String[] times = MapController.frameTimes;
        // Shorter arrays cap the number of frames at four. They are static, so the originals are
        // put back in finally.
        MapController.frameOverlays = new TileOverlay[4];
        MapController.frameTimes = new String[4];
        try {
            launchMap();
            // Updates are stopped so the timer cannot rebuild the frames while the checks below
            // run.
            MapController.stopUpdates();
            // Each of the four slots gets its own overlay on the map.
            assertEquals(4, MapController.googleMap.overlays.size());
            for (int i = 1; i < 4; i++) {
                // Each time must sort strictly after the next one: newest first, with no
                // duplicates.
                assertTrue(MapController.frameTimes[i - 1].compareTo(MapController.frameTimes[i]) > 0);
            }
            TileOverlay shown = MapController.layerOverlay;
            // A refresh that is not forced and brings no newer frame keeps the overlay being
            // shown.
            MapController.refreshLayer("wxradar", false);
            // Requests are answered in order: once this one is, the refresh above was too.
            AtomicBoolean answered = new AtomicBoolean();
            // The request is sent only so its reply can be waited for.
            new WeatherApi<String[]>(reply -> answered.set(true)).fetchTimestamps("wxradar", 1);
            waitFor(answered::get);
            assertSame(shown, MapController.layerOverlay);

            // A forced refresh rebuilds the frames even with the same newest frame, and the count
            // stays at four.
            MapController.refreshLayer("wxradar", true);
            waitFor(() -> MapController.layerOverlay != shown);
            assertEquals(4, MapController.googleMap.overlays.size());
        } finally {
            MapController.frameOverlays = overlays;
            MapController.frameTimes = times;
        }
    }

    @Test
    public void bothTileProvidersFetchTheSameRegions() {
        // Zoom 6: tile 15/24 holds Kansas City, tile 33/21 central Europe.
        assertTrue(WeatherTileProvider.isTileAllowed(15, 24, 6));
        assertFalse(WeatherTileProvider.isTileAllowed(33, 21, 6));
        // For zooms 0 to 7 this covers every tile of each zoom, 4^0 + … + 4^7 = 21845 tiles, and
        // the two providers must agree on each one.
        for (int zoom = 0; zoom <= 7; zoom++) {
            for (int x = 0; x < 1 << zoom; x++) {
                for (int y = 0; y < 1 << zoom; y++) {
                    assertEquals(zoom + "/" + x + "/" + y, WeatherTileProvider.isTileAllowed(x, y, zoom), WeatherTileProvider2.isTileAllowed(x, y, zoom));
                }
            }
        }
        // With this layer the tile outside the region is allowed by both providers, so the region
        // limit depends on the chosen layer.
        AppSettings.layer = "watersurfacetemp";
        assertTrue(WeatherTileProvider.isTileAllowed(33, 21, 6));
        assertTrue(WeatherTileProvider2.isTileAllowed(33, 21, 6));
    }
}
