/*
 * Static helpers for weather display. They turn a bearing into a compass label, convert between
 * degrees and radians, and compute the rhumb-line bearing and haversine distance between two
 * LatLng points. Lookup tables turn short forecast codes into English words, and a formatter turns
 * a stack trace into text. No method keeps state, and each lookup uses exact, case-sensitive
 * matching with an empty string for any code it does not list.
 */
package com.draveno.weathernotify;

import com.google.android.gms.maps.model.LatLng;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WeatherUtils {
    /**
     * Splits the circle into sixteen sectors 22.5 degrees wide centred on each point, with N
     * covering both bearings below 11.25 and those from 348.75 to 360 inclusive. Negative
     * bearings, values above 360 and NaN fail every test and return Var.
     */
    public static String compassPoint(double bearing) {
        return bearing < 11.25 && bearing >= 0.0 ? "N" : (bearing < 33.75 && bearing >= 11.25 ? "NNE" : (bearing < 56.25 && bearing >= 33.75 ? "NE" : (bearing < 78.75 && bearing >= 56.25 ? "ENE" : (bearing < 101.25 && bearing >= 78.25 ? "E" : (bearing < 123.75 && bearing >= 101.25 ? "ESE" : (bearing < 146.25 && bearing >= 123.75 ? "SE" : (bearing < 168.75 && bearing >= 146.25 ? "SSE" : (bearing < 191.25 && bearing >= 168.75 ? "S" : (bearing < 213.75 && bearing >= 191.25 ? "SSW" : (bearing < 236.25 && bearing >= 213.75 ? "SW" : (bearing < 258.75 && bearing >= 236.25 ? "WSW" : (bearing < 281.25 && bearing >= 258.75 ? "W" : (bearing < 303.75 && bearing >= 281.25 ? "WNW" : (bearing < 326.25 && bearing >= 303.75 ? "NW" : (bearing < 348.75 && bearing >= 326.25 ? "NNW" : (bearing >= 348.75 && bearing <= 360.0 ? "N" : "Var"))))))))))))))));
    }

    public static double degreesToRadians(double n) {
        return n * 0.017453292519943295d;
    }

    public static double radiansToDegrees(double n) {
        return n * 57.29577951308232d;
    }

    /**
     * Returns the constant-course (rhumb line) bearing in degrees, clockwise from north, from 0 up
     * to but not including 360.
     */
    public static double bearingBetween(LatLng sourcePoint, LatLng destPoint) {
        double lat1 = degreesToRadians(sourcePoint.latitude);
        double lon1 = degreesToRadians(sourcePoint.longitude);
        double lat2 = degreesToRadians(destPoint.latitude);
        double lon2 = degreesToRadians(destPoint.longitude);
        double dlon = lon2 - lon1;
        // Difference of the Mercator-projected latitudes, each computed as ln(tan(lat/2 + pi/4)).
        double dphi = Math.log(Math.tan((lat2 / 2.0d) + 0.7853981633974483d) / Math.tan((lat1 / 2.0d) + 0.7853981633974483d));
        // Take the shorter way across the antimeridian
        if (Math.abs(dlon) > Math.PI) {
            if (dlon > 0.0d) {
                dlon = -(6.283185307179586d - dlon);
            } else {
                dlon += 6.283185307179586d;
            }
        }
        // atan2 yields -180 to 180 degrees, and adding 360 before the remainder folds this into 0
        // to 360. Example: from (0,0) to (0,1), dlon is about 0.01745 and dphi is 0, which gives
        // 90, and compassPoint labels that E.
        return (radiansToDegrees(Math.atan2(dlon, dphi)) + 360.0d) % 360.0d;
    }

    /**
     * Returns the great-circle distance in metres on a sphere of radius 6371009 m. Example: (0,0)
     * to (0,1) gives a = sin²(0.008727) ≈ 7.615e-5, a central angle of about 0.017453 rad, and
     * about 111195 m.
     */
    public static double haversineDistance(LatLng sourcePoint, LatLng destPoint) {
        double lat1 = degreesToRadians(sourcePoint.latitude);
        double lon1 = degreesToRadians(sourcePoint.longitude);
        double lat2 = degreesToRadians(destPoint.latitude);
        double lon2 = degreesToRadians(destPoint.longitude);
        double dlam = lon2 - lon1;
        double dphi = lat2 - lat1;
        double a = (Math.sin(dphi / 2.0d) * Math.sin(dphi / 2.0d)) + (Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlam / 2.0d) * Math.sin(dlam / 2.0d));
        return (6371009.0d * (Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a)) * 2.0d));
    }

    public static String intensityLabel(int intensity) {
        // Bands: below 35 is Light, 35 to 49 is Moderate, and 50 and up is Heavy, so 34, 35 and 50
        // give Light, Moderate and Heavy.
        return intensity < 35 ? "Light" : (intensity < 35 || intensity >= 50 ? "Heavy" : "Moderate");
    }

    public static String describeHazards(String hazardCodesStr) {
        String hazardsStr = "";
        // Codes are split on bare commas and not trimmed, so "TOR, GW" yields only Tornado because
        // " GW" matches no case. An empty input gives one empty code and returns an empty string,
        // and a null input throws NullPointerException.
        String[] haz = hazardCodesStr.split(",");
        for (String hazardCode : haz) {
            String word = "";
            switch (hazardCode) {
                case "FL":
                    word = ", Frequent Lightning";
                    break;
                case "GW":
                    word = ", Gusty Winds";
                    break;
                case "LgA":
                    word = ", Large Hail";
                    break;
                case "SmA":
                    word = ", Small Hail";
                    break;
                case "TOR":
                    word = ", Tornado";
                    break;
                case "DmgW":
                    word = ", Damaging Winds";
                    break;
                case "HvyRn":
                    word = ", Heavy Rain";
                    break;
                default:
                    break;
            }
            // Each known code adds a leading ", " and unknown codes add nothing, so "TOR,XX,GW"
            // builds ", Tornado, Gusty Winds".
            hazardsStr = hazardsStr + word;
        }
        // substring(2) drops the first separator, giving "Tornado, Gusty Winds" in that example.
        return !hazardsStr.isEmpty() ? hazardsStr.substring(2) : hazardsStr;
    }

    public static String describeCoverage(String cov) {
        String desc = "";
        // A null code throws NullPointerException from the string switch, and any unlisted code
        // falls to default and returns the empty string.
        switch (cov) {
            case "Patchy":
                desc = "Patchy";
                break;
            case "Brf":
                desc = "Brief";
                break;
            case "Chc":
                desc = "Chance";
                break;
            case "Def":
                desc = "Definite";
                break;
            case "Frq":
                desc = "Frequent";
                break;
            case "Iso":
                desc = "Isolated";
                break;
            case "Num":
                desc = "Numerous";
                break;
            case "Pds":
                desc = "Periods";
                break;
            case "Sct":
                desc = "Scattered";
                break;
            case "Lkly":
                desc = "Likely";
                break;
            case "Ocnl":
                desc = "Occasional";
                break;
            case "SChc":
                desc = "Slight Chance";
                break;
            case "Wide":
                desc = "Widespread";
                break;
            case "Areas":
                desc = "Areas";
                break;
            case "Inter":
                desc = "Intermittent";
                break;
            default:
                break;
        }
        return desc;
    }

    public static String describeIntensity(String qual) {
        String desc = "";
        // "--" is its own case, so it gives Very Light rather than Light.
        switch (qual) {
            case "+":
                desc = "Heavy";
                break;
            case "-":
                desc = "Light";
                break;
            case "m":
                desc = "Moderate";
                break;
            case "--":
                desc = "Very Light";
                break;
            default:
                break;
        }
        return desc;
    }

    public static String describePhenomenon(String pw) {
        String desc = "";
        // Matching is case-sensitive, so "r" matches nothing and returns an empty string, as does
        // any unlisted code.
        switch (pw) {
            case "A":
                desc = "Hail";
                break;
            case "F":
                desc = "Fog";
                break;
            case "H":
                desc = "Haze";
                break;
            case "K":
                desc = "Smoke";
                break;
            case "L":
                desc = "Drizzle";
                break;
            case "R":
                desc = "Rain";
                break;
            case "S":
                desc = "Snow";
                break;
            case "T":
                desc = "Thunderstorms";
                break;
            case "BD":
                desc = "Blowing Dust";
                break;
            case "BN":
                desc = "Blowing Sand";
                break;
            case "BS":
                desc = "Blowing Snow";
                break;
            case "FR":
                desc = "Frost";
                break;
            case "IC":
                desc = "Ice Crystals";
                break;
            case "IF":
                desc = "Ice Fog";
                break;
            case "IP":
                desc = "Sleet";
                break;
            case "RW":
                desc = "Rain Showers";
                break;
            case "SW":
                desc = "Snow Showers";
                break;
            case "VA":
                desc = "Volcanic Ash";
                break;
            case "WP":
                desc = "Water Spouts";
                break;
            case "ZF":
                desc = "Freezing Fog";
                break;
            case "ZL":
                desc = "Freezing Drizzle";
                break;
            case "ZR":
                desc = "Freezing Rain";
                break;
            case "ZY":
                desc = "Freezing Spray";
                break;
            default:
                break;
        }
        return desc;
    }

    /**
     * Captures the full printStackTrace output, including any cause chain, as one String.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
}
