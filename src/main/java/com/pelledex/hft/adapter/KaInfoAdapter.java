/*
 * Shows card transaction records from a list of Beanlist, one row per entry with a type label,
 * day, time and amount, inflated from item_trading_record and reused through a ViewHolder tag. The
 * kind of row is decided by the amount string alone: exactly "0.00元" marks a query, and anything
 * else is shown as a purchase. Amounts lose a trailing 元, and purchases get a leading minus sign
 * and a green colour.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.Beanlist;

import java.util.ArrayList;
import java.util.List;

public class KaInfoAdapter extends BaseAdapter {

	private List<Beanlist> list = new ArrayList<>();
	private Context context;

	public KaInfoAdapter(List<Beanlist> mlist, Context mContext) {
		this.list = mlist;
		this.context = mContext;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null both for positions past the end and for null entries.
		return list.size() > position && list.get(position) != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_trading_record, null);
			viewHolder = new ViewHolder();
			viewHolder.item_tradin_consumption_type_txt = (TextView) convertView.findViewById(R.id.item_tradin_consumption_type_txt);
			viewHolder.item_tradin_consumption_day_txt = (TextView) convertView.findViewById(R.id.item_tradin_consumption_day_txt);
			viewHolder.item_tradin_consumption_time_txt = (TextView) convertView.findViewById(R.id.item_tradin_consumption_time_txt);
			viewHolder.item_tradin_consumption_money_txt = (TextView) convertView.findViewById(R.id.item_tradin_consumption_money_txt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Null entries and out-of-range positions leave the recycled row's previous content in
		// place.
		if (list.size() > position && list.get(position) != null) {
			String money = list.get(position).getMoney();
			// Query rows show their zero amount in the row's plain colour.
			if (!TextUtils.isEmpty(money) && money.equals("0.00元")) {
				viewHolder.item_tradin_consumption_type_txt.setText("查询");
				// Strips the final 元, so the row shows 0.00.
				viewHolder.item_tradin_consumption_money_txt.setText(money.substring(0, money.length() - 1));
				// Copying the day view's colour list undoes the green a purchase row may have left
				// on this view before it was recycled.
				viewHolder.item_tradin_consumption_money_txt.setTextColor(viewHolder.item_tradin_consumption_day_txt.getTextColors());
			} else {
				viewHolder.item_tradin_consumption_type_txt.setText("消费");
				viewHolder.item_tradin_consumption_money_txt.setTextColor(Color.parseColor("#34914E"));
				Log.i("tag", "--------getMoney-------->>" + list.get(position).getType());
				// When the amount contains 元 its last char is dropped, e.g. "12.50元" becomes
				// -12.50; an amount without 元 is shown whole after the minus sign.
				if (money.contains("元")) {
					money = money.substring(0, money.length() - 1);
					viewHolder.item_tradin_consumption_money_txt.setText("-" + money);
				} else
					viewHolder.item_tradin_consumption_money_txt.setText("-" + money);
			}
			viewHolder.item_tradin_consumption_day_txt.setText(list.get(position).getDay());
			viewHolder.item_tradin_consumption_time_txt.setText(list.get(position).getTime());
		}

		return convertView;
	}

	class ViewHolder {
		public TextView item_tradin_consumption_type_txt;// 消费类型
		public TextView item_tradin_consumption_day_txt;// 消费的日期
		public TextView item_tradin_consumption_time_txt;// 消费的时间
		public TextView item_tradin_consumption_money_txt;// 消费金额
	}
}
