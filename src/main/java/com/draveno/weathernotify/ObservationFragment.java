/*
 * Shows the latest weather observation on a detail screen. onCreateView inflates the layout, logs
 * a screen-view analytics event when enabled, and reads WeatherObsManager.latestObs. It converts
 * values to metric when AppSettings.useMetric is set and fills each text view, showing "-" for
 * missing (NaN) readings. It ends with the observation time and the station's distance from
 * MapController.currentLocation. onPause and onResume recolor the activity's ctrl_obs view, so
 * they rely on onCreateView having stored it.
 */
package com.draveno.weathernotify;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ObservationFragment extends Fragment
{
    private FirebaseAnalytics analytics;
    private View controlView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String unitVisibility = "mi";
        String unitTemperature = "°F";
        String unitSpeed = "MPH";

        final View rootView = inflater.inflate(R.layout.fragment_wxobs_detail, container, false);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        try
        {
            if(AppConfig.analyticsEnabled)
            {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxObsDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }

            // Found among the activity's views rather than in rootView, and kept so onPause and
            // onResume can recolor it.
            controlView = AppContext.activity.findViewById(R.id.ctrl_obs);

            // Any exception in the rest of this block is caught below, which shows a toast and
            // logs the stack trace; the partly filled rootView is still returned.
            WxObservation obs = WeatherObsManager.latestObs;

            // Set icon and weather text.
            ImageView weatherIcon = rootView.findViewById(R.id.obs_icon);
            weatherIcon.setBackgroundResource(obs.getIconResource());

            TextView weatherText = rootView.findViewById(R.id.obs_weather_text);
            weatherText.setText(obs.getSummary());

            double temperature = obs.temperatureFahrenheit;
            double feelsLike = obs.getFeelsLikeFahrenheit();
            double visibility = obs.visibilityMiles;
            double speed = obs.windSpeedMph;
            double gust = obs.windGustMph;
            double dewPoint = obs.dewPointFahrenheit;

            // Celsius values come straight from the observation, while miles and mph are scaled by
            // 1.60934, e.g. 10 mph becomes 16.0934 km/h and is shown as 16. Missing (NaN) values
            // are left as they are.
            if (AppSettings.useMetric)
            {
                temperature = obs.temperatureCelsius;
                dewPoint = obs.dewPointCelsius;
                feelsLike = obs.getFeelsLikeCelsius();
                if (!Double.isNaN(visibility))
                    visibility *= 1.60934;
                if (!Double.isNaN(speed))
                    speed *= 1.60934;
                if (!Double.isNaN(gust))
                    gust *= 1.60934;
                unitVisibility = "km";
                unitSpeed = "km/h";
                unitTemperature = "°C";
            }

            TextView temperatureControl = rootView.findViewById(R.id.obs_temperature);
            if (!Double.isNaN(temperature)) {
                // The int cast truncates toward zero rather than rounding: 72.9 shows as 72°F and
                // -3.7 as -3°C.
                temperatureControl.setText(String.valueOf((int) temperature) + unitTemperature);
            }
            else
                temperatureControl.setText("-");

            TextView feelsLikeControl = rootView.findViewById(R.id.obs_feels_like);
            if (!Double.isNaN(feelsLike))
                feelsLikeControl.setText(String.valueOf((int) feelsLike) + unitTemperature);
            else
                feelsLikeControl.setText("-");

            TextView dewPointControl = rootView.findViewById(R.id.obs_dew_point);
            if (!Double.isNaN(dewPoint))
                dewPointControl.setText(String.valueOf((int) dewPoint) + unitTemperature);
            else
                dewPointControl.setText("-");

            TextView humidityControl = rootView.findViewById(R.id.obs_humidity);
            if (!Double.isNaN(obs.relativeHumidity))
                humidityControl.setText(String.valueOf((int) obs.relativeHumidity) + "%");
            else
                humidityControl.setText("-");

            TextView visibilityControl = rootView.findViewById(R.id.obs_visibility);
            // A visibility of zero or less is shown as "-", the same as a missing one.
            if (!Double.isNaN(visibility) && visibility > 0)
                visibilityControl.setText(String.valueOf((int) visibility) + " " + unitVisibility);
            else
                visibilityControl.setText("-");


            TextView windControl = rootView.findViewById(R.id.obs_wind);
            StringBuilder sbWind = new StringBuilder();
            // NaN speed gives "-", zero or less gives "Calm", otherwise compass point, degrees,
            // speed and unit, e.g. "W (270°) 12 MPH". The degrees are added only when
            // windDirection is zero or more, so a NaN direction leaves them out.
            if (!Double.isNaN(speed))
            {
                if (speed > 0)
                {
                    sbWind.append(WeatherUtils.compassPoint(obs.windDirection));
                    if (obs.windDirection >= 0) {
                        sbWind.append(" (");
                        sbWind.append((int) obs.windDirection);
                        sbWind.append("°)");
                    }
                    sbWind.append(" ");
                    sbWind.append((int) speed);
                    sbWind.append(" ");
                    sbWind.append(unitSpeed);
                }
                else
                    sbWind.append("Calm");
            }
            else
                sbWind.append("-");
            windControl.setText(sbWind.toString());

            // The gust label and value are only made visible here; with no positive gust they keep
            // whatever visibility the layout gives them.
            if (!Double.isNaN(gust) && gust > 0)
            {
                rootView.findViewById(R.id.lbl_obs_wind_gust).setVisibility(View.VISIBLE);
                TextView windGustControl = rootView.findViewById(R.id.obs_wind_gust);
                windGustControl.setText(String.valueOf((int) gust + " " + unitSpeed));
                windGustControl.setVisibility(View.VISIBLE);
            }

            Location stationLocation = new Location("obsstn");
            stationLocation.setLatitude(obs.latitude);
            stationLocation.setLongitude(obs.longitude);

            TimeZone tz = TimeZone.getDefault();

            // Formats the observation time in the device's default time zone and locale, ending
            // with the zone abbreviation.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
            sdf.setTimeZone(tz);
            String dateString = sdf.format(obs.observedAt);
            // distanceTo returns meters; dividing by 1000 or 1609.34 gives km or miles, so 8046.7
            // m prints as "5.0 mi". The unit text reuses unitVisibility, which holds the same km
            // or mi choice.
            float meters = stationLocation.distanceTo(MapController.currentLocation);
            float distance = meters / (AppSettings.useMetric ? 1000f : 1609.340f);
            DecimalFormat dc = new DecimalFormat("0.0");
            String reportedBy = String.format(
                    "Updated %s by %s\nreporting station (%s %s away)",
                    dateString,
                    obs.stationName,
                    dc.format(distance),
                    unitVisibility
            );
            TextView lblReportedBy = rootView.findViewById(R.id.lbl_reportedBy);
            lblReportedBy.setText(reportedBy);
        }
        catch(Exception ex)
        {
            Toast.makeText(AppContext.activity,"Error while loading weather details.", Toast.LENGTH_SHORT).show();
            String msg = "obs Fragment: " + WeatherUtils.stackTraceToString(ex);
            AppLog.logDebug(msg);
        }
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with onResume: the control is green while this fragment is resumed and blue once
        // it pauses.
        controlView.setBackgroundResource(R.drawable.container_blue_trans);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        controlView.setBackgroundResource(R.drawable.container_green);
    }
}
