// Stand-in for the Google Maps GoogleMap, in place of the map renderer. It keeps the camera, map
// type, circles and tile overlays it is given; a camera animation ends at once, as a move does.
// Whenever the camera moves or an overlay shows, each visible overlay's provider is asked, off the
// main thread, for the tile under the camera target at the camera zoom, as a renderer would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final ExecutorService renderer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "map-renderer");
        thread.setDaemon(true);
        return thread;
    });

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 3, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    public final List<Circle> circles = new CopyOnWriteArrayList<>();
    public final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private OnCameraIdleListener idleListener;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.idleListener = listener;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(circles, options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(overlays, options, this::render);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        callback.onFinish();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(camera);
        camera = new CameraPosition(next.target, Math.max(2, Math.min(21, next.zoom)), next.tilt, next.bearing);
        if (idleListener != null) idleListener.onCameraIdle();
        render();
    }

    private void render() {
        CameraPosition at = camera;
        int zoom = (int) at.zoom;
        int n = 1 << zoom;
        double lat = Math.toRadians(at.target.latitude);
        int x = (int) Math.floor((at.target.longitude + 180) / 360 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        for (TileOverlay overlay : overlays) {
            if (overlay.isVisible()) {
                renderer.execute(() -> overlay.tile = overlay.provider.getTile(x, y, zoom));
            }
        }
    }
}
