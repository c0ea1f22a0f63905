// Stand-in for the Google Maps CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Works before any map is ready, where the Maps SDK factory throws until initialized.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(old -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(old -> new CameraPosition(target, old.zoom, old.tilt, old.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoom(1, true);
    }

    public static CameraUpdate zoomOut() {
        return zoom(-1, true);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return zoom(zoom, false);
    }

    private static CameraUpdate zoom(float zoom, boolean by) {
        return new CameraUpdate(old -> new CameraPosition(old.target, by ? old.zoom + zoom : zoom, old.tilt, old.bearing));
    }
}
