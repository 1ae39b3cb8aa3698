/*
 * One information item: type, title, update time, picture and content link.
 */
package com.pelledex.hft.entity;

public class NoticData {
	public String info_type;//信息类型
	public String title;//信息内容
	public String updatetime;//更新时间
	public String picture;
	public String content_link;
}
