// Stand-in for the Google Maps TileOverlayOptions: the provider of an overlay and whether it shows.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;
    boolean visible = true;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
