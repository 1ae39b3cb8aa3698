package com.pelledex.hft.entity;

/**
 * One business location: name, address, phone and picture id.
 */
public class BusineBean{
	public String card_name;//公司名称
	public String site_name;//地点名称
	public String site_address;//地址
	public String site_tel;//联系电话
	public String site_pic;//地点图片ID 
}
