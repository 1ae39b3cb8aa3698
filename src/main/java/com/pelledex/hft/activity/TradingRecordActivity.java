/*
 * Shows the trade records stored in the local xUtils database as a list, most recent insertion
 * order reversed so the last returned record sits on top, and opens a detail screen for a tapped
 * row. init builds the adapter over the list field, then initData fills that same list and
 * notifies the adapter, so the adapter and the click handler read one shared list. When launched
 * with the "from" extra equal to "main" and at least one record exists, it immediately opens the
 * detail screen for the top record.
 */
package com.pelledex.hft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.adapter.Tradapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.TradeData;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易记录
 */
public class TradingRecordActivity extends MyBaseActivity implements
		View.OnClickListener {

	private TextView title_middle_text;
	private ImageView title_left_img;
	private ListView tradList;
	private Tradapter mAdapter;
	/**
	 * Passed by reference to Tradapter, so adding to this list and then calling
	 * notifyDataSetChanged is how rows appear.
	 */
	private List<TradeData> list=new ArrayList<TradeData>();
	private String fromStr = "";// 来源页面标识
	private TextView trade_no_data_tex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trading_record);
		init();
	}


	private void init() {
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("充值记录");
		
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);
		trade_no_data_tex = (TextView) findViewById(R.id.trade_no_data_tex);

		tradList = (ListView) findViewById(R.id.tradList);
		
		mAdapter = new Tradapter(TradingRecordActivity.this, list);
		tradList.setAdapter(mAdapter);
		tradList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//详细记录界面
				Intent intent = new Intent(TradingRecordActivity.this,
						MyOrderInfoActivity.class);
				// position indexes this list directly, which lines up with the rows because the
				// adapter was built over the same list instance.
				intent.putExtra("order", list.get(position));
				startActivity(intent);
			}
		});
		initData();
	}

	private void initData() {
		DbUtils dbUtils = DbUtils.create(this);
		try {
			List<TradeData> datas = dbUtils.findAll(TradeData.class);
			if (datas != null) {
				for (TradeData data : datas) {
					// Inserting each record at index 0 reverses the order findAll returned, e.g.
					// records A, B, C end up as C, B, A.
					list.add(0, data);
				}
				mAdapter.notifyDataSetChanged();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Runs even when the query threw, so a failed read shows the empty-state text instead of a
		// blank list.
		if(list.size() == 0){
			trade_no_data_tex.setVisibility(View.VISIBLE);
			tradList.setVisibility(View.GONE);
		}else{
			trade_no_data_tex.setVisibility(View.GONE);
			tradList.setVisibility(View.VISIBLE);
		}
		
		fromStr = getIntent().getStringExtra("from");
		// isEmpty also covers a missing extra (null) before equals is called.
		if (!TextUtils.isEmpty(fromStr) && fromStr.equals("main")) {
			if(list.size() > 0){
				Intent intent = new Intent(this, MyOrderInfoActivity.class);
				intent.putExtra("order", list.get(0));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img:
			finish();
			break;
		}
	}
}
