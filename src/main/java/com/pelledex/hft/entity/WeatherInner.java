/*
 * One index entry with title, zs, tipt and des strings.
 */
package com.pelledex.hft.entity;

public class WeatherInner {
    public String title;
    public String zs;
    public String tipt;
    public String des;
}
