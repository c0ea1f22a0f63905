/*
 * Supplies map tile URLs for one weather layer at one frame, built from AppConfig.serverHost,
 * AppSettings.layer and the frame given at construction. Before building a URL, getTileUrl asks
 * isTileAllowed whether the tile overlaps either of two fixed rectangles. Tiles outside both, and
 * URLs that fail to parse, get null. The water surface temperature layer skips the region test.
 */
package com.draveno.weathernotify;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class WeatherTileProvider extends UrlTileProvider
{
    private String frame;
    // Region bounds in normalized [-1, 1] map coordinates.
    static double regionOneMinX = -0.7090020862437524;
    static double regionOneMaxX = -0.36954409931565574;
    static double regionOneMaxY = 0.3252398623305723;
    static double regionOneMinY = 0.12326178520962115;

    static double regionTwoMinX = -0.9011648759642635;
    static double regionTwoMaxX = -0.8488978194078203;
    static double regionTwoMaxY = 0.13981233394706666;
    static double regionTwoMinY = 0.08683888627527452;


    public WeatherTileProvider(int width, int height, String frame)
    {
        super(width, height);
        this.frame = frame;
    }

    static boolean isTileAllowed(int x, int y, int zoom) {
        // The water surface temperature layer is not limited to the regions.
        if(AppSettings.layer.equals(WeatherTileProvider.waterSurfaceTempLayer))
            return true;

        // Maps tile indices to [-1, 1] coordinates with y flipped so up is positive: at zoom 2,
        // x=1 gives minX -0.5 and maxX 0, and y=0 gives maxY 1 and minY 0.5.
        double tileMinX = 2.0 * x / (1 << zoom) - 1;
        double tileMaxY = -1 * (2.0 * y / (1 << zoom) - 1);
        double tileMaxX = 2.0 * (x + 1) / (1 << zoom) - 1;
        double tileMinY = -1 * (2.0 * (y + 1) / (1 << zoom) - 1);

        boolean isBelow = tileMaxY < regionOneMinY;
        boolean isAbove = tileMinY > regionOneMaxY;
        boolean isRightOf = tileMinX > regionOneMaxX;
        boolean isLeftOf = tileMaxX < regionOneMinX;
        boolean outOfRegion1 = isBelow || isAbove || isRightOf || isLeftOf;

        isBelow = tileMaxY < regionTwoMinY;
        isAbove = tileMinY > regionTwoMaxY;
        isRightOf = tileMinX > regionTwoMaxX;
        isLeftOf = tileMaxX < regionTwoMinX;
        boolean outOfRegion2 = isBelow || isAbove || isRightOf || isLeftOf;

        // A tile is allowed when it overlaps or touches at least one region; only a tile lying
        // outside both is rejected.
        return !(outOfRegion1 && outOfRegion2);
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        if (!WeatherTileProvider.isTileAllowed(x, y, zoom))
            return null;

        // Fills host, layer, frame, zoom, x and y in the order of urlFormat's six placeholders.
        String urlRequest = String.format(
                WeatherTileProvider.urlFormat,
                AppConfig.serverHost,
                AppSettings.layer,
                this.frame,
                zoom,
                x,
                y);

        URL url;
        try
        {
            url = new URL(urlRequest);
        }
        catch (MalformedURLException msfex)
        {
            // A malformed URL yields null, the same result as a tile outside the regions.
            return null;
        }
        return url;
    }

    static String waterSurfaceTempLayer = "watersurfacetemp";
    static String urlFormat = "https://tiles.%s/api/layers/%s/%s/%d/%d/%d";
}
