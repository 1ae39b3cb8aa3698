/*
 * Pairs a city code with its city name, both as strings.
 */
package com.pelledex.hft.entity;

public class CityData {
    public String city_code;
    public String city_name;
}
