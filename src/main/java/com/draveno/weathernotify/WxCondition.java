package com.draveno.weathernotify;

/**
 * One weather phenomenon group made of METAR-style codes. Every code field must be non-null before
 * its getter runs; use "" for an absent part.
 */
public class WxCondition
{
    boolean noData = true;
    String precipCode;
    String intensityCode;
    String qualifierCode;
    String descriptorCode;
    String obscurationCode;
    String otherCode;

    private String precipTextCache;
    private String intensityCache;
    private String qualifierCache;
    private String descriptorCache;
    private String obscurationCache;
    private String otherCache;

    /**
     * Maps one code to display text. Any code not listed, including "", gives null.
     */
    private String decodeCode(String code)
    {
        String text = null;

        // Switching on a null String throws NullPointerException.
        switch (code)
        {
            case "-":
                text = "Light";
                break;
            case "+":
                text = "Heavy";
                break;
            case "BC":
                text = "Patches of";
                break;
            case "BL":
                text = "Blowing";
                break;
            case "BR":
                text = "Mist";
                break;
            case "DR":
                text = "Low drifting";
                break;
            case "DS":
                text = "Duststorm";
                break;
            case "DU":
                text = "Widespread Dust";
                break;
            case "DZ":
                text = "Drizzle";
                break;
            case "FC":
                text = "Funnel Cloud";
                break;
            case "FG":
                text = "Fog";
                break;
            case "FU":
                text = "Smoke";
                break;
            case "FZ":
                text = "Freezing";
                break;
            case "IC":
                text = "Ice Crystals";
                break;
            case "GR":
                text = "Hail";
                break;
            case "GS":
                text = "Small Hail/Pellets";
                break;
            case "HZ":
                text = "Haze";
                break;
            case "MI":
                text = "Shallow";
                break;
            case "PL":
                text = "Ice Pellets";
                break;
            case "PO":
                text = "Dust/Sand Whirls";
                break;
            case "PR":
                text = "Partial";
                break;
            case "PY":
                text = "Spray";
                break;
            case "RA":
                text = "Rain";
                break;
            case "SA":
                text = "Sand";
                break;
            case "SG":
                text = "Snow Grains";
                break;
            case "SH":
                text = "Showers";
                break;
            case "SN":
                text = "Snow";
                break;
            case "SQ":
                text = "Squall";
                break;
            case "SS":
                text = "Sandstorm";
                break;
            case "TS":
                text = "Thunderstorm";
                break;
            case "UP":
                text = "Wintry Mix";
                break;
            case "VA":
                text = "Volcanic Ash";
                break;
            case "VC":
                text = "in the vicinity";
                break;
        }

        return text;
    }

    /**
     * Get the text representation of lightness, moderation, or heaviness of the
     * precipitation for this current condition.
     *
     * @return A human-readable text representation of this code.
     */

    public String getIntensityText()
    {
        // Only a non-null result is cached, so an unknown code is decoded again on every call. The
        // cache is never cleared, so changing intensityCode after the first call has no effect.
        if (this.intensityCache == null)
            this.intensityCache = decodeCode(this.intensityCode);
        return this.intensityCache;
    }

    /**
     * Get the text representation of shallow, partial, patches, low drifting
     * obscurations during this current condition.
     *
     * @return A human-readable text representation of this code.
     */

    public String getDescriptorText()
    {
        // Same caching rule as getIntensityText; it also holds for the getters below.
        if(this.descriptorCache == null)
            this.descriptorCache = decodeCode(this.descriptorCode);
        return this.descriptorCache;
    }

    /**
     * Get the text representation of the type of precipitation for this current
     * condition.
     *
     * @return A human-readable text representation of this code.
     */

    public String getPrecipText()
    {
        if(this.precipTextCache == null)
            this.precipTextCache = decodeCode(this.precipCode);
        return this.precipTextCache;
    }

    /**
     * Get the text representation of terms describing what is happening in the
     * general vicinity during this current condition.
     *
     * @return A human-readable text representation of this code.
     */

    public String getQualifierText()
    {
        if (this.qualifierCache == null)
            this.qualifierCache = decodeCode(this.qualifierCode);
        return this.qualifierCache;
    }

    /**
     * Get the text representation of the type of obscuration for this current
     * condition.
     *
     * @return A human-readable text representation of this code.
     */

    public String getObscurationText()
    {
        if(this.obscurationCache == null)
            this.obscurationCache = decodeCode(this.obscurationCode);
        return this.obscurationCache;
    }

    /**
     * Get the text representation of other weather conditions such as funnel
     * clouds, tornadoes, and sandstorms.
     *
     * @return A human-readable text representation of this code.
     */

    public String getOtherText()
    {
        if(this.otherCache == null)
            this.otherCache = decodeCode(this.otherCode);
        return this.otherCache;
    }
}
