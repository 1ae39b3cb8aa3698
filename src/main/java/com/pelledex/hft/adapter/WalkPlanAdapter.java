package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.route.WalkStep;
import com.pelledex.hft.R;

import java.util.List;

/**
 * 步行路线：每行一步的说明
 */
public class WalkPlanAdapter extends BaseAdapter {
	private List<WalkStep> wList;
	private LayoutInflater inflater;

	public WalkPlanAdapter(Context context, List<WalkStep> wList) {
		this.wList = wList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return wList.size();
	}

	@Override
	public Object getItem(int position) {
		return wList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.map_plan_item, null);
		((TextView) convertView.findViewById(R.id.map_plan_item_tv)).setText(wList.get(position).getInstruction());
		return convertView;
	}
}
