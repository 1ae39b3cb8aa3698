/*
 * Binds the steps of one bus route, given as a list of BusStep objects, to rows of a list view,
 * caching each row's child views in a ViewHolder kept in the row's tag. Each row shows the walk
 * before a ride, the boarding and alighting stations and the line name between them. The first row
 * also shows a top section. The row at index size-2 also shows a closing walk and a bottom
 * section. The list's final step never gets a row of its own.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.route.BusStep;
import com.pelledex.hft.R;

import java.util.List;

public class OtherAdapter extends BaseAdapter{
	
	LayoutInflater inflater;
	Context context;
	List<BusStep> list;
	public OtherAdapter(Context context, List<BusStep> list){
		this.context=context;
		this.list=list;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Shows one row fewer than there are steps, so with 4 steps rows 0 to 2 appear and step 3
		// is not rendered.
		return list.size()-1;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hoder=null;
		if(convertView==null)
		{
			// Child views are looked up once, at inflation, and cached in the holder, so later
			// binds of a recycled row only read the tag.
			convertView=inflater.inflate(R.layout.otherplan_list_item, null);
			hoder= new ViewHolder();
			hoder.start_walk_tv=(TextView) convertView.findViewById(R.id.start_walk_tv);
			hoder.bus_start_tv=(TextView) convertView.findViewById(R.id.bus_start_tv);
			hoder.bus_center_tv=(TextView) convertView.findViewById(R.id.bus_center_tv);
			hoder.bus_over_tv=(TextView) convertView.findViewById(R.id.bus_over_tv);
			hoder.walk_over_tv=(TextView)convertView.findViewById(R.id.walk_over_tv);
			hoder.other_line6=(TextView)convertView.findViewById(R.id.other_line6);
			
			hoder.other_top_layout=(LinearLayout) convertView.findViewById(R.id.other_top_layout);
			hoder.other_line=(LinearLayout) convertView.findViewById(R.id.other_line);
			
			hoder.other_walk_bottom_layout=(LinearLayout) convertView.findViewById(R.id.other_walk_bottom_layout);
			hoder.other_best_bottom_layout=(LinearLayout) convertView.findViewById(R.id.other_best_bottom_layout);
			
			convertView.setTag(hoder);
		}else{
			hoder=(ViewHolder) convertView.getTag();
		}
		
		// Visibility is set in both branches because a recycled row may have been bound at another
		// position before.
		if (position==0) {
			hoder.other_top_layout.setVisibility(View.VISIBLE);
			hoder.other_line.setVisibility(View.VISIBLE);
		}else {
			hoder.other_top_layout.setVisibility(View.GONE);
			hoder.other_line.setVisibility(View.GONE);
		}
		
		// Index size-2 is the last row shown; with 4 steps that is row 2, which gets the bottom
		// sections and repeats its own step's walk distance there.
		if (position==list.size()-2) {
			hoder.other_walk_bottom_layout.setVisibility(View.VISIBLE);
			if (list.get(position).getWalk()!=null) {
				hoder.walk_over_tv.setText("步行"+list.get(position).getWalk().getDistance()+"米");
			}
			
			hoder.other_line6.setVisibility(View.VISIBLE);
			hoder.other_best_bottom_layout.setVisibility(View.VISIBLE);
		}else {
			hoder.other_walk_bottom_layout.setVisibility(View.GONE);
			hoder.other_best_bottom_layout.setVisibility(View.GONE);
		}
		
		if (list.get(position).getWalk()!=null) {
			// The distance is shown as 步行<n>米 (walk n metres).
			hoder.start_walk_tv.setText("步行"+list.get(position).getWalk().getDistance()+"米");		
		}
		
		if (list.get(position).getBusLine()!=null) {
			// Station names come from the bus line's departure and arrival stations and are shown
			// with 上 (board) and 下 (alight) appended.
			String Departure =list.get(position).getBusLine().getDepartureBusStation().getBusStationName();
			String Arrival =list.get(position).getBusLine().getArrivalBusStation().getBusStationName();
			hoder.bus_start_tv.setText(Departure+"上");
			hoder.bus_over_tv.setText(Arrival+"下");
			// When the boarding and alighting names are equal, the middle text becomes 站内换乘
			// (transfer within the station) in the map colour; otherwise it shows the line name.
			// The length check only lets unequal lengths skip the equals call.
			if (Departure.length()==Arrival.length()) {
				if (Departure.equals(Arrival)) {
					hoder.bus_center_tv.setTextColor(context.getResources().getColor(R.color.mapcolor));
					hoder.bus_center_tv.setText("站内换乘");
				}else{
					hoder.bus_center_tv.setText(list.get(position).getBusLine().getBusLineName());
				}
			}else{
				hoder.bus_center_tv.setText(list.get(position).getBusLine().getBusLineName());
			}
		}
		return convertView;
	}
	
	/**
	 * Holds one row's views so that getView avoids repeated findViewById calls.
	 */
	static class ViewHolder{
		TextView bus_center_tv,bus_start_tv,bus_over_tv,start_walk_tv,walk_over_tv,other_line6;
		LinearLayout other_top_layout,other_walk_bottom_layout,other_best_bottom_layout,other_line;
	}

}
