/*
 * Per-city weather result: city name, pm25 value, index entries and daily forecasts.
 */
package com.pelledex.hft.entity;

import java.util.List;

public class WeatherEntity {
    public String currentCity;
    public String pm25;
    public List<WeatherInner> index;
    public List<WeatherDay> weather_data;
}
