/*
 * Names a site and its address.
 */
package com.pelledex.hft.entity;

public class Site {
	public String site_name;//地点名称
	public String site_address;//地址
}
