/*
 * Plain holder for one carousel ad: a picture, a title, a clickable flag kept as text, and a link.
 */
package com.pelledex.hft.entity;

/**
 * 广告（轮播图）
 */
public class ADS {
	public String picture;
	public String title;
	public String clickable;
	public String link_url;

	public String getTitle() {
		return title;
	}

	public String getClickable() {
		return clickable;
	}

	public String getLink_url() {
		return link_url;
	}
}
