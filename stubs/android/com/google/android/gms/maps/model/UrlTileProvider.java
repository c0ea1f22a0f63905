// Stand-in for the Google Maps UrlTileProvider: downloads the tile from the URL that the subclass gives.
package com.google.android.gms.maps.model;

import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return new Tile(width, height, in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }
}
