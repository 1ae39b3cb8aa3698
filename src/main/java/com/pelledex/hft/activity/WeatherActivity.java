/*
 * Shows current weather and a forecast grid from a JSON service, caching the last good response in
 * SharedPreferences under "weather". init first renders any cached JSON through dealSaveData, then
 * getData posts to the service; a body with status "success" is cached and rendered by
 * setWeahterData, and on failure the cache is rendered again. setWeahterData parses the JSON with
 * Gson into WeathBean, fills the header from the first result entity, gives every day but the
 * first to the grid adapter, and passes the first day to initDay, which picks icon and background
 * from keywords in the weather text and the hour captured in init.
 */
package com.pelledex.hft.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.WeaAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.WeathBean;
import com.pelledex.hft.entity.WeatherDay;
import com.pelledex.hft.entity.WeatherEntity;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends MyBaseActivity implements View.OnClickListener {

	private TextView title_middle_text;
	private ImageView title_left_img;

	private TextView ac_weather_page_city_txt, ac_weat_main_temperature_txt,
			ac_weat_main_statc_txt, ac_weat_main_zhou_txt,
			ac_weat_main_year_txt, ac_weat_main_pm2_txt,
			ac_weat_main_pm2_describe_txt, weather_temp_txt;
	private LinearLayout ac_weather_today_layout;
	private ImageView wather_refresh_imageView;
	/**
	 * Hour of day, 0 to 23, read once in init; initDay treats 7 through 17 as daytime, so the
	 * background does not change while the screen stays open past that boundary.
	 */
	private int mHour = 0;
	private Button frag_weather_updata_btn;
	private LinearLayout frag_weather_total,weather_no_data_li;
	/**
	 * Holds every forecast day including the first; weatherDays is the list given to WeaAdapter
	 * and loses its first entry.
	 */
	private List<WeatherDay> dayList;
	private WeaAdapter adapter;
	private List<WeatherDay> weatherDays;
	private GridView weather_grid;
	/**
	 * Last parsed response, kept as a field so initDay can read its date after setWeahterData
	 * assigns it.
	 */
	WeathBean bean;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_weather_page_layout);
		init();
	}

	private void init() {
		weatherDays = new ArrayList<WeatherDay>();
		dayList = new ArrayList<WeatherDay>();
		adapter = new WeaAdapter(weatherDays, WeatherActivity.this);
		weather_grid = (GridView) findViewById(R.id.weather_grid);
		weather_grid.setAdapter(adapter);
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("天气预报");
		// 获取时间
		long time = System.currentTimeMillis();
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(time);
		mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		ac_weather_today_layout = (LinearLayout) findViewById(R.id.ac_weather_today_layout);
		frag_weather_updata_btn = (Button) findViewById(R.id.frag_weather_updata_btn);
		frag_weather_total = (LinearLayout) findViewById(R.id.frag_weather_total);
		frag_weather_updata_btn.setOnClickListener(this);
		weather_no_data_li = (LinearLayout) findViewById(R.id.weather_no_data_li);
		
		ac_weather_page_city_txt = (TextView) findViewById(R.id.ac_weather_page_city_txt);
		ac_weat_main_temperature_txt = (TextView) findViewById(R.id.ac_weat_main_temperature_txt);
		ac_weat_main_statc_txt = (TextView) findViewById(R.id.ac_weat_main_statc_txt);
		ac_weat_main_zhou_txt = (TextView) findViewById(R.id.ac_weat_main_zhou_txt);
		ac_weat_main_year_txt = (TextView) findViewById(R.id.ac_weat_main_year_txt);
		ac_weat_main_pm2_txt = (TextView) findViewById(R.id.ac_weat_main_pm2_txt);
		ac_weat_main_pm2_describe_txt = (TextView) findViewById(R.id.ac_weat_main_pm2_describe_txt);
		wather_refresh_imageView = (ImageView) findViewById(R.id.wather_refresh_imageView);
		
		weather_temp_txt = (TextView) findViewById(R.id.weather_temp_txt);
		
		// Cached JSON from an earlier successful load, or null on first run; rendering it before
		// the request gives the screen content while the network call runs.
		String con = SharedPreferencesUtils.getString(WeatherActivity.this, "weather", null);
		dealSaveData(con);
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frag_wea_li:

			getData();

			break;
		case R.id.title_left_img:
			finish();
			break;
		case R.id.frag_weather_updata_btn:
			// 重新加载
			getData();
			break;
		}
	}

	private void getData() {

		HttpUtils http = new HttpUtils();

		// A new dialog is made for each request and dismissed in both callbacks, so the loading
		// indicator closes whether the call succeeds or fails.
		dialog = new ProgressDialog(WeatherActivity.this);
		dialog.setMessage("加载中...");
		dialog.show();

		http.send(HttpRequest.HttpMethod.POST, MyContents.WeaTher_path,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						if (!TextUtils.isEmpty(responseInfo.result)) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(responseInfo.result);

								if (jsonObject != null) {
									// Only a body whose status field equals "success" is cached
									// and shown; any other status leaves the screen as it was, and
									// malformed JSON ends in the catch below.
									if (("success").equals(jsonObject
											.getString("status"))) {
										// 保存数据 然后在解析   responseInfo.result
										SharedPreferencesUtils
												.saveString(
														WeatherActivity.this,
														"weather",
														responseInfo.result);
										setWeahterData(responseInfo.result);
									
									} 
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						// Re-renders the cached copy so a failed refresh keeps showing the last
						// good data, or shows the no-data panel when there is no cache and no
						// network.
						String con = SharedPreferencesUtils.getString(WeatherActivity.this, "weather", null);
						
						dealSaveData(con);
						
					}
				});

	}
	
	private void dealSaveData(String con){
		
		if (!TextUtils.isEmpty(con)) {
			setWeahterData(con);
		} else {
			// The no-data panel and toast appear only when there is no cache and CommonUtil
			// reports 0 for the network; with a network but no cache nothing changes here.
			if(CommonUtil.isNetworkAvailable(this) == 0){
				weather_no_data_li.setVisibility(View.VISIBLE);
				frag_weather_total.setVisibility(View.GONE);
				showToast(R.string.http_error);
			}
		}
	}

	/**
	 * Maps a PM2.5 reading to an air-quality label by band: 1–50, 51–100, 101–150, 151–200,
	 * 201–300 and above 300, e.g. "120" takes the third label. A value of 0 or below matches no
	 * band and leaves the text as it was, and an empty string does nothing.
	 */
	void getPM2Statc(TextView tv, String d) {
		if (!TextUtils.isEmpty(d)) {
			int pm2 = Integer.parseInt(d);
			if (pm2 > 0 && pm2 <= 50) {
				tv.setText("优");
			} else if (50 < pm2 && pm2 <= 100) {
				tv.setText("良");
			} else if (100 < pm2 && pm2 <= 150) {
				tv.setText("轻度污染");
			} else if (150 < pm2 && pm2 <= 200) {
				tv.setText("中度污染");
			} else if (200 < pm2 && pm2 <= 300) {
				tv.setText("重度污染");
			} else if (pm2 > 300) {
				tv.setText("严度污染");
			}

		}
	}

	void finishWeather(View v) {
		addTouchview(v);
	}

	public void setWeahterData(String json) {
		// The data panel is shown before parsing, so any call hides the no-data panel even if the
		// JSON yields no usable entity.
		weather_no_data_li.setVisibility(View.GONE);
		frag_weather_total.setVisibility(View.VISIBLE);
        bean = GsonUtils.json2Bean(json, WeathBean.class);
        // Clearing and notifying first means a response without a usable entity leaves an empty
        // grid rather than the previous forecast.
        weatherDays.clear();
        adapter.notifyDataSetChanged();
		if (bean != null) {
			if (bean.results != null) {
				List<WeatherEntity> list = bean.results;
				if (list != null && list.size() > 0) {
					WeatherEntity entity = list.get(0);
					if (entity != null) {
						if (entity.weather_data != null) {
							ac_weather_page_city_txt.setText(entity.currentCity);
							ac_weat_main_pm2_txt.setText(entity.pm25);
							getPM2Statc(ac_weat_main_pm2_describe_txt, entity.pm25);
							
							// Cleared before refilling so repeated loads do not stack days from
							// earlier responses.
							dayList.clear();
							// 添加各天的天气情况，网格中不显示当天
							for (WeatherDay weatherDay : entity.weather_data) {
								dayList.add(weatherDay);
								weatherDays.add(weatherDay);
							}
							// The first day is shown in the header by initDay, so it is dropped
							// from the grid; with four days returned the grid shows three.
							if (weatherDays.size() > 0) {
								weatherDays.remove(0);
							}
							adapter.notifyDataSetChanged();

							if (dayList.size() > 0) {
								initDay(dayList.get(0));
							}

						}
					}
				}
			}
		}
	}

	private void initDay(WeatherDay day) {
		if (day != null) {
			if (!TextUtils.isEmpty(day.weather)) {
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"fonts/HelveticaNeueLTPro-UltLtEx.otf");

				ac_weat_main_temperature_txt.setTypeface(tf);

				if (!TextUtils.isEmpty(day.temperature)) {
					// The temperature text is split on "~"; for "30 ~ 22℃" the large text becomes
					// "30" and the range line "30~ 22°", since only the first part is trimmed and
					// the second is cut at "℃". Text without "~" sets only the large temperature.
					String[] s = day.temperature.split("~");
					if (s != null) {
						if (s.length > 0) {
							String tem = s[0].trim();
							ac_weat_main_temperature_txt.setText(tem);
							
							if (s.length > 1) {
								String[] ss2=s[1].toString().split("℃");
								if (ss2 != null) {
									if(ss2.length>0){
										String te=tem+"~"+ss2[0]+"°";
										
										weather_temp_txt.setText(te);
									}
								}
							}

						}
					}
				}
				// Text containing the clear-sky or the cloudy keyword takes the sunny icon and
				// backgrounds; any other text takes the overcast backgrounds and an icon chosen by
				// the rain, snow or overcast keyword, checked in that order, with the previous
				// icon kept if none matches.
				if (day.weather.contains("晴") || day.weather.contains("多云")
						|| day.weather.contains("多云转晴")
						|| day.weather.contains("晴转多云")) {
					wather_refresh_imageView.setImageResource(R.drawable.qing);
					// Hours 7 to 17 inclusive count as daytime, so 17:59 is day and 18:00 is
					// night.
					if (mHour >= 7 && mHour <= 17) {
						ac_weather_today_layout
								.setBackgroundResource(R.drawable.qing_daytime);
					} else {
						ac_weather_today_layout
								.setBackgroundResource(R.drawable.qing_night);
					}
				} else {
					if (mHour >= 7 && mHour <= 17) {
						ac_weather_today_layout
								.setBackgroundResource(R.drawable.yin_daytime);
					} else {
						ac_weather_today_layout
								.setBackgroundResource(R.drawable.yin_night);
					}
					if (day.weather.contains("雨")) {
						wather_refresh_imageView
								.setImageResource(R.drawable.xiaoyu);
					} else if (day.weather.contains("雪")) {
						wather_refresh_imageView
								.setImageResource(R.drawable.xue);
					} else if (day.weather.contains("阴")) {
						wather_refresh_imageView
								.setImageResource(R.drawable.yin);
					}

				}

				ac_weat_main_statc_txt.setText(day.weather);
				// The first two characters of the day's date string serve as the weekday label.
				ac_weat_main_zhou_txt.setText(day.date.substring(0, 2));
				if (bean != null) {
					if (bean.date != null) {
						// bean.date is split on "-" into three parts shown as part three / part
						// two, then part one; any other part count leaves the field unchanged.
						String tt[] = bean.date.split("-");
						if (tt != null && tt.length == 3) {
							ac_weat_main_year_txt.setText(tt[2] + "/" + tt[1]
									+ "  " + tt[0]);
						}
					}
				}

			}
		}
	}
}
