// Stand-in for the Google Maps TileOverlay. The map asks a visible overlay's provider for the
// tile under the camera (see GoogleMap.render).
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> overlays;
    private final Runnable render;
    public final TileProvider provider;
    private volatile boolean visible;
    private boolean fadeIn = true;
    /** The last tile the map drew from this overlay, or null. */
    public volatile Tile tile;

    public TileOverlay(List<TileOverlay> overlays, TileOverlayOptions options, Runnable render) {
        this.overlays = overlays;
        this.render = render;
        this.provider = options.provider;
        this.visible = options.visible;
        overlays.add(this);
        render.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) render.run();
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void remove() {
        overlays.remove(this);
    }
}
