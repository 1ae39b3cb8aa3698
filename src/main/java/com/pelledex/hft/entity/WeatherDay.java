/*
 * One day's forecast: date, temperature, weather, wind, and day and night picture URLs.
 */
package com.pelledex.hft.entity;

public class WeatherDay {
    public String date;
    public String temperature;
    public String weather;
    public String wind;
    public String dayPictureUrl;
    public String nightPictureUrl;
}
