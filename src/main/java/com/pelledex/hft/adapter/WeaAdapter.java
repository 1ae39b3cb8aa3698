/*
 * Shows one row per WeatherDay with a shortened day label, the temperature, the weather text and
 * an icon chosen by keywords in that text. Row views are inflated once and cached in a WeaHold in
 * the row's tag. getView reads each day through the bounds-checked getItem and skips binding when
 * it gets null.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.WeatherDay;

import java.util.List;

public class WeaAdapter extends BaseAdapter {

	private List<WeatherDay> dayList;
	private Context context;

	public WeaAdapter(List<WeatherDay> dayList, Context context) {
		this.dayList = dayList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return dayList.size();
	}

	@Override
	public Object getItem(int p) {
		// Returns null for an index past the end, which getView treats as a row to leave unbound.
		return dayList.size() > p ? dayList.get(p) : null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int p, View conver, ViewGroup arg2) {
		WeaHold hold = null;
		if (conver == null) {
			conver = LayoutInflater.from(context).inflate(
					R.layout.item_weath_lay, null);
			hold = new WeaHold();
			hold.item_wea_wea_tex = (TextView) conver
					.findViewById(R.id.item_wea_wea_tex);
			hold.item_wea_tem_tex = (TextView) conver
					.findViewById(R.id.item_wea_tem_tex);
			hold.item_wea_week_tex = (TextView) conver
					.findViewById(R.id.item_wea_week_tex);
			hold.item_weather_img=(ImageView) conver
					.findViewById(R.id.item_weather_img);
			hold.ietm_weather_line=(LinearLayout) conver
					.findViewById(R.id.ietm_weather_line);
			// Makes the divider background nearly transparent; it is set only at inflation, so
			// recycled rows keep it.
			hold.ietm_weather_line.getBackground().setAlpha(10);// 0~255透明度值
			conver.setTag(hold);
		} else {
			hold = (WeaHold) conver.getTag();
		}
		WeatherDay day = (WeatherDay) getItem(p);
		if (day != null) {
			String date = day.date;
			if (!TextUtils.isEmpty(date)) {
				// Keeps the first two characters of the date, so a longer label is cut to two and
				// a label of two or fewer passes unchanged.
				if (date.length() > 2) {
					hold.item_wea_week_tex.setText(date.substring(0, 2));
				} else
					hold.item_wea_week_tex.setText(date);
			}
			hold.item_wea_tem_tex.setText(day.temperature);
			hold.item_wea_wea_tex.setText(day.weather);
			// Keywords are tested in order and the first match wins: sunny (晴), cloudy (多云), rain
			// (雨), snow (雪), overcast (阴). For example, 阵雨转多云 contains 多云 and gets the cloudy icon
			// before the rain test is reached. When nothing matches, no image is set.
			if (!TextUtils.isEmpty(day.weather)) {
				if (day.weather.contains("晴")) {
					hold.item_weather_img.setImageResource(R.drawable.qing);
				} else if (day.weather.contains("多云")) {
					hold.item_weather_img.setImageResource(R.drawable.duoyun);
				} else if (day.weather.contains("雨")) {
					hold.item_weather_img.setImageResource(R.drawable.xiaoyu);
				} else if (day.weather.contains("雪")) {
					hold.item_weather_img.setImageResource(R.drawable.xue);
				} else if (day.weather.contains("阴")) {
					hold.item_weather_img.setImageResource(R.drawable.yin);
				} else if(day.weather.contains("多云转晴")||day.weather.contains("晴转多云")){
					hold.item_weather_img.setImageResource(R.drawable.duoyunzhuanqing);
				}
			}
		}

		return conver;
	}

	class WeaHold {
		TextView item_wea_tem_tex, item_wea_week_tex, item_wea_wea_tex;
		ImageView item_weather_img;
		LinearLayout ietm_weather_line;
	}

}
