/*
 * Shows a route as a list with one text row per step, keeping only each step's instruction string.
 * The public constructor copies instructions from drive steps. Subclasses use the protected
 * constructor and then addStep to fill the same list, so getItem and getView behave the same for
 * either source.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.route.DriveStep;
import com.pelledex.hft.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线：每行一步的说明
 */
public class DrivePlanAdapter extends BaseAdapter {
	private final List<String> steps = new ArrayList<String>();
	private final LayoutInflater inflater;

	public DrivePlanAdapter(Context context, List<DriveStep> dList) {
		this(context);
		for (DriveStep step : dList)
			steps.add(step.getInstruction());
	}

	/**
	 * Sets up the inflater only; the list stays empty until addStep is called.
	 */
	protected DrivePlanAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	protected void addStep(String instruction) {
		steps.add(instruction);
	}

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public Object getItem(int position) {
		return steps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.map_plan_item, null);
		((TextView) convertView.findViewById(R.id.map_plan_item_tv)).setText(steps.get(position));
		return convertView;
	}
}
