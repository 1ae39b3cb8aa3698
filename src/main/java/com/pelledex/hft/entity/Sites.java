/*
 * Response payload holding information items, content text, merchant entries and whitelist brands.
 */
package com.pelledex.hft.entity;

import java.util.ArrayList;
import java.util.List;

public class Sites {
	public List<NoticData> informations;
	public String content;
	public ArrayList<WebData> sites;
	public List<WhiteModel> brandList;
}
