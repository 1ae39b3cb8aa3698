package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.route.DriveStep;
import com.pelledex.hft.R;

import java.util.List;

/**
 * 驾车路线：每行一步的说明
 */
public class DrivePlanAdapter extends BaseAdapter {
	private List<DriveStep> dList;
	private LayoutInflater inflater;

	public DrivePlanAdapter(Context context, List<DriveStep> dList) {
		this.dList = dList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dList.size();
	}

	@Override
	public Object getItem(int position) {
		return dList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.map_plan_item, null);
		((TextView) convertView.findViewById(R.id.map_plan_item_tv)).setText(dList.get(position).getInstruction());
		return convertView;
	}
}
