/*
 * Merchant entry: id, name, business scope and its list of Site locations.
 */
package com.pelledex.hft.entity;

import java.util.ArrayList;

public class WebData {
    public String id;
    public String merchant_name;
    public String business_scope;
    public ArrayList<Site> websites;
}
