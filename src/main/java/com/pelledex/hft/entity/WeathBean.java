/*
 * Weather forecast response: date, error text, status and a list of per-city results.
 */
package com.pelledex.hft.entity;

import java.util.List;

/**
 * @ClassName: WeathBean
 * @Description: 天气预报
 */
public class WeathBean{
    public String date;
    public String error;
    public List<WeatherEntity> results;
    public String status;
}
