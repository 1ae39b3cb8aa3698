/*
 * Renders TradeData transactions as rows with an amount, a formatted time and a success or failure
 * marker. getView reads each entry through getItem, which gives null for an out-of-range index or
 * a null entry, and such rows are left unbound. Views are cached in a MessHold kept in the row's
 * tag.
 */
package com.pelledex.hft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.TradeData;

import java.util.List;

public class Tradapter extends BaseAdapter {

	Context context;

	List<TradeData> tdlist;

	public Tradapter(Context mContxt, List<TradeData> list) {
		super();
		this.context = mContxt;
		this.tdlist = list;
	}

	@Override
	public int getCount() {
		return tdlist.size();
	}

	@Override
	public Object getItem(int position) {
		// Null is returned both past the end and for a null element, so callers need only one
		// check.
		return tdlist.size() > position && tdlist.get(position)!=null ? tdlist.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int p, View conver, ViewGroup arg2) {
		MessHold mess = null;
		if (conver == null) {
			conver = LayoutInflater.from(context).inflate(
					R.layout.item_list_trade, null);
			mess = new MessHold();
			mess.trabe_sum = (TextView) conver.findViewById(R.id.trabe_sum);
			mess.trade_time = (TextView) conver.findViewById(R.id.trade_time);
			mess.trade_result_success_tex= (TextView) conver.findViewById(R.id.trade_result_success_tex);
			mess.trade_result_fail_tex= (TextView) conver.findViewById(R.id.trade_result_fail_tex);
			conver.setTag(mess);
		} else {
			mess = (MessHold) conver.getTag();
		}
		if(tdlist.size() > p){
			if(getItem(p) != null){
				TradeData tradeData=(TradeData) getItem(p);
			// An empty amount shows only the ¥ sign.
			if (!TextUtils.isEmpty(tradeData.getTrad_sum())) {
				mess.trabe_sum.setText("¥ "+tradeData.getTrad_sum());
			}else{
				mess.trabe_sum.setText("¥");
			}
			if (!TextUtils.isEmpty(tradeData.getTrad_time())) {
				String trad_time = tradeData.getTrad_time();
				// The time string is read by position: characters 4–5 give the month, 6–7 the day,
				// 8–9 the hour and 10–11 the minute. A value of 12 or more characters renders as
				// MM月dd日  HH:mm, and a shorter value sets no time.
				if (trad_time != null && trad_time.length() >= 12) {
					mess.trade_time.setText(trad_time.substring(4, 6)+"月"
							+ trad_time.substring(6, 8) +"日  "
							+ trad_time.substring(8, 10) +":"
							+ trad_time.substring(10, 12));
				}
			}else{
				// With no time, a row that also has no amount is labelled 异常交易 (abnormal
				// transaction); a row with an amount gets an empty time.
				if(TextUtils.isEmpty(tradeData.getTrad_sum())){
					mess.trade_time.setText("异常交易");
				}else{
					mess.trade_time.setText("");
				}
				
			}
			
			
			String result=tradeData.getTrade_result();
			// Only the exact result "0" counts as success; null, empty or any other value shows
			// the failure marker.
			if (!TextUtils.isEmpty(result)&&"0".equals(result)) {
				mess.trade_result_success_tex.setVisibility(View.VISIBLE);
				mess.trade_result_fail_tex.setVisibility(View.GONE);
			}else{
				mess.trade_result_success_tex.setVisibility(View.GONE);
				mess.trade_result_fail_tex.setVisibility(View.VISIBLE);
			}
			}
		}
		
		return conver;
	}

	class MessHold {
		TextView trabe_sum, trade_time,trade_result_success_tex,
		  trade_result_fail_tex;
	}

}
