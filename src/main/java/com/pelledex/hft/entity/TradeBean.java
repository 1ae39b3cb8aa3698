/*
 * Plain record of a trade's type, count and time, all as strings.
 */
package com.pelledex.hft.entity;

public class TradeBean {
    public String type;
    public String count;
    public String time;
}
