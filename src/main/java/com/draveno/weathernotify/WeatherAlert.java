package com.draveno.weathernotify;

/**
 * A plain holder whose public fields are filled by the caller.
 */
public class WeatherAlert {
    public String areaDescription;
    public String effectiveTime;
    public String event;
    public String expiresTime;
    public String office;
}
