/*
 * Whitelist brand: name, id, remark and its list of WhiteInnerModel devices.
 */
package com.pelledex.hft.entity;

import java.util.List;

/**
 * 手机白名单
 */
public class WhiteModel {
    public String brand_name;
    public int id;
    public String remark;
    public List<WhiteInnerModel> devices;
}
