/*
 * Runs a four-page swipe guide built from inflated layouts in a ViewPager, with both exit buttons
 * on the last page. Starting the test opens FunctionTest, while skipping asks for confirmation in
 * a dialog and then opens MainActivity. Either exit stores "login" = "yes" in shared preferences
 * and finishes this screen, and key events are kept from the default handling.
 */
package com.pelledex.hft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationPageActivity extends MyBaseActivity implements
		View.OnClickListener {
	private View navView1, navView2, navView3, navView4;
	private List<View> views = new ArrayList<View>();
	private ViewPager viewPager;
	private MyAdapter adapter;
	private LayoutInflater inflater;
	private Button ac_navigation_start_btn, ac_navigation_pass_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_navigation_page);

		viewPager = (ViewPager) findViewById(R.id.ac_navigation_viewpage);
		inflater = LayoutInflater.from(this);
		navView1 = inflater.inflate(R.layout.ac_navigation_1, null);
		navView2 = inflater.inflate(R.layout.ac_navigation_2, null);
		navView3 = inflater.inflate(R.layout.ac_navigation_3, null);
		navView4 = inflater.inflate(R.layout.ac_navigation_4, null);
		// The buttons are looked up in navView4 rather than the activity, because that page is not
		// attached to the window until the pager instantiates it.
		ac_navigation_start_btn = (Button) navView4
				.findViewById(R.id.ac_navigation_start_btn);
		ac_navigation_start_btn.setOnClickListener(this);
		ac_navigation_pass_btn = (Button) navView4
				.findViewById(R.id.ac_navigation_pass_btn);
		ac_navigation_pass_btn.setOnClickListener(this);

		views.add(navView1);
		views.add(navView2);
		views.add(navView3);
		views.add(navView4);
		adapter = new MyAdapter(views);
		viewPager.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_navigation_start_btn:
			Intent it = new Intent(this, FunctionTest.class);
			startActivity(it);
			SharedPreferencesUtils.saveString(this, "login", "yes");
			finish();
			break;
		case R.id.ac_navigation_pass_btn:
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("离开将得不到检测结果\n确认放弃检测?");
			// Both buttons share one listener, which tells them apart by its which argument.
			builder.setPositiveButton("确定跳过", dialogButtonClickListener);
			builder.setNegativeButton("取消跳过", dialogButtonClickListener);
			builder.create(0).show();
			break;

		default:
			break;
		}

	}

	// 对话框点击监听器
	private DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// 关闭对话框
			dialog.dismiss();
			// Only the positive button leads on; the negative button falls to default, so it just
			// closes the dialog and the guide stays open.
			switch (which) {
			// 确定
			case DialogInterface.BUTTON_POSITIVE:

				Intent itInte = new Intent(NavigationPageActivity.this, MainActivity.class);
				startActivity(itInte);
				SharedPreferencesUtils.saveString(NavigationPageActivity.this, "login", "yes");
				finish();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns false without calling the superclass, so the activity's default key handling never
	 * runs for any key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 引导页屏蔽所有按键
		return false;
	}

	/**
	 * Serves the prebuilt page views directly: each page view is both what gets added to the pager
	 * and the key object returned for it.
	 */
	class MyAdapter extends PagerAdapter {
		List<View> sList = new ArrayList<View>();

		public MyAdapter(List<View> list) {
			// Keeps the caller's list reference, so this is the same list the activity filled.
			sList = list;
		}

		@Override
		public int getCount() {
			return sList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Container 是 viewPager

			((ViewPager) container).removeView(sList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(sList.get(position));
			return sList.get(position);
		}

	}
}
