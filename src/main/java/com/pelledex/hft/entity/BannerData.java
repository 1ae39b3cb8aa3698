/*
 * Wraps the list of ADS banner items carried in a banner response.
 */
package com.pelledex.hft.entity;

import java.util.List;

public class BannerData {
	public List<ADS> ads;
	
}
