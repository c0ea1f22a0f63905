/*
 * Builds the detail panel for WxCellManager.closestCell. It shows the distance and compass
 * direction from the current location, intensity labels with dBZ values, and the radius and
 * full-cell areas. Units are metric or imperial by AppSettings.useMetric, and the valid time uses
 * the device's zone and locale. Any failure shows a toast and still returns the view with whatever
 * was filled in.
 */
package com.draveno.weathernotify;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class WxCellDetailFragment extends Fragment {
    private FirebaseAnalytics analytics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated outside the try, so a view is returned even when reading the cell data fails.
        View infoView = inflater.inflate(R.layout.fragment_wx_cell_detail, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        try {
            if (AppConfig.analyticsEnabled) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxCellDetailFragment");

                this.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            }

            DecimalFormat df = new DecimalFormat("0.00");

            // Needs closestCell and MapController.currentLocation to be set; a null in either
            // throws into the catch below.
            LatLng cellLatLng = new LatLng(WxCellManager.closestCell.radius.latitude, WxCellManager.closestCell.radius.longitude);
            LatLng myLatLng = new LatLng(MapController.currentLocation.getLatitude(), MapController.currentLocation.getLongitude());

            double bearing = WeatherUtils.bearingBetween(myLatLng, cellLatLng);

            double distance = WeatherUtils.haversineDistance(myLatLng, cellLatLng);
            String distSymbol;
            String units;
            int radiusArea;
            int fullCellArea;

            // The haversine distance is divided by 1000 for kilometres or 1609.34 for miles;
            // 8046.7 shows as 8.05 km or 5.00 mi.
            if (AppSettings.useMetric) {
                distance = distance / 1000;
                distSymbol = "km";
                units = "sq. km";
                radiusArea = WxCellManager.closestCell.radius.area;
                fullCellArea = WxCellManager.closestCell.fullCell.area;
            } else {
                distance = distance / 1609.34;
                distSymbol = "mi";
                units = "sq. mi";

                // areas are kept in square kilometres
                double convArea = WxCellManager.closestCell.radius.area * 0.386102;
                // Imperial areas round up to whole square miles; 10 sq km × 0.386102 = 3.86, shown
                // as 4 sq. mi. Metric areas are shown as stored.
                radiusArea = (int)Math.ceil(convArea);

                convArea = WxCellManager.closestCell.fullCell.area * 0.386102;
                fullCellArea = (int)Math.ceil(convArea);
            }

            ((TextView) infoView.findViewById(R.id.obs_radius_avg_intensity)).setText(String.format("%s (%s dBZ)", WeatherUtils.intensityLabel(WxCellManager.closestCell.radius.avgDbz), WxCellManager.closestCell.radius.avgDbz));
            ((TextView) infoView.findViewById(R.id.obs_radius_max_intensity)).setText(String.format("%s (%s dBZ)", WeatherUtils.intensityLabel(WxCellManager.closestCell.radius.maxDbz), WxCellManager.closestCell.radius.maxDbz));
            ((TextView) infoView.findViewById(R.id.obs_cell_distance)).setText(String.format("%s %s to the %s", df.format(distance), distSymbol, WeatherUtils.compassPoint(bearing)));
            ((TextView) infoView.findViewById(R.id.obs_cell_area)).setText(String.format("%s %s", radiusArea, units));

            ((TextView) infoView.findViewById(R.id.obs_full_cell_avg_intensity)).setText(String.format("%s (%s dBZ)", WeatherUtils.intensityLabel(WxCellManager.closestCell.fullCell.avgDbz), WxCellManager.closestCell.fullCell.avgDbz));
            ((TextView) infoView.findViewById(R.id.obs_full_cell_area)).setText(String.format("%s %s", fullCellArea, units));

            // The zzz pattern adds the zone's short name after the time.
            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a zzz", Locale.getDefault());
            sdf.setTimeZone(tz);

            ((TextView) infoView.findViewById(R.id.lbl_cell_valid)).setText(String.format("Valid: %s", sdf.format(WxCellManager.closestCell.time)));
        } catch (Exception ex) {
            Toast.makeText(AppContext.currentActivity, "Error while loading cell details.", Toast.LENGTH_SHORT).show();
            // Only the debug log gets the stack trace; the toast gives no detail.
            AppLog.logDebug("WxCellDetailFragment: " + WeatherUtils.stackTraceToString(ex));
        }

        return infoView;
    }
}
