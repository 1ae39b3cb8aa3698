/*
 * Splash screen that routes the user after a fixed delay. When the "login" preference equals "yes"
 * it opens MainActivity after 1.5 seconds and passes on the "flag" extra; otherwise it opens
 * NavigationPageActivity after 3 seconds. When launched without a non-empty "flag" extra, it also
 * posts a banner request and stores the raw response under "image" in preferences. The request is
 * not awaited and the delay starts right away, so navigation can happen before or after the
 * response is saved.
 */
package com.pelledex.hft.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.base.MyHFTApplication;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 欢迎页
 * 
 */
public class LoadingActivity extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		flag=getIntent().getStringExtra("flag");
		if(TextUtils.isEmpty(flag)){
			IMGNetWork();
		}

		gotoActivity();
	}

	private void gotoActivity() {
		// A missing preference yields the default "null", which takes the navigation path like any
		// value other than "yes".
		if (SharedPreferencesUtils.getString(this, "login", "null").equals("yes")) {
			toMainActivity();
		} else {
			toNavigation();
		}

	}

	private String flag="";
	/**
	 * activity生成MainActivity
	 */
	@SuppressLint("HandlerLeak")
	private void toMainActivity() {
		// The Handler binds to the looper of the thread that creates it, here the UI thread in
		// onCreate, so the next screen is started there.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
				intent.putExtra("flag", flag);
				startActivity(intent);
				MyHFTApplication.getInstance().finishAllActivity(LoadingActivity.this);
			};
		};
		int msgWhat = 0; // 消息标识
		long delayMillis = 1500; // 延迟时间
		handler.sendEmptyMessageDelayed(msgWhat, delayMillis);
	}

	/**
	 * activity生成NavigationPageActivity
	 */
	@SuppressLint("HandlerLeak")
	private void toNavigation() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(LoadingActivity.this, NavigationPageActivity.class);
				startActivity(intent);
				MyHFTApplication.getInstance().finishAllActivity(LoadingActivity.this);
			};
		};
		int msgWhat = 0; // 消息标识
		long delayMillis = 3000; // 延迟时间
		handler.sendEmptyMessageDelayed(msgWhat, delayMillis);
	}

	private void IMGNetWork() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, MyContents.HFT_Banner, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only the raw body is saved; on failure nothing is written, so any earlier stored
				// value stays.
				SharedPreferencesUtils.saveString(LoadingActivity.this, "image", responseInfo.result);

			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});

	}
}
