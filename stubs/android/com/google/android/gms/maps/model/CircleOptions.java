// Stand-in for the Google Maps CircleOptions: v = radius in metres, x = stroke colour,
// y = stroke width in pixels, z = z-index.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor;
    float strokeWidth;
    float zIndex;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions v(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions x(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public CircleOptions y(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public CircleOptions z(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
