/*
 * Shows the map options screen: it presets its widgets from the static AppSettings fields and
 * writes each user choice back to them. In onCreate, each stored value is mapped to the radio
 * button or layer tile that shows it, and that control is checked or highlighted. Each click
 * handler then stores the new value and applies it at once, either through the static
 * MapController or on views of AppContext.mainActivity. The layer tiles use a pair of id-to-name
 * mappings and act as a single-choice group that can also be cleared. onPause persists everything,
 * and it re-registers with SubscriptionManager only after a radius change while pushes are
 * enabled.
 */
package com.draveno.weathernotify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The public methods that take a View are click handlers, and each one decides the new value from
 * the clicked view's id.
 */
public class MapOptionsActivity extends Activity
{
    /**
     * Set by onMaxRangeClick and cleared in onPause, so one re-registration covers however many
     * radius taps happened while the screen was open.
     */
    private boolean radiusChanged = false;

    /**
     * Used only for the single screen-view event logged in onCreate.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_map_options);

        String sScreenName = "MapOptionsActivity";
        // The event is sent only when AppConfig.analyticsEnabled is set; the category "screen" and
        // the screen name identify this view.
        if(AppConfig.analyticsEnabled)
        {
            Bundle pars = new Bundle();
            pars.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            pars.putString(FirebaseAnalytics.Param.ITEM_NAME, sScreenName);
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, pars);
        }

        // Check the current layer button
        if(AppSettings.layer != null && !AppSettings.layer.isEmpty())
        {
            // layerIdForName falls back to the wxradar tile for unknown names, so some tile is
            // always found; the tile's first child must be its ImageButton.
            RelativeLayout layer = (RelativeLayout)findViewById(layerIdForName(AppSettings.layer));
            ImageButton img_btn = (ImageButton)layer.getChildAt(0);
            layer.setBackgroundResource(R.drawable.container_green);
            img_btn.setSelected(true);
        }

        checkRadiusButton();

        // Unknown map types resolve to the normal button, so findViewById always gets an existing
        // radio button here.
        int typeId = mapTypeButtonId(AppSettings.mapType);
        RadioButton selectedType = (RadioButton) findViewById(typeId);
        selectedType.setChecked(true);

        // Each on/off pair follows the same pattern: pick the id of the button that matches the
        // stored boolean and check it.
        int ctrlId = AppSettings.showLegends ? R.id.show_legends_on : R.id.show_legends_off;
        RadioButton button = findViewById(ctrlId);
        button.setChecked(true);

        ctrlId = AppSettings.showZoomControls ? R.id.zoom_ctrl_on : R.id.zoom_ctrl_off;
        button = findViewById(ctrlId);
        button.setChecked(true);

        ctrlId = AppSettings.autoTiltMap ? R.id.auto_tilt_on : R.id.auto_tilt_off;
        button = findViewById(ctrlId);
        button.setChecked(true);

        ctrlId = AppSettings.keepMapNorthUp ? R.id.north_up_on : R.id.north_up_off;
        button = findViewById(ctrlId);
        button.setChecked(true);

        ctrlId = AppSettings.showDash ? R.id.show_dash_on : R.id.show_dash_off;
        button = findViewById(ctrlId);
        button.setChecked(true);

        SeekBar opacitySeekBar = findViewById(R.id.seek_opacity);
        // Progress is the layer opacity as a percent.
        opacitySeekBar.setProgress(AppSettings.layerOpacity);

        final TextView opacityValue = (TextView)findViewById(R.id.opacity_value);
        opacityValue.setText(String.valueOf(AppSettings.layerOpacity) + "%");

        // The label follows the thumb live while dragging, but AppSettings is written only when
        // the drag ends.
        opacitySeekBar.setOnSeekBarChangeListener(new
            SeekBar.OnSeekBarChangeListener()
            {
                // The progress change will tell us our opacity
                int progress = 0;
                // The floor is applied on release: dragging to 10 shows "10%", then on release the
                // value becomes 25, the bar snaps back, and the label updates to "25%" through
                // onProgressChanged.
                int minProgress = 25; // lowest opacity allowed

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progressValue, boolean fromUser)
                {
                    // Kept in a field so that onStopTrackingTouch sees the last value reached
                    // during the drag.
                    progress = progressValue;
                    opacityValue.setText(String.valueOf(progress) + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    int value = progress < minProgress ? minProgress : progress;
                    AppSettings.layerOpacity = value;
                    opacitySeekBar.setProgress(value);
                    // Refresh the current layer
                    if(AppSettings.layer != null && !AppSettings.layer.isEmpty())
                    {
                        // Redraws the active layer with the new opacity; when no layer is selected
                        // there is nothing to refresh.
                        MapController.refreshLayer();
                    }
                }
            });

        ctrlId = AppSettings.wxobsEnabled ? R.id.wx_conditions_on : R.id.wx_conditions_off;
        button = findViewById(ctrlId);
        button.setChecked(true);

        ctrlId = AppSettings.followMe ? R.id.follow_me_on : R.id.follow_me_off;
        button = findViewById(ctrlId);
        button.setChecked(true);

        ctrlId = AppSettings.showTimeStamps ? R.id.time_stamp_on : R.id.time_stamp_off;
        button = findViewById(ctrlId);
        button.setChecked(true);
    }

    /**
     * Checks the radius button whose exact metre value matches AppSettings.maxRange; these are the
     * same float literals onMaxRangeClick writes, e.g. 10 × 1609.34 m = 16093.4. Any other value
     * leaves every radius button unchecked.
     */
    private void checkRadiusButton()
    {
        int radiusID = -1;
        if(AppSettings.maxRange == 16093.4f) // 10 mi
            radiusID = R.id.radius_ten;
        else if(AppSettings.maxRange == 32186.9f) // 20 mi
            radiusID = R.id.radius_twenty;
        else if(AppSettings.maxRange == 48280.3f) // 30 mi
            radiusID = R.id.radius_thirty;
        else if(AppSettings.maxRange == 64373.8f) // 40 mi
            radiusID = R.id.radius_forty;
        else if(AppSettings.maxRange == 80467.2f) // 50 mi
            radiusID = R.id.radius_fifty;

        // -1 means no preset matched.
        if(radiusID > -1)
        {
            RadioButton r_btn = (RadioButton)findViewById(radiusID);
            r_btn.setChecked(true);
        }
    }

    /**
     * Inverse of layerIdForName; any id outside the five listed, including layer_wxradar itself,
     * yields "wxradar". Round trip: "windgust" maps to layer_wind_gust and back to "windgust",
     * while an unknown name maps to layer_wxradar and back to "wxradar".
     */
    private String layerNameForId(int layerId)
    {
        String layerName;
        switch(layerId)
        {
            case R.id.layer_accum_precip_24:
                layerName = "p24h";
                break;
            case R.id.layer_satellite:
                layerName = "goessat04i4";
                break;
            case R.id.layer_land_temps:
                layerName = "surfacetemp";
                break;
            case R.id.layer_wind_speed:
                layerName = "windspeed";
                break;
            case R.id.layer_wind_gust:
                layerName = "windgust";
                break;
            default:
                layerName = "wxradar";
                break;
        }
        return layerName;
    }

    /**
     * Callers check for null and empty first, because a switch on a null String throws
     * NullPointerException.
     */
    private int layerIdForName(String layer)
    {
        int layerId;
        switch(layer)
        {
            case "p24h":
                layerId = R.id.layer_accum_precip_24;
                break;
            case "goessat04i4":
                layerId = R.id.layer_satellite;
                break;
            case "surfacetemp":
                layerId = R.id.layer_land_temps;
                break;
            case "windspeed":
                layerId = R.id.layer_wind_speed;
                break;
            case "windgust":
                layerId = R.id.layer_wind_gust;
                break;
            default:
                layerId = R.id.layer_wxradar;
                break;
        }
        return layerId;
    }

    /**
     * Translates a GoogleMap map type constant to its radio button id; any other type, such as
     * MAP_TYPE_NONE, shows as normal.
     */
    private int mapTypeButtonId(int mapType)
    {
        switch(mapType)
        {
            case GoogleMap.MAP_TYPE_SATELLITE:
                return R.id.map_type_satellite;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return R.id.map_type_terrain;
            case GoogleMap.MAP_TYPE_HYBRID:
                return R.id.map_type_hybrid;
            case GoogleMap.MAP_TYPE_NORMAL:
            default:
                return R.id.map_type_normal;
        }
    }

    /**
     * requestCode is not checked, so a 99 from any launched screen closes this one; other result
     * codes leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 99 closes this screen as well
        if(resultCode == 99)
        {
            finish();
        }
    }

    /**
     * Toggles the tapped tile. The view must be a RelativeLayout whose first child is an
     * ImageButton, and the button's selected state is the source of truth. Turning a tile on makes
     * its layer active and shows it; turning it off clears every layer, radar and overlay from the
     * map.
     */
    public void mapLayerClicked(View view)
    {
        int id = view.getId();

        RelativeLayout layer = (RelativeLayout)view;
        ImageButton img_btn = (ImageButton)layer.getChildAt(0);

        // The flag is flipped first, so the branch below acts on the new state.
        img_btn.setSelected(!img_btn.isSelected());

        if(img_btn.isSelected())
        {
            view.setBackgroundResource(R.drawable.container_green);
            // Stores the name form, which is what onCreate later maps back to a tile.
            AppSettings.layer = layerNameForId(view.getId());

            MapController.addLayer(AppSettings.layer, true);

            // Make sure if no overlay was added yet that we add it
            if(MapController.layerOverlay == null) {
                // Loads the overlay if none exists yet, so the newly added layer has one to appear
                // on.
                MapController.loadLayers();
            }

            // Show the legend
            if(AppSettings.showLegends)
                MapController.showLayer(AppSettings.layer);

            // Show valid time stamp
            AppContext.mainActivity.findViewById(R.id.txt_valid_time).setVisibility(View.VISIBLE);
        }
        else
        {
            view.setBackgroundResource(R.drawable.container_blue_trans);
            // Empty string marks no layer; every check in this class treats null and empty alike.
            AppSettings.layer = "";
            MapController.hideLegends();
            MapController.clearLayer();
            MapController.clearRadar();
            MapController.clearOverlays();
        }

        // Unselect other layers
        GridLayout layers_grid = (GridLayout)findViewById(R.id.layers_grid);
        // Clears every other selected tile, so at most one tile stays selected after a tap.
        for (int i = 0; i < layers_grid.getChildCount(); i++)
        {
            View v = layers_grid.getChildAt(i);

            // The grid can hold children other than tiles, and those are skipped.
            if(RelativeLayout.class.isInstance(v))
            {
                RelativeLayout l = (RelativeLayout)v;
                ImageButton ib = (ImageButton) l.getChildAt(0);
                // Comparing ids keeps the tapped tile as it was just set.
                if (l.getId() != id && ib.isSelected())
                {
                    ib.setSelected(false);
                    l.setBackgroundResource(R.drawable.container_blue_trans);
                }
            }
        }
    }

    /**
     * Stores the choice and shows or hides the zoom controls on the main activity, which
     * AppContext.mainActivity must reference.
     */
    public void onShowZoomControlClick(View view)
    {
        //save new setting
        AppSettings.showZoomControls = view.getId() == R.id.zoom_ctrl_on;
        if(AppSettings.showZoomControls)
            AppContext.mainActivity.findViewById(R.id.zoom_controls).setVisibility(View.VISIBLE);
        else
            AppContext.mainActivity.findViewById(R.id.zoom_controls).setVisibility(View.GONE);
    }

    /**
     * Turning legends on also shows the legend for the current layer, if there is one; turning
     * them off only hides them.
     */
    public void onShowLegendsClick(View view)
    {
        //save new setting
        AppSettings.showLegends = view.getId() == R.id.show_legends_on;
        if(AppSettings.showLegends)
        {
            MapController.showLegends();
            MapController.showLayer(AppSettings.layer);
        }
        else
            MapController.hideLegends();
    }

    /**
     * Sets the travel view: with tilt on the camera uses 80° tilt at zoom 18, otherwise 0° at zoom
     * 14.
     */
    public void onAutoTiltMapClick(View view)
    {
        //save new setting
        AppSettings.autoTiltMap = view.getId() == R.id.auto_tilt_on;
        MapController.travelTilt = AppSettings.autoTiltMap ? 80 : 0;
        MapController.travelZoom = AppSettings.autoTiltMap ? 18 : 14;
    }

    /**
     * Only records the flag; nothing here changes the camera.
     */
    public void onNorthUpClick(View view)
    {
        //save new setting
        AppSettings.keepMapNorthUp = view.getId() == R.id.north_up_on;
    }

    /**
     * Stores the choice and shows or hides the dash at once.
     */
    public void onToggleDashClick(View view)
    {
        //save new setting
        AppSettings.showDash = view.getId() == R.id.show_dash_on;

        if(AppSettings.showDash)
            MapController.showDash();
        else
            MapController.hideDash();
    }

    /**
     * Request code 0; whatever the settings screen returns reaches onActivityResult.
     */
    public void onSettingsClick(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        double lat = MapController.cameraState.target.latitude;
        double lng = MapController.cameraState.target.longitude;
    }

    /**
     * Settings are saved on every pause, not only when something changed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Save the settings
        AppSettings.saveSettings();

        // Register again when pushes are enabled and the radius changed
        if(AppSettings.pushTypes != 0L && radiusChanged)
        {
            // The flag is cleared before registering, so a later pause without a new radius change
            // does not register again.
            radiusChanged = false;
            // Registers with the last saved coordinates, not the camera target.
            SubscriptionManager.register(AppSettings.lastLat, AppSettings.lastLng, true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Applies the chosen map type and redraws the range circle in a matching colour. A radio that
     * reports unchecked leaves mapType as it was, but the map type is still reapplied and the
     * circle still redrawn.
     */
    public void onMapTypeClick(View view)
    {
        boolean isChecked = ((RadioButton) view).isChecked();

        switch(view.getId())
        {
            case R.id.map_type_satellite:
                if (isChecked)
                    AppSettings.mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case R.id.map_type_terrain:
                if (isChecked)
                    AppSettings.mapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case R.id.map_type_hybrid:
                if (isChecked)
                    AppSettings.mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case R.id.map_type_normal:
            default:
                if (isChecked)
                    AppSettings.mapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }

        // Applies the stored type, which is the previous one if nothing was checked above.
        MapController.googleMap.setMapType(AppSettings.mapType);

        // Removes the old circle before adding a new one, so only one range circle stays on the
        // map.
        if(MapController.rangeCircle != null)
            MapController.rangeCircle.remove();

        CircleOptions rangeCircleOptions = new CircleOptions();
        rangeCircleOptions.center(MapController.cameraState.target);
        rangeCircleOptions.radius(AppSettings.maxRange);

        // Uses a 3 dp stroke converted to pixels, and the large zIndex draws the circle above
        // shapes with a lower zIndex.
        rangeCircleOptions.strokeWidth(AppContext.dpToPx(3));
        rangeCircleOptions.zIndex(9999.0f);

        // Set the color based on current map type
        rangeCircleOptions.strokeColor(
                (AppSettings.mapType == GoogleMap.MAP_TYPE_HYBRID ||
                 AppSettings.mapType == GoogleMap.MAP_TYPE_SATELLITE)
                    ? Color.WHITE : Color.BLACK );

        // Draw the range circle again
        MapController.rangeCircle = MapController.googleMap.addCircle(rangeCircleOptions);
    }

    /**
     * Sets maxRange in metres from the tapped radius button; radius_ten and any unlisted id both
     * give the 10 mile value. The circle is then redrawn and the camera refitted to the new range.
     */
    public void onMaxRangeClick(View view)
    {
        boolean isChecked = ((RadioButton) view).isChecked();

        switch(view.getId())
        {
            case R.id.radius_twenty:
                if (isChecked)
                    AppSettings.maxRange = 32186.9f; // =~ 20 Mi
                break;
            case R.id.radius_thirty:
                if (isChecked)
                    AppSettings.maxRange = 48280.3f; // =~ 30 Mi
                break;
            case R.id.radius_forty:
                if (isChecked)
                    AppSettings.maxRange = 64373.8f; // =~ 40 Mi
                break;
            case R.id.radius_fifty:
                if (isChecked)
                    AppSettings.maxRange = 80467.2f; // =~ 50 Mi
                break;
            case R.id.radius_ten:
            default:
                if (isChecked)
                    AppSettings.maxRange = 16093.4f; // =~ 10 Mi
                break;
        }

        // Lets onPause register the new radius
        radiusChanged = true;

        // Same remove-then-add step as in onMapTypeClick, so the circle is never drawn twice.
        if(MapController.rangeCircle != null)
            MapController.rangeCircle.remove();

        CircleOptions rangeCircleOptions = new CircleOptions();
        rangeCircleOptions.center(MapController.cameraState.target);
        rangeCircleOptions.radius(AppSettings.maxRange);

        rangeCircleOptions.strokeWidth(AppContext.dpToPx(3));
        rangeCircleOptions.zIndex(9999.0f);

        // Set the color based on current map type
        rangeCircleOptions.strokeColor( (AppSettings.mapType == GoogleMap.MAP_TYPE_HYBRID ||
                        AppSettings.mapType == GoogleMap.MAP_TYPE_SATELLITE ? Color.WHITE : Color.BLACK) );

        // Draw the range circle again
        MapController.rangeCircle = MapController.googleMap.addCircle(rangeCircleOptions);

        // Radius has changed so we need to update map camera
        MapController.updateCamera();
        // updateCamera runs first, then the camera zooms to MapController.zoomLevel.
        MapController.googleMap.moveCamera(CameraUpdateFactory.zoomTo(MapController.zoomLevel));

        // Moves to the current target again so the map recentres after the zoom.
        MapController.moveTo(MapController.cameraState.target.latitude, MapController.cameraState.target.longitude, true);
    }

    /**
     * Tapping the percent label resets opacity to 100. setProgress fires onProgressChanged, which
     * updates the label to "100%"; the drag-release floor is not involved.
     */
    public void onOpacityValueClick(View view)
    {
        // Reset opacity percent to 100%
        AppSettings.layerOpacity = 100;
        SeekBar opacitySeekBar = findViewById(R.id.seek_opacity);
        opacitySeekBar.setProgress(AppSettings.layerOpacity);

        // Refresh the current layer
        if(AppSettings.layer != null && !AppSettings.layer.isEmpty())
        {
            MapController.refreshLayer();
        }
    }

    /**
     * Only records the follow-me flag.
     */
    public void onFollowMeClick(View v)
    {
        AppSettings.followMe = v.getId() == R.id.follow_me_on;
    }

    public void onShowTimeStampClick(View v)
    {
        // Save new setting
        AppSettings.showTimeStamps = v.getId() == R.id.time_stamp_on;
        // GONE is the default, so only an explicit "on" tap shows the time stamp.
        int vis = View.GONE;
        if(AppSettings.showTimeStamps)
        {
            vis = View.VISIBLE;
        }

        AppContext.mainActivity.findViewById(R.id.txt_valid_time).setVisibility(vis);
    }

    /**
     * Turning weather on shows the observation control and starts observation and alert checks at
     * the camera target. Turning it off hides the observation and alert controls and drops the
     * cached observation and alerts.
     */
    public void onEnableWxClick(View v)
    {
        AppSettings.wxobsEnabled = v.getId() == R.id.wx_conditions_on;
        if(AppSettings.wxobsEnabled)
        {
            AppContext.mainActivity.findViewById(R.id.ctrl_obs).setVisibility(View.VISIBLE);
            LatLng location = MapController.cameraState.target;

            // Check for weather observations and alert since we are enabling it
            WeatherObsManager.checkObservation(location.latitude, location.longitude, true);
            WxAlertManager.checkForAlerts(location.latitude, location.longitude, true);
        }
        else
        {
            AppContext.mainActivity.findViewById(R.id.ctrl_obs).setVisibility(View.GONE);

            // Hide weather alert control
            AppContext.mainActivity.findViewById(R.id.ctrl_wx_alert).setVisibility(View.GONE);

            // Clear the observation and alerts since we are disabling weather
            WeatherObsManager.latestObs = null;
            // The alert lists may be null, so each one is cleared only when present.
            if(WxAlertManager.alerts != null) WxAlertManager.alerts.clear();
            if(AlertStore.alerts != null) AlertStore.alerts.clear();
        }
    }
}
