/*
 * One whitelisted device: brand id, device type, NFC position, OS level, OS version and remark.
 */
package com.pelledex.hft.entity;

public class WhiteInnerModel {
    public int id;
    public String brand_id;
    public String device_type;
    public String nfc_position;
    public String os_level;
    public String os_version;
    public String remark;
}
