// Stand-in for the Google Maps Circle: a circle the map keeps until remove() removes it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> circles;
    private LatLng center;
    private final double radius;
    private final int strokeColor;

    /**
     * Drops the options' stroke width and z-index, which a Maps circle keeps.
     */
    public Circle(List<Circle> circles, CircleOptions options) {
        this.circles = circles;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        circles.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void remove() {
        circles.remove(this);
    }
}
