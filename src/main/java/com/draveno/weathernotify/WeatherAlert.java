/*
 * Plain data holder for one alert; every field starts null.
 */
package com.draveno.weathernotify;

public class WeatherAlert {
    public String areaDescription;
    public String instruction;
    public String event;
    public String title;
    public String fullDescription;
}
