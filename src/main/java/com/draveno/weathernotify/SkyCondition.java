/*
 * Holds one sky report and turns its code into display text on demand, caching the first non-null
 * result.
 */
package com.draveno.weathernotify;

public class SkyCondition {
    String skyCode;
    boolean noData = true;
    boolean night = false;
    int coverage = 0;
    private String text;

    /**
     * Unknown codes give null. skyCode must be non-null: a switch on a null String throws
     * NullPointerException.
     */
    private String skyCodeToText(String skyCode){
        switch(skyCode){
            case "VV":
                return "Sky Obscured";
            case "CLR":
            case "NSC":
            case "SKC":
                return night ? "Clear" : "Sunny";
            case "FEW":
                return "A Few Clouds";
            case "SCT":
                return "Partly Cloudy";
            case "BKN":
                return "Mostly Cloudy";
            case "OVC":
                return "Overcast";
        }
        return null;
    }

    public String getDescription(){
        // A null result is not cached, so unknown codes are mapped again on each call.
        if(text == null) {
            text = skyCodeToText(this.skyCode);
        }
        return text;
    }
}
