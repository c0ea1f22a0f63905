/*
 * Fills two lists for the map camera target: forecast lines parsed from a '^'- and ':'-delimited
 * string, and nearby weather cells from WxCellManager. onCreate finds both containers before
 * starting the loads, because each callback adds views to its container. Cell distance and bearing
 * are measured from MapController.currentLocation, while the queries use the camera target. A 99
 * result from a child screen finishes this activity.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;

/**
 * Forecast and nearby weather cells for MapController.cameraState.target. The two loads run independently, and
 * each callback hides its own progress bar before filling its container.
 */
public class WeatherDetailActivity extends Activity {
    private FirebaseAnalytics analytics;
    LinearLayout forecastContainer;
    LinearLayout wxCellContainer;
    /**
     * Counts the items made by createForecastItem, hazard items included. loadForecast checks it
     * after parsing to decide whether to add the "No weather is forecasted" item.
     */
    int forecastCount = 0;

    /**
     * Inflates with attachToRoot false, so the caller must add the returned view to
     * forecastContainer.
     */
    private View createForecastItem(String label) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoItem = inflater.inflate(R.layout.forecast_info_item, forecastContainer, false);
        ((TextView) infoItem.findViewById(R.id.item_message)).setText(label);
        forecastCount++;
        return infoItem;
    }

    private View createWxCellItem(String data) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoItem = inflater.inflate(R.layout.wxcell_info_item, wxCellContainer, false);
        ((TextView) infoItem.findViewById(R.id.item_message)).setText(data);
        return infoItem;
    }

    private void loadWxCells() {
        // maxRange is divided by 1000 as a double, so 25000 becomes 25.0. The false flag is passed
        // to refreshCells as it stands.
        WxCellManager.refreshCells(MapController.cameraState.target.latitude, MapController.cameraState.target.longitude, (double) AppSettings.maxRange / 1000, false, new DoneCallback() {
            @Override
            public void onDone() {
                findViewById(R.id.wx_cell_progress_bar).setVisibility(View.GONE);
                populateWxCells();
            }
        });
    }

    private void populateWxCells() {
        // Any exception stops the loop and is printed; items already added stay in the container.
        try {
            if(WxCellManager.cells.size() > 0) {
                // Numbers the cells from 1 in list order for the "Cell:" heading.
                int cellCount = 0;
                DecimalFormat df = new DecimalFormat("0.00");
                for (WxCell cell : WxCellManager.cells) {
                    cellCount++;
                    LatLng centerPoint = new LatLng(cell.radius.latitude, cell.radius.longitude);
                    LatLng userPoint = new LatLng(MapController.currentLocation.getLatitude(), MapController.currentLocation.getLongitude());
                    double bearing = WeatherUtils.bearingBetween(userPoint, centerPoint);
                    double distance = WeatherUtils.haversineDistance(userPoint, centerPoint);

                    String units = AppSettings.useMetric ? "km" : "mi";
                    String areaUnits = AppSettings.useMetric ? "sq. km" : "sq. mi";
                    if(!AppSettings.useMetric) {
                        // Converts meters with 1609.34 per mile or 1000 per km; for example,
                        // 16093.4 m becomes 10.00 mi or 16.09 km.
                        distance = distance / 1609.34; // meters to miles
                    } else {
                        distance = distance / 1000; // meters to km
                    }

                    // Metric areas are shown as stored under the "sq. km" label. Imperial areas
                    // are multiplied by 0.386102 and rounded up, so 10 becomes 3.86102, then 4 sq.
                    // mi.
                    int innerArea = AppSettings.useMetric ? cell.radius.area : (int) Math.ceil(cell.radius.area * 0.386102);
                    int wholeArea = AppSettings.useMetric ? cell.fullCell.area : (int) Math.ceil(cell.fullCell.area * 0.386102);

                    // The message has two parts: the part of the cell inside the detection area
                    // (average and maximum intensity, distance, compass direction, area) and the
                    // whole system's average intensity and area.
                    String message = String.format("%s%s", String.format("Cell: %d\nInside the Detection Area:\nAvg Intensity: %s (%d dBZ)\nMax Intensity: %s (%d dBZ)\nDistance: %s %s to the %s\nArea: %d %s",
                            cellCount, WeatherUtils.intensityLabel(cell.radius.avgDbz), cell.radius.avgDbz, WeatherUtils.intensityLabel(cell.radius.maxDbz), cell.radius.maxDbz,
                            df.format(distance), units, WeatherUtils.compassPoint(bearing), innerArea, areaUnits), String.format("\n\nEntire Weather System:\nAvg Intensity: %s (%d dBZ)\nArea: %d %s",
                            WeatherUtils.intensityLabel(cell.fullCell.avgDbz), cell.fullCell.avgDbz, wholeArea, areaUnits));

                    wxCellContainer.addView(createWxCellItem(message));
                }
            } else {
                wxCellContainer.addView(createWxCellItem("No weather detected nearby"));
            }
        }catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private void loadForecast() {
        WeatherApi api = new WeatherApi<>(new Callback<String>() {
            @Override
            public void onResult(String forecast) {
                findViewById(R.id.forecast_progress_bar).setVisibility(View.GONE);
                // A null or empty result shows the unavailable message. Otherwise each
                // '^'-separated condition goes to addForecastLine.
                if(forecast != null && !forecast.isEmpty()) {
                    for(String condition : forecast.split("\\^")) {
                        addForecastLine(condition);
                    }
                    // If every condition was skipped because its phenomenon description was empty,
                    // the count is still zero and the "No weather is forecasted" placeholder is
                    // shown.
                    if(forecastCount == 0) {
                        forecastContainer.addView(createForecastItem("No weather is forecasted"));
                    }
                } else {
                    forecastContainer.addView(createForecastItem("Forecast is currently unavailable for this location"));
                }
            }
        });
        api.fetchDrivingConditions(MapController.cameraState.target.latitude, MapController.cameraState.target.longitude);
    }

    private void addForecastLine(String line) {
        // Expects at least three ':'-separated fields: coverage in field 0, phenomenon in field 1
        // and intensity in field 2. Field 4, the hazards, is read only when there are exactly five
        // fields.
        String[] details = line.split(":");
        String type = WeatherUtils.describePhenomenon(details[1]);
        // A phenomenon with an empty description drops the whole line, including its hazards.
        if(type.isEmpty()) {
            return;
        }
        String prob = WeatherUtils.describeCoverage(details[0]);
        String intensity = WeatherUtils.describeIntensity(details[2]);
        if(details.length == 5) {
            String hazards = WeatherUtils.describeHazards(details[4]);
            if(!hazards.isEmpty()) {
                // The hazards item is added before the condition line it belongs to.
                forecastContainer.addView(createForecastItem(hazards));
            }
        }
        // Builds "intensity type (coverage)" and leaves out the empty parts. With intensity I,
        // type T and coverage P the line is "I T (P)"; with no intensity it is "T (P)".
        StringBuilder builder = new StringBuilder();
        if(!intensity.isEmpty()) {
            builder.append(intensity);
        }
        if(builder.length() > 0) {
            builder.append(" ");
        }
        builder.append(type);
        if(!prob.isEmpty()) {
            builder.append(" (");
            builder.append(prob);
            builder.append(")");
        }
        forecastContainer.addView(createForecastItem(builder.toString()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 99) {
            // 99 is the code SettingsActivity's return button sends, so returning from settings
            // also closes this screen.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_weather_detail);
        if(AppConfig.analyticsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WeatherDetailActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
        // The containers must be found before the loads start, because the load callbacks add
        // views to them.
        forecastContainer = findViewById(R.id.forecast_container);
        wxCellContainer = findViewById(R.id.wx_cell_container);
        loadForecast();
        loadWxCells();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
