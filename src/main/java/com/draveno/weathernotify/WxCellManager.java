/*
 * Keeps the weather cells around the user's position in shared static state and refreshes them
 * through WeatherApi. refreshCells allows only one refresh at a time through the inFlight flag. It
 * skips the fetch when the last fetch was recent and nearby, or when the position lies outside
 * both coverage boxes, and otherwise requests cells within the given radius. The result callback
 * stores the cells, picks closestCell and calls done. The early exits, the exception handler and
 * the result callback all clear inFlight.
 */
package com.draveno.weathernotify;

import android.location.Location;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public final class WxCellManager
{
    static AtomicInteger inFlight = new AtomicInteger(0);
    // Approximate bounding boxes of the continental US and Hawaii.
    static double region1MinLon = -127.62037552387542;
    static double region1MaxLat = 50.406626367301044;
    static double region1MaxLon = -66.51793787681802;
    static double region1MinLat = 21.652538062803444;
    static double region2MinLon = -162.20967767356743;
    static double region2MaxLat = 24.393984105084186;
    static double region2MaxLon = -152.80160749340763;
    static double region2MinLat = 15.440637316965443;

    public static Vector<WxCell> cells;
    public static WxCell closestCell;
    static Date lastFixTime;
    static Location lastLocation;

    public static boolean isInCoverageArea(double latitude, double longitude)
    {
        // Bounds are inclusive on every side of each box.
        return ((latitude <= region1MaxLat && latitude >= region1MinLat
                && longitude >= region1MinLon && longitude <= region1MaxLon) ||
                (latitude <= region2MaxLat && latitude >= region2MinLat &&
                        longitude >= region2MinLon && longitude <= region2MaxLon));
    }

    public static void showMainFragment()
    {
        AppContext.replaceFragment(new WxCellDetailFragment(), R.id.fragment_container);
    }

    public static void refreshCells(final double latitude, final double longitude, final double radiusKm, boolean forceRefresh, final DoneCallback done)
    {
        try
        {
            // A second call while a refresh is running returns at once, without calling done.
            if (!inFlight.compareAndSet(0, 1))
            {
                return;
            }

            // Runs when WeatherApi delivers its result; inFlight is cleared only after done has
            // run.
            final Callback<Vector<WxCell>> then = new Callback<Vector<WxCell>>() {
                @Override
                public void onResult(Vector<WxCell> result) {
                    cells = result;
                    closestCell = WxCellManager.getClosestCell();
                    if (done != null)
                    {
                        done.onDone();
                    }
                    inFlight.compareAndSet(1, 0);
                }
            };

            Location currentLocation = new Location("");
            currentLocation.setLatitude(latitude);
            currentLocation.setLongitude(longitude);

            if (lastFixTime != null && lastLocation != null) {
                final Date cacheThreshold = new Date();
                // With cacheAgeSeconds 60 the threshold is one minute ago; a fix taken 30 seconds
                // ago is after it, so a move under 3000 m keeps the cached cells.
                cacheThreshold.setTime(cacheThreshold.getTime() - (AppConfig.cacheAgeSeconds * 1000));
                final float distanceFromLast = lastLocation.distanceTo(currentLocation);

                // Fetched recently and haven't moved far since.
                if (!forceRefresh && cacheThreshold.before(lastFixTime) && distanceFromLast < AppConfig.maxDistanceMeters)
                {
                    if (done != null)
                        done.onDone();
                    inFlight.compareAndSet(1, 0);
                    return;
                }
            }

            // Recorded before the coverage check, so an out-of-area position also starts a new
            // cache window.
            lastFixTime = new Date();
            lastLocation = currentLocation;

            if (!WxCellManager.isInCoverageArea(latitude, longitude))
            {
                if (done != null)
                    done.onDone();
                inFlight.compareAndSet(1, 0);
                return;
            }

            WeatherApi<Vector<WxCell>> wx = new WeatherApi<>(then);
            wx.fetchWeatherCells(latitude, longitude, radiusKm);
        }
        catch (Exception ex)
        {
            // An exception here clears inFlight, but done is not called.
            inFlight.compareAndSet(1, 0);
            String msg = "WxCellManager getCells error: " + ex.getMessage();
            AppLog.logDebug(msg);
        }
    }

    /**
     * Returns the cell with the highest radius.score, keeping the earlier cell on ties, or null
     * when cells is null or empty.
     */
    private static WxCell getClosestCell()
    {
        WxCell closest = null;

        if (cells != null && cells.size() > 0)
        {
            closest = cells.get(0);

            for (int c = 1; c < cells.size(); c++)
            {
                WxCell cell = cells.get(c);
                if (cell.radius.score > closest.radius.score)
                    closest = cell;
            }
        }
        return closest;
    }
}
