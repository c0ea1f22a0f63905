/*
 * Holds one weather observation and turns it into display text and an icon, with numeric readings
 * defaulting to NaN to mean missing. getSummary builds the text once and caches it: from the coded
 * weather conditions when there are any, else from the sky layers, else "Clear" or "Sunny" by
 * hourOfDay. getIconResource matches that text against ordered keyword patterns to pick a
 * drawable. The feels-like getters prefer heat index, then wind chill, then air temperature.
 */
package com.draveno.weathernotify;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WxObservation
{
    public String stationName = null;
    public double longitude = 0;
    public double latitude = 0;
    public double temperatureCelsius = Double.NaN;
    public double temperatureFahrenheit = Double.NaN;
    public double dewPointCelsius = Double.NaN;
    public double dewPointFahrenheit = Double.NaN;
    public double relativeHumidity = Double.NaN;
    public double windChillFahrenheit = Double.NaN;
    public double windChillCelsius = Double.NaN;
    public double heatIndexFahrenheit = Double.NaN;
    public double heatIndexCelsius = Double.NaN;
    public double visibilityMiles = Double.NaN;
    public double windDirection = Double.NaN;
    public double windSpeedMph = Double.NaN;
    public double windGustMph = Double.NaN;
    public Date observedAt;
    public List<WxCondition> conditions = new ArrayList<>();
    public List<SkyCondition> skyLayers = new ArrayList<>();

    /**
     * Defaults to noon, so an observation with no hour set counts as daytime.
     */
    public int hourOfDay = 12;
    /**
     * Filled on the first getSummary call and never reset, so later changes to conditions,
     * skyLayers or hourOfDay change neither the summary nor the icon.
     */
    private String summaryCache = null;

    private int mapSummaryToIcon(String summary)
    {
        int resourceId = R.drawable.wx_none;

        if (summary != null && !summary.isEmpty())
        {
            // Hours 6 through 18 inclusive count as day; 19 through 5 count as night.
            boolean night = !(hourOfDay <= 18 && hourOfDay >= 6);

            // Patterns are tried in order and the first match wins: "Thunderstorm Rain" gets the
            // storm icon, "Partly cloudy" is caught before the general cloud test, and "Freezing
            // rain" matches ice before rain. Text matching none keeps wx_none.
            if (summary.matches("(?i).*thunderstorm.*|.*funnel.*"))
                resourceId = R.drawable.wx_storm;

            else if (summary.matches("(?i)(.*few clouds.*|.*partly cloudy.*)"))
                resourceId = night ? R.drawable.wx_pcloudy_night : R.drawable.wx_pcloudy;

            else if (summary.matches("(?i).*wintry mix.*"))
                resourceId = R.drawable.wx_mix;

            else if (summary.matches("(?i)(.*snow.*|.*flurries.*|.*obscured.*|.*squall.*)"))
                resourceId = R.drawable.wx_snow;

            else if (summary.matches("(?i)(.*ice.*|.*freezing rain.*|.*freezing drizzle.*|.*hail.*)"))
                resourceId = R.drawable.wx_ice;

            else if (summary.matches("(?i)(.*rain.*|.*drizzle.*|.*shower.*)"))
                resourceId = R.drawable.wx_rain;

            else if (summary.matches("(?i)(.*cloud.*|.*overcast.*|.*fog.*|.*haze.*|.*mist.*|.*spray.*|.*smoke.*|.*dust.*|.*sand.*|.*volcanic.*)"))
                resourceId = R.drawable.wx_cloudy;

            else if (summary.matches("(?i)(.*clear.*|.*sunny.*)"))
                resourceId = night ? R.drawable.wx_clear : R.drawable.wx_sun;
        }
        return resourceId;
    }

    public double getFeelsLikeCelsius()
    {
        // A heat index wins over wind chill if both are set; with neither, the air temperature is
        // returned even when it is NaN.
        if (!Double.isNaN(heatIndexCelsius))
            return heatIndexCelsius;
        if (!Double.isNaN(windChillCelsius))
            return windChillCelsius;

        return temperatureCelsius;
    }

    public double getFeelsLikeFahrenheit()
    {
        if (!Double.isNaN(heatIndexFahrenheit))
            return heatIndexFahrenheit;
        if (!Double.isNaN(windChillFahrenheit))
            return windChillFahrenheit;

        return temperatureFahrenheit;
    }

    public int getIconResource()
    {
        // Built from getSummary, so the icon follows the cached summary text, including its day or
        // night wording.
        return mapSummaryToIcon(getSummary());
    }

    public String getSummary()
    {
        if (summaryCache == null)
        {
            // Only the sky-layer and fallback branches use this flag.
            boolean night = !(hourOfDay <= 18 && hourOfDay >= 6);

            if (this.conditions.size() > 0)
            {
                StringBuilder sb = new StringBuilder();
                int idx = 0;

                // Each condition becomes one comma-separated part whose word order depends on its
                // precipitation code.
                for (WxCondition cnd : this.conditions)
                {
                    if (idx > 0)
                        sb.append(", ");
                    // Where this condition's text begins: a part is spaced only from one before it.
                    int start = sb.length();

                    String first;
                    String second;
                    String third;

                    // Showers read qualifier, descriptor, precipitation: qualifier VC, descriptor
                    // RA and precipitation SH give "in the vicinity Rain Showers".
                    if (cnd.precipCode.equals("SH"))
                    {
                        first = cnd.getQualifierText();
                        if (first != null && !first.isEmpty())
                            sb.append(first);

                        second = cnd.getDescriptorText();
                        if (second != null && !second.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(second);
                        }

                        third = cnd.getPrecipText();
                        if (third != null && !third.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(third);
                        }
                    }
                    else if (cnd.precipCode.equals("TS"))
                    {
                        // Thunderstorms put the precipitation text first, then " and " with the
                        // qualifier and descriptor: precipitation TS and descriptor RA, with the
                        // qualifier decoding to nothing, give "Thunderstorm and Rain".
                        first = cnd.getPrecipText();
                        if (first != null && !first.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(first);
                        }

                        second = cnd.getQualifierText();
                        if (second == null || second.isEmpty())
                        {
                            third = cnd.getDescriptorText();
                            if (third != null && !third.isEmpty())
                            {
                                sb.append(" and ");
                                sb.append(third);
                            }
                        }
                        else
                        {
                            sb.append(" and ");
                            sb.append(second);

                            third = cnd.getDescriptorText();
                            if (third != null && !third.isEmpty())
                            {
                                sb.append(' ');
                                sb.append(third);
                            }
                        }
                    }
                    else
                    {
                        // Other codes read qualifier, precipitation, descriptor: qualifier VC and
                        // precipitation RA, with the descriptor decoding to nothing, give "in the
                        // vicinity Rain".
                        first = cnd.getQualifierText();
                        if (first != null && !first.isEmpty())
                            sb.append(first);

                        second = cnd.getPrecipText();
                        if (second != null && !second.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(second);
                        }

                        third = cnd.getDescriptorText();
                        if (third != null && !third.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(third);
                        }
                    }

                    // Intensity, obscuration and other text always follow the main words, so
                    // intensity "-" with precipitation RA reads "Rain Light".
                    String intensity = cnd.getIntensityText();
                    if (intensity != null && !intensity.isEmpty())
                    {
                        if (sb.length() > start) sb.append(' ');
                        sb.append(intensity);
                    }

                    String obscuration = cnd.getObscurationText();
                    if (obscuration != null && !obscuration.isEmpty())
                    {
                        if (sb.length() > start) sb.append(' ');
                        sb.append(obscuration);
                    }

                    String other = cnd.getOtherText();
                    if (other != null && !other.isEmpty())
                    {
                        if (sb.length() > start) sb.append(' ');
                        sb.append(other);
                    }
                    idx++;
                }
                summaryCache = sb.toString();
            }
            else if (this.skyLayers.size() > 0)
            {
                SkyCondition cloudiest = null;

                for (SkyCondition layer : this.skyLayers)
                {
                    // Set on every layer, so the chosen layer's description reflects day or night.
                    layer.night = night;
                    // The last layer with a non-negative coverage wins. If no layer qualifies, the
                    // first layer is used.
                    if (layer.coverage >= 0)
                        cloudiest = layer;
                }

                if (cloudiest == null)
                    summaryCache = this.skyLayers.get(0).getDescription();
                else
                    summaryCache = cloudiest.getDescription();
            }
            else
                summaryCache = night ? "Clear" : "Sunny";
        }
        return summaryCache;
    }
}
