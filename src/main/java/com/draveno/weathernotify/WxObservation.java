package com.draveno.weathernotify;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WxObservation
{
    public String stationName = null;
    public double longitude = 0;
    public double latitude = 0;
    /**
     * NaN marks a value that was not reported; readers test for it with Double.isNaN.
     */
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
     * Hours 6 through 18 count as day, so the default of 12 is daytime and 19 is the first night
     * hour.
     */
    public int hourOfDay = 12;
    private String summaryCache = null;

    /**
     * Patterns are tried in order and the first match wins. So "Freezing Rain" gets the ice icon
     * and "Snow Showers" the snow icon. "Partly Cloudy" has to be tested before the plain cloud
     * pattern.
     */
    private int mapSummaryToIcon(String summary)
    {
        int resourceId = R.drawable.wx_none;

        if (summary != null && !summary.isEmpty())
        {
            boolean night = !(hourOfDay <= 18 && hourOfDay >= 6);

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
        // A null or empty summary, or one matching no pattern, keeps wx_none.
        return resourceId;
    }

    /**
     * Heat index wins over wind chill. With neither, the plain temperature is returned, and that
     * may itself be NaN.
     */
    public double getFeelsLikeCelsius()
    {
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
        return mapSummaryToIcon(getSummary());
    }

    /**
     * Built once and cached, so later changes to conditions, skyLayers or hourOfDay are not
     * reflected. With no conditions and no sky layers the summary is "Clear" at night and "Sunny"
     * by day.
     */
    public String getSummary()
    {
        if (summaryCache == null)
        {
            boolean night = !(hourOfDay <= 18 && hourOfDay >= 6);

            if (this.conditions.size() > 0)
            {
                StringBuilder sb = new StringBuilder();
                int idx = 0;

                // Conditions are joined with ", ". Within one condition the parts go qualifier,
                // precipitation, descriptor, then intensity, obscuration and other. "SH" puts the
                // descriptor before the precipitation, and "TS" joins the rest with " and ". For
                // example, precipCode "RA" with intensityCode "-" and the rest "" gives "Rain
                // Light".
                for (WxCondition cnd : this.conditions)
                {
                    if (idx > 0)
                        sb.append(", ");
                    // Where this condition's text begins: a part is spaced only from one before it.
                    int start = sb.length();

                    String A;
                    String B;
                    String C;

                    if (cnd.precipCode.equals("SH"))
                    {
                        A = cnd.getQualifierText();
                        if (A != null && !A.isEmpty())
                            sb.append(A);

                        B = cnd.getDescriptorText();
                        if (B != null && !B.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(B);
                        }

                        C = cnd.getPrecipText();
                        if (C != null && !C.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(C);
                        }
                    }
                    else if (cnd.precipCode.equals("TS"))
                    {
                        A = cnd.getPrecipText();
                        if (A != null && !A.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(A);
                        }

                        B = cnd.getQualifierText();
                        if (B == null || B.isEmpty())
                        {
                            C = cnd.getDescriptorText();
                            if (C != null && !C.isEmpty())
                            {
                                sb.append(" and ");
                                sb.append(C);
                            }
                        }
                        else
                        {
                            sb.append(" and ");
                            sb.append(B);

                            C = cnd.getDescriptorText();
                            if (C != null && !C.isEmpty())
                            {
                                sb.append(' ');
                                sb.append(C);
                            }
                        }
                    }
                    else
                    {
                        A = cnd.getQualifierText();
                        if (A != null && !A.isEmpty())
                            sb.append(A);

                        B = cnd.getPrecipText();
                        if (B != null && !B.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(B);
                        }

                        C = cnd.getDescriptorText();
                        if (C != null && !C.isEmpty())
                        {
                            if (sb.length() > start) sb.append(' ');
                            sb.append(C);
                        }
                    }

                    String D = cnd.getIntensityText();
                    if (D != null && !D.isEmpty())
                    {
                        if (sb.length() > start) sb.append(' ');
                        sb.append(D);
                    }

                    String E = cnd.getObscurationText();
                    if (E != null && !E.isEmpty())
                    {
                        if (sb.length() > start) sb.append(' ');
                        sb.append(E);
                    }

                    String F = cnd.getOtherText();
                    if (F != null && !F.isEmpty())
                    {
                        if (sb.length() > start) sb.append(' ');
                        sb.append(F);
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
                    // Every layer gets the night flag before any description is read.
                    layer.night = night;
                    // The last layer with a non-negative count wins. If no layer qualifies, the
                    // first layer is used.
                    if (layer.count >= 0)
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
