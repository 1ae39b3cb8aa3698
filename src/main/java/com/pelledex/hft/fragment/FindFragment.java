/*
 * Shows a page of six tappable rows, and each tap opens a different activity. onCreateView
 * inflates the layout and hands it to init, which finds each row and makes this fragment their
 * shared click listener. onClick then picks the activity by the tapped view's id. onResume and
 * onPause are paired, so NFC foreground dispatch and the analytics page timer run only while the
 * fragment is in the foreground.
 */
package com.pelledex.hft.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelledex.hft.R;
import com.pelledex.hft.activity.ChargePointActivity;
import com.pelledex.hft.activity.ConsumePointActivity;
import com.pelledex.hft.activity.FavorableActivity;
import com.pelledex.hft.activity.NoticeActivity;
import com.pelledex.hft.activity.QuestionActivity;
import com.pelledex.hft.activity.WeatherActivity;
import com.pelledex.hft.base.MyBaseFragment;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.umeng.analytics.MobclickAgent;

public class FindFragment extends MyBaseFragment implements View.OnClickListener{
	
	private View findView;
	private LinearLayout frg_find_page1;
	private LinearLayout frg_find_page2;
	private LinearLayout frg_find_page3;
	private LinearLayout frg_find_page4;
	private LinearLayout frg_find_page5;
	private LinearLayout frg_weather_page4;
	
	public int stype = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		findView = inflater.inflate(R.layout.frg_find, container,false);
		init(findView);
		return findView;
	}

	/**
	 * Must run on the freshly inflated layout; if the layout lacks any of these ids, findViewById
	 * returns null and the matching setOnClickListener call throws.
	 */
	void init(final View v){
		frg_find_page1 = (LinearLayout)v.findViewById(R.id.frg_find_page1);
        frg_find_page2 = (LinearLayout)v.findViewById(R.id.frg_find_page2);
        frg_find_page3 = (LinearLayout)v.findViewById(R.id.frg_find_page3);
        frg_find_page4 = (LinearLayout)v.findViewById(R.id.frg_find_page4);
        frg_find_page5 = (LinearLayout)v.findViewById(R.id.frg_find_page5);
        frg_weather_page4 = (LinearLayout)v.findViewById(R.id.frg_weather_page4);
        
        frg_find_page1.setOnClickListener(this);
        frg_find_page2.setOnClickListener(this);
        frg_find_page3.setOnClickListener(this);
        frg_find_page4.setOnClickListener(this);
        frg_find_page5.setOnClickListener(this);
        frg_weather_page4.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {

		// Every row shares this one listener, so the view id is the only way to tell them apart.
		// Case order does not matter because the ids are distinct, and taps from any other view
		// fall to default and are ignored.
		switch (view.getId()) {
		case R.id.frg_find_page1:
			Intent itnt =new Intent(getActivity(),ChargePointActivity.class);
			startActivity(itnt);
			break;
			//附近合作商
		case R.id.frg_find_page2:
			Intent it = new Intent(getActivity(),ConsumePointActivity.class);
			startActivity(it);
			break;
			//通知公告
		case R.id.frg_find_page3:
			Intent noticeIntent = new Intent(getActivity(),NoticeActivity.class);
			startActivity(noticeIntent);
			break;
			//天气预报
		case R.id.frg_weather_page4:
			Intent weatherIntent = new Intent(getActivity(),WeatherActivity.class);
			startActivity(weatherIntent);
			break;
			//优惠活动
		case R.id.frg_find_page4:
			Intent st = new Intent(getActivity(),FavorableActivity.class);
			startActivity(st);
			break;
			//问题反馈
		case R.id.frg_find_page5:
			Intent intent = new Intent(getActivity(),QuestionActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Enabled here and disabled in onPause so the host activity holds NFC foreground dispatch
		// only while this page is resumed.
		NFCCardManager.enableForegroundDispatch(getActivity());
		MobclickAgent.onPageStart("FindFragment"); // 统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(getActivity());
		MobclickAgent.onPageEnd("FindFragment");
	}
}
