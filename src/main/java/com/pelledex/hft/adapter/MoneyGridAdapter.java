/*
 * Shows a grid of top-up amounts, one string per cell, with at most one cell marked as chosen.
 * bindInt stores the chosen position and refreshes the grid, and getView compares each position
 * against it to set the selected state and background.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.hft.R;

import java.util.List;

/**
 * 充值金额表格，选中的一格高亮（-1 表示未选）
 */
public class MoneyGridAdapter extends BaseAdapter {
	private List<String> list;
	private LayoutInflater inflater;
	/**
	 * -1 matches no position, so no cell is highlighted until bindInt is called.
	 */
	private int selected = -1;

	public MoneyGridAdapter(Context context, List<String> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public void bindInt(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.ada_money_lay, null);
		TextView tex = (TextView) convertView.findViewById(R.id.ada_money_tex);
		String item = list.get(position);
		// The last entry is shown as is while the others get the 元 suffix, e.g. "50" shows as
		// "50元".
		tex.setText(position == list.size() - 1 ? item : item + "元");
		tex.setSelected(position == selected);
		tex.setBackgroundResource(position == selected ? R.drawable.rmb_passwed : R.drawable.rmb_normal);
		return convertView;
	}
}
