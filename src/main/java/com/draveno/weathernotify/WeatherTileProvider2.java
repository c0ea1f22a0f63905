/*
 * Supplies map tiles for a weather overlay by downloading an image for each tile position from a
 * server URL built from the current layer and this provider's frame. Unless the water surface
 * temperature layer is selected, tiles outside two fixed rectangles are not fetched. Each
 * downloaded image is redrawn onto a 256 by 256 bitmap through a Paint whose alpha comes from
 * setOpacity, so the opacity is baked into the returned PNG bytes. A skipped tile or a failed
 * fetch returns the shared emptyTile.
 */
package com.draveno.weathernotify;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherTileProvider2 implements TileProvider {
    /**
     * Two rectangles in the normalized space that isTileAllowed builds, where x runs from -1 to 1
     * as the tile column grows and y runs from 1 down to -1 as the tile row grows.
     */
    static double regionAMaxX = -0.36954409931565574;
    static double regionAMinY = 0.12326178520962115;
    static double regionAMinX = -0.7090020862437524;
    static double regionAMaxY = 0.3252398623305723;
    static double regionBMaxX = -0.8488978194078203;
    static double regionBMinY = 0.08683888627527452;
    static double regionBMinX = -0.9011648759642635;
    static double regionBMaxY = 0.13981233394706666;
    static String tileUrlFormat = "https://tiles.%s/api/layers/%s/%s/%d/%d/%d";
    static String waterSurfaceTempLayer = "watersurfacetemp";
    private String frame;
    private Paint paint = new Paint();
    static Tile emptyTile = new Tile(-1, -1, new byte[0]);

    public WeatherTileProvider2(String frame, int opacity) {
        this.frame = frame;
        this.setOpacity(opacity);
    }

    // Returns true for the water surface temperature layer, or when the tile overlaps either region.
    static boolean isTileAllowed(int x, int y, int zoom) {
        if (AppSettings.layer.equals(waterSurfaceTempLayer)) {
            return true;
        }

        // Check whether the tile's bounding box, in normalized coordinates, overlaps either region
        double n = 1 << zoom;
        double minLongitude = ((x / n) * 2.0d) - 1.0d;
        double maxLongitude = (((x + 1) / n) * 2.0d) - 1.0d;
        double maxLatitude = 1.0d - ((y / n) * 2.0d);
        double minLatitude = 1.0d - (((y + 1) / n) * 2.0d);
        boolean outsideA = minLongitude > regionAMaxX || maxLongitude < regionAMinX || maxLatitude < regionAMinY || minLatitude > regionAMaxY;
        boolean outsideB = minLongitude > regionBMaxX || maxLongitude < regionBMinX || maxLatitude < regionBMinY || minLatitude > regionBMaxY;
        return !(outsideA && outsideB);
    }

    /**
     * Draws the source at the top-left through the alpha paint; parts of the 256 square it does
     * not cover stay transparent, and anything larger is cropped.
     */
    private Bitmap normalizeTile(Bitmap tileImage) {
        Bitmap output = Bitmap.createBitmap(256, 256, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(tileImage, 0.0f, 0.0f, this.paint);
        return output;
    }

    /**
     * Fields go in the order host, the AppSettings layer, this.frame, zoom, x, y. Returns null
     * after logging if the URL cannot be built.
     */
    private URL getTileUrl(int x, int y, int zoom) {
        URL url = null;
        try {
            url = new URL(String.format(tileUrlFormat, AppConfig.serverHost, AppSettings.layer, this.frame, zoom, x, y));
        } catch (Exception e2) {
            AppLog.trackEvent(e2.toString());
        }
        return url;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Tiles are fetched only when isTileAllowed returns true; every other tile comes back
        // empty.
        if (!isTileAllowed(x, y, zoom)) {
            return emptyTile;
        }
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            return emptyTile;
        }
        Tile result = emptyTile;
        ByteArrayOutputStream outStream = null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            // A content length of 120 bytes or less, including -1 when the server sends no length,
            // is treated as no image and returns emptyTile.
            if (con.getContentLength() <= 120) {
                return result;
            }

            BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            Bitmap tileImage = BitmapFactory.decodeStream(in);
            Bitmap normalized = normalizeTile(tileImage);
            outStream = new ByteArrayOutputStream();
            normalized.compress(CompressFormat.PNG, 100, outStream);
            byte[] data = outStream.toByteArray();
            result = new Tile(256, 256, data);
        } catch (Exception e) {
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e2) { }
            }
            if (con != null) con.disconnect();
        }

        return result;
    }

    /**
     * Maps a percentage to a Paint alpha: 100 gives 255, 50 gives round(127.5) = 128, and 0 gives
     * 0.
     */
    public void setOpacity(int value) {
        this.paint.setAlpha((int) Math.round(value * 2.55d));
    }
}
