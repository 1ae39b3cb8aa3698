/*
 * Shows one bus plan received as the "buspath" Parcelable extra. Its steps fill OtherAdapter's
 * list. A summary line joins the short name of each bus line with arrows and adds the duration in
 * minutes and the walking distance in metres. NFC foreground dispatch is on only while the screen
 * is resumed, alongside analytics paging.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.route.BusPath;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.OtherAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 其他方案
 * 
 */
public class BusOtherPlan extends MyBaseActivity {
	private ListView mListView;// 方案列表
	private OtherAdapter otherAdapter;// 适配器
	private TextView title_middle_text;// 中间的文字
	private ImageView title_left_img;// 左边的图片
	private TextView other_path_time;// 耗时
	private TextView other_path_length;// 路程长度
	private TextView other_path_tv;// 文字显示
	private BusPath busPath;
	/**
	 * Grows with each bus line name plus arrow; it starts empty for each activity instance.
	 */
	String path = "";
	String arrow = "→";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_other_plan);
		init();
	}

	/**
	 * 初始化控件
	 */
	void init() {
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("公交换乘方案");
		other_path_tv = (TextView) findViewById(R.id.other_path_tv);
		other_path_time = (TextView) findViewById(R.id.other_path_time);
		other_path_length = (TextView) findViewById(R.id.other_path_length);
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 得到意图传递过来的数据
		busPath = getIntent().getParcelableExtra("buspath");
		mListView = (ListView) findViewById(R.id.bus_onther_list);
		otherAdapter = new OtherAdapter(this, busPath.getSteps());
		mListView.setAdapter(otherAdapter);

		for (int i = 0; i < busPath.getSteps().size(); i++) {
			// Walking-only steps have no bus line and are left out of the summary.
			if (busPath.getSteps().get(i).getBusLine() != null) {
				String[] lineParts = busPath.getSteps().get(i).getBusLine().getBusLineName().replace("(", ",")
						.split(",");
				path = path + lineParts[0] + arrow;
			}
		}
		// Drops the one-char trailing arrow; a plan without a bus step keeps the empty path.
		String bestResult = path.isEmpty() ? path : path.substring(0, path.length() - 1);
		other_path_tv.setText(bestResult);
		// Duration is divided as seconds with integer division: 1250 / 60 gives 20, and the
		// remainder is dropped.
		other_path_time.setText("约" + busPath.getDuration() / 60 + "分钟");
		// The cast truncates, so 312.8 metres shows as 312.
		other_path_length.setText("步行" + (int) busPath.getWalkDistance() + "米");

	}

	protected void onPause() {
		super.onPause();
		// Paired with enableForegroundDispatch in onResume, so the NFC dispatch never outlives the
		// visible screen.
		NFCCardManager.disableForegroundDispatch(this);
		MobclickAgent.onPageEnd("详细的路线方案界面");
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("详细的路线方案界面");
		MobclickAgent.onResume(this);
	}
}
