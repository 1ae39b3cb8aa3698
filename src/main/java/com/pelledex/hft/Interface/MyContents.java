package com.pelledex.hft.Interface;

public class MyContents {
	 /**
	  * The URL constants below are computed from this value once, when the class loads.
	  * Reassigning address later leaves them unchanged. The system property hft.address overrides it.
	  */
	 public static String address = System.getProperty("hft.address", "http://203.0.113.10:7002/hft");

	public static final String HFT_FindUrl = address + "/user/getWebsite.do"; // 服务网点

	public static final String HFT_NoticeUrl = address + "/user/getAnnouncement.do"; // 公告

	public static final String HFT_HotNewsUrl = address + "/user/getInfomation.do"; // 热点新闻

	public static final String HFT_LeaveMessage = address + "/user/leaveMessage.do"; // 留言

	public static final String HFT_CircleAddress = address + "/user/getWebsiteInMerchant.do"; // 商户网点

	public static final String HFT_Question = address + "/user/getQAList.do"; // 常见问题

	public static final String HFT_ABOUS = address + "/user/aboutUs.do"; // 关于我们

	public static final String HFT_Updata = address + "/version/version.json"; // 版本升级

	public static final String HFT_FunctionData = address + "/user/addCatchInfo.do"; // 功能数据抓取

  public static final String HFT_Banner = address +"/user/getAdsList.do";

  public static final String HFT_WHITE_LIST = address + "/user/getDeviceInBrand.do";

  public static final String UPDATE_INFO = address + "/user/addWhiteList.do";

	// 天气地址：
	public static String WeaTher_path = System.getProperty("hft.weather", "http://api.map.baidu.com/telematics/v3/weather?location=合肥&output=json&ak=YOUR_BAIDU_AK");

}
