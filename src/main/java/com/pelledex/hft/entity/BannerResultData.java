/*
 * Banner response envelope: a return code, a message and the BannerData payload.
 */
package com.pelledex.hft.entity;

public class BannerResultData {
	public String retcode;
	public String retmsg;
	public BannerData retdata;
}
