/*
 * Lists TradeBean records, one per row, showing each record's time, count and type unchanged. Row
 * views are inflated once and cached in a TradView held in the row's tag.
 */
package com.pelledex.hft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.TradeBean;

import java.util.List;

public class TradaAdapter extends BaseAdapter {

	private List<TradeBean> list;
	private Context context;

	public TradaAdapter(List<TradeBean> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int po) {
		// An out-of-range index gives null here, while getView reads the list directly.
		return list.size() > po ? list.get(po) : null;
	}

	@Override
	public long getItemId(int id) {
		// The id is the position itself.
		return id;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int po, View conver, ViewGroup arg2) {
		TradView tradView;
		if (conver == null) {
			conver = LayoutInflater.from(context).inflate(
					R.layout.item_trade_lay, null);
			tradView = new TradView();
			tradView.item_trad_time_tex = (TextView) conver
					.findViewById(R.id.item_trad_time_tex);
			tradView.item_trad_count_tex = (TextView) conver
					.findViewById(R.id.item_trad_count_tex);
			tradView.item_trad_type_tex = (TextView) conver
					.findViewById(R.id.item_trad_type_tex);
			conver.setTag(tradView);
		} else {
			tradView = (TradView) conver.getTag();
		}
		// Reads the entry directly, so a position must be within the list size.
		TradeBean bean = list.get(po);
		tradView.item_trad_time_tex.setText(bean.time);
		tradView.item_trad_count_tex.setText(bean.count);
		tradView.item_trad_type_tex.setText(bean.type);
		return conver;
	}

	/**
	 * Caches the three text views of a row after inflation.
	 */
	class TradView {
		TextView item_trad_time_tex, item_trad_count_tex, item_trad_type_tex;
	}
}
