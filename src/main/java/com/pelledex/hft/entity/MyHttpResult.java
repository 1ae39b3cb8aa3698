/*
 * Response of the update check: version name and number, APK URL, update time, description,
 * forced-update flag and a Sites payload.
 */
package com.pelledex.hft.entity;

public class MyHttpResult {
	/**
	 * 检查更新接口的返回数据
	 */
	public String retmsg;
	public String retcode;
	public String apkurl;
	public String version;
	public int versionCode;
	public String updatetime;
	public String updatedesc;
	public String update_flag;//是否强制更新
	public Sites retdata;

}
