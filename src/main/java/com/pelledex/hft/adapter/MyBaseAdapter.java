/*
 * Shows transaction records, one row per Beanlist entry, where the type string picks the label,
 * sign and colour: 电子钱包圈存 entries appear as 充值 with a + amount in orange, and 电子钱包消费 entries
 * appear as 消费 with a - amount in green. Rows inflate item_trading_record once and are reused
 * through a ViewHolder tag. A trailing 元 is trimmed from the amount in both cases.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.Beanlist;

import java.util.ArrayList;

/**
 * 类名称：MyBaseAdapter
 * 类描述：交易记录--适配器
 */
public class MyBaseAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Beanlist> bList = new ArrayList<Beanlist>();

	public MyBaseAdapter(Context mContext, ArrayList<Beanlist> sList) {
		this.context = mContext;
		this.bList = sList;
	}

	@Override
	public int getCount() {
		return bList.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds check, so the list's exception propagates for a bad position.
		return bList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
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

		// Rows with an empty type, or any other type, show no type or amount. Day and time are
		// always set.
		viewHolder.item_tradin_consumption_type_txt.setText("");
		viewHolder.item_tradin_consumption_money_txt.setText("");
		// Clearing both texts first is what makes that hold for recycled views, which would
		// otherwise keep the previous row's label and amount; the money colour is not reset, but
		// it shows nothing while the text is empty.
		if (!TextUtils.isEmpty(bList.get(position).getType())) {
			// 消费类型(充值 消费)
			if (bList.get(position).getType().equals("电子钱包圈存")) {
				viewHolder.item_tradin_consumption_type_txt.setText("充值");
				viewHolder.item_tradin_consumption_money_txt.setTextColor(Color.parseColor("#E88403"));
				// Cuts the last char when 元 appears, e.g. "50.00元" shows as +50.00; an amount
				// without 元 is shown whole after the sign.
				if (bList.get(position).getMoney().contains("元")) {
					String money = bList.get(position).getMoney();
					viewHolder.item_tradin_consumption_money_txt.setText("+" + money.substring(0, money.length() - 1));
				} else
					viewHolder.item_tradin_consumption_money_txt.setText("+" + bList.get(position).getMoney());
			} else if (bList.get(position).getType().equals("电子钱包消费")) {
				viewHolder.item_tradin_consumption_type_txt.setText("消费");
				viewHolder.item_tradin_consumption_money_txt.setTextColor(Color.parseColor("#34914E"));
				// Same trimming as the top-up branch, but with a minus sign.
				if (bList.get(position).getMoney().contains("元")) {
					String money = bList.get(position).getMoney();
					viewHolder.item_tradin_consumption_money_txt.setText("-" + money.substring(0, money.length() - 1));
				} else
					viewHolder.item_tradin_consumption_money_txt.setText("-" + bList.get(position).getMoney());
			}
		}
		viewHolder.item_tradin_consumption_day_txt.setText(bList.get(position).getDay());
		viewHolder.item_tradin_consumption_time_txt.setText(bList.get(position).getTime());

		return convertView;
	}

	class ViewHolder {
		public TextView item_tradin_consumption_type_txt;// 消费类型
		public TextView item_tradin_consumption_day_txt;// 消费的日期
		public TextView item_tradin_consumption_time_txt;// 消费的时间
		public TextView item_tradin_consumption_money_txt;// 消费金额
	}
}
