package com.draveno.weathernotify;

import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;

/**
 * The main screen's map: the range circle, the selected layer's frames as tile overlays (newest at
 * index 0), the camera, the timers and the location updates. Everything here runs on the main
 * thread except refreshLayer, which the timestamps timer calls.
 */
public final class MapController {
    public static MapFragment mapFragment;
    public static GoogleMap googleMap;
    public static CameraPosition cameraState;
    /**
     * The user's position: seeded by AppSettings.loadSettings from the last saved one, then each fix.
     */
    public static Location currentLocation;
    public static Circle rangeCircle;
    public static TileOverlay layerOverlay;
    public static TileOverlay[] frameOverlays = new TileOverlay[10];
    public static String[] frameTimes = new String[10];
    /**
     * The layer whose frame times frameTimes holds.
     */
    static String framesLayer;
    public static float zoomLevel = 8;
    public static float travelZoom = 14;
    public static float travelTilt = 0;
    public static boolean zoomLocked = true;
    public static boolean locationFixed;
    public static boolean locating;
    public static boolean animating;

    static Timer initTimer;
    static Timer timestampsTimer;
    static Timer animationTimer;

    static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocationFix(location);
        }
    };

    public static void setupMap() {
        mapFragment = new MapFragment();
        AppContext.activity.getFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        mapFragment.getMapAsync(map -> {
            googleMap = map;
            googleMap.setOnCameraIdleListener(() -> cameraState = googleMap.getCameraPosition());
            googleMap.setMapType(AppSettings.mapType);
            resetCamera();
            initTimer = new Timer();
            initTimer.schedule(new InitTimerTask(), 0, 2000);
        });
    }

    /**
     * Called for every server config reply; acts once, on the first reply that brought a config.
     */
    public static void initializeMap() {
        if (initTimer == null || AppConfig.serverHost == null) return;
        initTimer.cancel();
        initTimer = null;
        AppContext.activity.findViewById(R.id.loading_status).setVisibility(View.GONE);
        clearMap();
    }

    /**
     * Draws the map anew from the settings: map type, controls, range circle and layer, then
     * starts the timers and location updates. Does nothing until the map is initialised.
     */
    public static void clearMap() {
        if (googleMap == null || initTimer != null) return;
        clearOverlays();
        clearLayer();
        if (rangeCircle != null) rangeCircle.remove();

        googleMap.setMapType(AppSettings.mapType);
        travelTilt = AppSettings.autoTiltMap ? 80 : 0;
        travelZoom = AppSettings.autoTiltMap ? 18 : 14;
        AppContext.activity.findViewById(R.id.zoom_controls).setVisibility(AppSettings.showZoomControls ? View.VISIBLE : View.GONE);
        AppContext.activity.findViewById(R.id.txt_valid_time).setVisibility(AppSettings.showTimeStamps ? View.VISIBLE : View.GONE);
        if (AppSettings.showLegends) {
            showLegends();
            showLayer(AppSettings.layer);
        } else {
            hideLegends();
        }
        if (AppSettings.showDash) showDash();
        else hideDash();

        CircleOptions rangeCircleOptions = new CircleOptions();
        rangeCircleOptions.center(currentLatLng());
        rangeCircleOptions.radius(AppSettings.maxRange);
        rangeCircleOptions.strokeWidth(AppContext.dpToPx(3));
        rangeCircleOptions.zIndex(9999.0f);
        rangeCircleOptions.strokeColor(AppSettings.mapType == GoogleMap.MAP_TYPE_HYBRID || AppSettings.mapType == GoogleMap.MAP_TYPE_SATELLITE ? Color.WHITE : Color.BLACK);
        rangeCircle = googleMap.addCircle(rangeCircleOptions);

        loadLayers();
        stopUpdates();
        if (AppConfig.timestampUpdateSeconds > 0) {
            timestampsTimer = new Timer();
            timestampsTimer.schedule(new TimestampsUpdateTimerTask(), AppConfig.timestampUpdateSeconds * 1000L, AppConfig.timestampUpdateSeconds * 1000L);
        }
        locating = true;
        for (String provider : new String[]{"gps", "network"}) {
            AppContext.locationManager.requestLocationUpdates(provider, 1000, 10, locationListener, Looper.getMainLooper());
        }
    }

    public static void resetCamera() {
        if (googleMap == null) return;
        updateCamera();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng(), zoomLevel, 0, 0)));
    }

    /**
     * Sets zoomLevel to the zoom at which the range circle fits the screen's width.
     */
    public static void updateCamera() {
        double latitude = Math.toRadians(currentLocation.getLatitude());
        double width = AppContext.activity.getResources().getDisplayMetrics().widthPixels;
        // 156543.03 m is a pixel's width at zoom 0 on the equator; each zoom level halves it.
        zoomLevel = (float) (Math.log(156543.03 * Math.cos(latitude) * width / (2 * AppSettings.maxRange)) / Math.log(2));
        zoomLocked = true;
    }

    public static void moveTo(double latitude, double longitude, boolean animate) {
        CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        if (animate) googleMap.animateCamera(update);
        else googleMap.moveCamera(update);
    }

    public static LatLng currentLatLng() {
        return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    static void onLocationFix(Location location) {
        boolean firstFix = !locationFixed;
        locationFixed = true;
        currentLocation = location;
        AppSettings.lastLat = (float) location.getLatitude();
        AppSettings.lastLng = (float) location.getLongitude();
        LatLng position = currentLatLng();
        if (rangeCircle != null) rangeCircle.setCenter(position);
        if (AppSettings.followMe) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position, travelZoom, travelTilt, AppSettings.keepMapNorthUp ? 0.0F : location.getBearing())));
        } else if (firstFix && zoomLocked) {
            moveTo(position.latitude, position.longitude, true);
        }
        if (AppSettings.wxobsEnabled) {
            WeatherObsManager.checkObservation(position.latitude, position.longitude, false);
            WxAlertManager.checkForAlerts(position.latitude, position.longitude, false);
        }
        WxCellManager.refreshCells(position.latitude, position.longitude, AppSettings.maxRange / 1000.0, false, new DoneCallback() {
            @Override
            public void onDone() {
                updateDash();
            }
        });
        if (AppSettings.pushTypes != 0) {
            SubscriptionManager.register(position.latitude, position.longitude, false);
        }
    }

    public static void stopUpdates() {
        if (timestampsTimer != null) {
            timestampsTimer.cancel();
            timestampsTimer = null;
        }
    }

    public static void disableLocation() {
        AppContext.locationManager.removeUpdates(locationListener);
        locating = false;
    }

    /**
     * Fetches the selected layer's frame times and shows its newest frame.
     */
    public static void loadLayers() {
        refreshLayer(AppSettings.layer, true);
    }

    /**
     * Fetches the layer's frame times; with force false the frames are replaced only when a newer
     * one came.
     */
    public static void refreshLayer(final String layer, final boolean force) {
        if (layer == null || layer.isEmpty()) return;
        new WeatherApi<String[]>(new Callback<String[]>() {
            @Override
            public void onResult(String[] times) {
                if (!layer.equals(AppSettings.layer) || (!force && times[0].equals(frameTimes[0]))) return;
                boolean wasAnimating = animating;
                stopAnimation();
                Arrays.fill(frameTimes, null);
                System.arraycopy(times, 0, frameTimes, 0, Math.min(times.length, frameTimes.length));
                framesLayer = layer;
                addLayer(layer, true);
                if (wasAnimating) startAnimation();
            }
        }).fetchTimestamps(layer, frameOverlays.length);
    }

    /**
     * Rebuilds the frames of the selected layer, e.g. with a new opacity.
     */
    public static void refreshLayer() {
        addLayer(AppSettings.layer, true);
    }

    /**
     * Puts one tile overlay for each known frame time of the layer on the map, hidden, and shows
     * the newest when asked. layerOverlay stays null while no frame time of that layer is known.
     */
    public static void addLayer(String layer, boolean show) {
        clearOverlays();
        clearLayer();
        if (layer == null || layer.isEmpty()) return;
        if (!layer.equals(framesLayer)) Arrays.fill(frameTimes, null);
        for (int i = 0; i < frameTimes.length; i++) {
            if (frameTimes[i] != null) {
                frameOverlays[i] = googleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new WeatherTileProvider2(frameTimes[i], AppSettings.layerOpacity)).visible(false));
            }
        }
        layerOverlay = frameOverlays[0];
        if (show && layerOverlay != null) showFrame(0);
    }

    private static void showFrame(int index) {
        for (TileOverlay overlay : frameOverlays) {
            if (overlay != null && overlay != frameOverlays[index]) overlay.setVisible(false);
        }
        frameOverlays[index].setVisible(true);
        showFrameTime(frameTimes[index]);
    }

    /**
     * Removes the frame on show.
     */
    public static void clearLayer() {
        if (layerOverlay != null) layerOverlay.remove();
        layerOverlay = null;
    }

    /**
     * Stops the animation and forgets the frame times and the valid time shown.
     */
    public static void clearRadar() {
        stopAnimation();
        Arrays.fill(frameTimes, null);
        ((TextView) AppContext.activity.findViewById(R.id.txt_valid_time)).setText("");
    }

    /**
     * Removes every frame overlay from the map.
     */
    public static void clearOverlays() {
        for (int i = 0; i < frameOverlays.length; i++) {
            if (frameOverlays[i] != null) frameOverlays[i].remove();
            frameOverlays[i] = null;
        }
    }

    public static void startAnimation() {
        if (layerOverlay == null) return;
        animating = true;
        animationTimer = new Timer();
        animationTimer.schedule(new PlayLoopTask(), 0, 500);
    }

    /**
     * Stops the frame loop and leaves the newest frame on show.
     */
    public static void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
        animating = false;
        if (layerOverlay != null) showFrame(0);
    }

    /**
     * Writes a frame's valid time ("yyyyMMddHHmm" in UTC) into txt_valid_time in local time.
     */
    public static void showFrameTime(String frameTime) {
        TextView validTime = AppContext.activity.findViewById(R.id.txt_valid_time);
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a zzz", Locale.getDefault());
            validTime.setText("Valid: " + format.format(parser.parse(frameTime)));
        } catch (Exception e) {
            validTime.setText("Valid: " + frameTime);
        }
    }

    public static void showLegends() {
        AppContext.activity.findViewById(R.id.legends).setVisibility(View.VISIBLE);
    }

    public static void hideLegends() {
        AppContext.activity.findViewById(R.id.legends).setVisibility(View.GONE);
    }

    /**
     * Puts the layer's legend into legends.
     */
    public static void showLayer(String layer) {
        ((TextView) AppContext.activity.findViewById(R.id.legend_text)).setText(layer == null || layer.isEmpty() ? "" : "Legend: " + layer);
    }

    public static void showDash() {
        AppContext.activity.findViewById(R.id.dash).setVisibility(View.VISIBLE);
        updateDash();
    }

    public static void hideDash() {
        AppContext.activity.findViewById(R.id.dash).setVisibility(View.GONE);
    }

    /**
     * Shows the closest cell around the user, which opens the cell detail when tapped.
     */
    static void updateDash() {
        View dash = AppContext.activity.findViewById(R.id.dash);
        TextView dashText = AppContext.activity.findViewById(R.id.dash_text);
        WxCell cell = WxCellManager.closestCell;
        if (cell == null) {
            dashText.setText("No precipitation nearby");
            dash.setOnClickListener(null);
            return;
        }
        LatLng cellPosition = new LatLng(cell.radius.latitude, cell.radius.longitude);
        double distance = WeatherUtils.haversineDistance(currentLatLng(), cellPosition) / (AppSettings.useMetric ? 1000 : 1609.34);
        dashText.setText(String.format("%s (%d dBZ), %s %s to the %s", WeatherUtils.intensityLabel(cell.radius.maxDbz), cell.radius.maxDbz,
                new DecimalFormat("0.0").format(distance), AppSettings.useMetric ? "km" : "mi", WeatherUtils.compassPoint(WeatherUtils.bearingBetween(currentLatLng(), cellPosition))));
        dash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WxCellManager.showMainFragment();
            }
        });
    }
}
