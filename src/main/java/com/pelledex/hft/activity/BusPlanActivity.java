/*
 * Lists the bus route options from the BusRouteResult in the "bus" extra. Tapping row position
 * opens BusOtherPlan with that path as "buspath". NFC foreground dispatch and analytics paging
 * follow onResume and onPause.
 */
package com.pelledex.hft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.route.BusRouteResult;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.BusPlanAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 公交方案列表的类
 * 
 */
public class BusPlanActivity extends MyBaseActivity {

	private TextView title_middle_text;// 中间的文字
	private ImageView title_left_img;// 左边的图片
	private ListView busplanlist;// 列表的布局
	private Intent busIntent;// intent
	private BusRouteResult busRouteResult;// result
	private BusPlanAdapter busPlanAdapter;// adapter

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busplan_activity);
		init();
	}

	/**
	 * 初始化控件
	 */
	void init() {
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("公交方案");
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		busIntent = getIntent();
		// The extra must be present; if it is missing, the toString on the next line throws
		// NullPointerException.
		busRouteResult = busIntent.getParcelableExtra("bus");
		Log.e("tag", busRouteResult.toString());
		busPlanAdapter = new BusPlanAdapter(this, busRouteResult.getPaths());
		busplanlist = (ListView) findViewById(R.id.busplan_list);

		busplanlist.setAdapter(busPlanAdapter);
		busplanlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(BusPlanActivity.this, BusOtherPlan.class);
				// The position indexes getPaths() directly, which holds because the adapter is
				// built from that same list. The cast picks the Parcelable putExtra overload.
				it.putExtra("buspath", (Parcelable) busRouteResult.getPaths().get(position));
				startActivity(it);

			}
		});

	}

	protected void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(this);
		// This page name must equal the one in onResume for analytics to pair the calls.
		MobclickAgent.onPageEnd("方案列表界面面");
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("方案列表界面面");
		MobclickAgent.onResume(this);
	}

}
