// Stand-in for the Google Maps CameraUpdateFactory: b = zoom in, c = zoom out, d = zoom to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(old -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(old -> new CameraPosition(target, old.zoom, old.tilt, old.bearing));
    }

    public static CameraUpdate b() {
        return d(1, true);
    }

    public static CameraUpdate c() {
        return d(-1, true);
    }

    public static CameraUpdate d(float zoom) {
        return d(zoom, false);
    }

    private static CameraUpdate d(float zoom, boolean by) {
        return new CameraUpdate(old -> new CameraPosition(old.target, by ? old.zoom + zoom : zoom, old.tilt, old.bearing));
    }
}
