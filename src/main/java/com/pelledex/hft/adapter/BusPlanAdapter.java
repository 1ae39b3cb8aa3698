/*
 * Lists bus route plans from an AMap route search, one row per BusPath, showing the chain of bus
 * lines, the rough duration in minutes and the walking distance in metres. getView reuses rows
 * through a ViewHodler tag and rebuilds the route summary text from the path's steps on every
 * call.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.route.BusPath;
import com.pelledex.hft.R;

import java.util.List;

/**
 * 类名称：BusPlanAdapter
 * 类描述：公交路线查询
 */
public class BusPlanAdapter extends BaseAdapter {

	Context context;
	List<BusPath> bList;
	LayoutInflater inflater;
	
	public BusPlanAdapter(Context context, List<BusPath> bList){
		this.context = context;
		this.bList = bList;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return bList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return bList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler hodler;
		String bestResult = "";
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.busplan_list_item, null);
			hodler = new ViewHodler();
			hodler.bus_path_tv =(TextView) convertView.findViewById(R.id.bus_path_tvs);
			hodler.bus_path_time =(TextView) convertView.findViewById(R.id.bus_path_time);
			hodler.bus_path_length =(TextView) convertView.findViewById(R.id.bus_path_length);
			convertView.setTag(hodler);
		} else{
			hodler = (ViewHodler)convertView.getTag();
		}

		String result="";
		String str="→";
		// Steps with no bus line are skipped, and each bus step adds its line name up to the first
		// '(' or ',' plus an arrow; e.g. lines "10路(A--B)" and "5路(C--D)" build "10路→5路→".
		for (int i = 0; i < bList.get(position).getSteps().size(); i++) {
			// 公交
			if (bList.get(position).getSteps().get(i).getBusLine() != null) {
				String busLineName = bList.get(position).getSteps().get(i).getBusLine().getBusLineName();
				String[] splittitle = busLineName.replace("(", ",").split(",");
						result = result + splittitle[0] + str;
			}
		}
		// 去掉末尾的箭头
		bestResult = result.length() > 0 ? result.substring(0,result.length()-1) : result;
		hodler.bus_path_tv.setText(bestResult);
		// The duration is divided by 60 with integer division, so 1790 shows as 约29分钟.
		hodler.bus_path_time.setText("约"+bList.get(position).getDuration()/60+"分钟");
		// The cast truncates toward zero, so a walk distance of 349.8 shows as 步行349米.
		hodler.bus_path_length.setText("步行"+(int)bList.get(position).getWalkDistance()+"米");
		return convertView;
	}
	
	static class ViewHodler{
		TextView bus_path_tv;
		TextView bus_path_time;
		TextView bus_path_length;
	}
}
