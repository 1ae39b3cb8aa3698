/*
 * Shows the result of a top-up: the charged amount from the "balance" extra and an animated card
 * balance from the "CardBalance" extra. It then posts the device model, OS release, app version
 * and charge amount to the server in the background. Analytics page timing and NFC foreground
 * dispatch are both started in onResume and stopped in onPause. Back-key presses do not reach the
 * base class, so the confirm button is the way to close it.
 */
package com.pelledex.hft.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.CountView;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

/**
 * 充值成功
 */
public class SuppSuccessActivity extends MyBaseActivity implements View.OnClickListener {
	private ImageView ac_chong_sure_btn;
	private TextView title_middle_text;
	private String mobile_info;
	private String os_info;
	private String app_info;
	private String charge_amount;
	private LinearLayout total_money_li;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_chongzhi_lay);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("充值状态");
		ac_chong_sure_btn = (ImageView) findViewById(R.id.ac_chong_sure_btn);
		ac_chong_sure_btn.setOnClickListener(this);
		total_money_li = (LinearLayout) findViewById(R.id.total_money_li);
		Intent intent = getIntent();
		// Must run before updateData, because it sets charge_amount, which the request sends. If
		// "balance" is missing or empty, charge_amount stays null.
		setUserView(intent);
		mobile_info = Build.MODEL;
		os_info = Build.VERSION.RELEASE;
		app_info = getAppVersionName(SuppSuccessActivity.this);
		updateData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_chong_sure_btn:
			finish();
			break;

		default:
			break;
		}

	}

	private void setUserView(Intent intent) {
		// If the amount contains "元", its last character is dropped before parsing. "50.00元"
		// becomes 50.0 and shows as "50.0元". A plain "50" also shows as "50.0元". The remaining
		// text must parse as a number.
		if (getIntent().getStringExtra("balance") != null && getIntent().getStringExtra("balance").length() > 0) {
			charge_amount = getIntent().getStringExtra("balance");
			Log.e("充值金额", charge_amount);
			if (charge_amount.contains("元")) {
				String substring = charge_amount.substring(0, charge_amount.length() - 1);
				double d = Double.parseDouble(substring);
				((TextView) findViewById(R.id.ac_chong_count_tex)).setText(d+"元");
			} else {
				double d = Double.parseDouble(charge_amount);
				((TextView) findViewById(R.id.ac_chong_count_tex)).setText(d+"元");
			}
		}
		// With no card balance, the total row is hidden. Otherwise the last character is always
		// dropped before parsing, so "12.5元" animates to 12.5.
		String cardBalance = getIntent().getStringExtra("CardBalance");
		if(TextUtils.isEmpty(cardBalance)){
			total_money_li.setVisibility(View.GONE);
		}else {
			((CountView) findViewById(R.id.ac_chong_all_count_tex)).showNumberWithAnimation(Float.parseFloat(cardBalance.substring(0, cardBalance.length() - 1)));
		}
	}
	/**
	 * Returning false without calling super keeps the base class's back-key handling from running
	 * on this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * The pause calls mirror the ones in onResume, so the page timing and NFC dispatch stay
	 * paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(this);
		MobclickAgent.onPageEnd("充值成功"); 
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("充值成功"); 
		MobclickAgent.onResume(this);
	}
	/**
	 * Sends the values gathered in onCreate as POST body fields. A successful response is only
	 * logged; a failure dismisses any dialog through the base class and shows the network error
	 * toast.
	 */
	private void updateData() {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile_info", mobile_info);
		params.addBodyParameter("os_info", os_info);
		params.addBodyParameter("app_info", app_info);
		params.addBodyParameter("charge_amount", charge_amount);
		utils.send(HttpRequest.HttpMethod.POST, MyContents.UPDATE_INFO, params,
				new RequestCallBack<String>() { 
					@Override
					public void onFailure(HttpException error, String msg) {
						dismissDia();
						Log.i("tag", "------提交失败-------->>"+ msg);
						showToast(R.string.http_error);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("tag", "------提交成功---------->>"+responseInfo.result);
					}
				});

	}
	
	
	
	/**
	 * Returns the version name of the package "com.pelledex.hft". It returns "" when the name is
	 * empty or when the lookup throws.
	 */
	private String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo("com.pelledex.hft", 0);
			versionName = packageInfo.versionName;
			if (TextUtils.isEmpty(versionName)) {
				return "";
			}
		} catch (Exception e) {
			// A failed lookup is only printed, and versionName keeps its initial "".
			e.printStackTrace();
		}
		return versionName;
	}

}
