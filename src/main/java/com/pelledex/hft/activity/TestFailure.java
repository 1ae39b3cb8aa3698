/*
 * Shows the outcome of a two-part device check, one part for the query function and one for the
 * recharge function, and reports it to a server. onCreate stores the launching Intent in it and
 * then runs init. init wires two buttons, posts device and test details through NetWork, and picks
 * icons and texts from the "read" and "load" extras. The HTTP callback only logs the reply, so the
 * screen does not depend on the upload.
 */
package com.pelledex.hft.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class TestFailure extends MyBaseActivity {

	/**
	 * The query pair and the recharge pair each get a success or failure icon and a message in
	 * init.
	 */
	private ImageView function_query_imgae, function_Recharge_imgae;
	private TextView function_query_tv, function_Recharge_tv;
	HttpHandler<String> handler ;
	private String resultRead,resultLoad;
	/**
	 * Launching Intent, set in onCreate before init runs; both the scheme button handler and
	 * NetWork read extras from it.
	 */
	Intent it;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detection);
		it = getIntent();
		init();
	}

	void init() {
		function_query_imgae = (ImageView) findViewById(R.id.function_query_imgae);
		function_Recharge_imgae = (ImageView) findViewById(R.id.function_Recharge_imgae);
		function_query_tv = (TextView) findViewById(R.id.function_query_tv);
		function_Recharge_tv = (TextView) findViewById(R.id.function_Recharge_tv);
		findViewById(R.id.detection_Scheme_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent its = new Intent(TestFailure.this, SchemeActivity.class);
				// Passes the "setting" flag on as "1", or as "0" for any other value.
				if (it.getStringExtra("setting").equals("1")) {
					its.putExtra("setting", "1");
				}else {
					its.putExtra("setting", "0");
				}
				startActivity(its);
			}
		});
		findViewById(R.id.detection_Re_testing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen, returning to the activity that started it so the test can be
				// run again from there.
				finish();
			}
		});
		resultRead = getIntent().getStringExtra("read");
		resultLoad = getIntent().getStringExtra("load");
		// Sends the report before the views are filled in; the request completes through
		// callbacks, so the setup below does not wait for it.
		NetWork();
		Log.e("Failure", "resultRead"+resultRead+"      resultLoad"+resultLoad);
		// "0" marks a passing check and "1" a failing one, so read "0" with load "1" shows query
		// passed and recharge failed; any other combination leaves the layout's own icons and
		// texts.
		if (resultRead.equals("0") && resultLoad.equals("1")) {
			function_query_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_succes_img));
			function_Recharge_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_failure_img));
			function_query_tv.setText("恭喜你！检测成功！");
			function_Recharge_tv.setText("经检测,您的充值功能可能无法使用。\n(以实际结果为准)");
		}else if (resultRead.equals("1") && resultLoad.equals("0")) {
			function_query_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_failure_img));
			function_Recharge_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_succes_img));
			function_query_tv.setText("经检测,您的查询功能可能无法使用。\n(以实际结果为准)");
			function_Recharge_tv.setText("恭喜你！检测成功！");
		}
		else if (resultRead.equals("1") && resultLoad.equals("1")) {
			function_query_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_failure_img));
			function_Recharge_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_failure_img));
			function_query_tv.setText("经检测,您的查询功能可能无法使用。\n(以实际结果为准)");
			function_Recharge_tv.setText("经检测,您的充值功能可能无法使用。\n(以实际结果为准)");
		}
	}
	private void NetWork() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// The empty-string prefix turns each value into a String, so a missing extra is sent as
		// the text "null".
		params.addBodyParameter("mobile_info","" + Build.MODEL);
		Log.e("mobile_info", Build.MODEL+"");
		params.addBodyParameter("os_info","" +  Build.VERSION.RELEASE);
		Log.e("os_info", Build.VERSION.RELEASE+"");
		params.addBodyParameter("app_info", "" + getVerName(this));
		Log.e("app_info", getVerName(this));
		// Uses the "readResult" and "loadResult" extras, which are separate from the "read" and
		// "load" flags that drive the display.
		params.addBodyParameter("query_result", ""+it.getStringExtra("readResult"));
		Log.e("query_result", "" + it.getStringExtra("readResult"));
		params.addBodyParameter("charge_result", ""+it.getStringExtra("loadResult"));
		Log.e("charge_result", "" + it.getStringExtra("loadResult"));
		handler = http.send(HttpRequest.HttpMethod.POST, MyContents.HFT_FunctionData, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {	
				Log.e("-----检测数据：----->",responseInfo.result);
				
			}

		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the superclass, so the inherited Activity key handling is
		// skipped for every key.
		return false;
	}
	/**
	 * Looks up the fixed package "com.pelledex.hft" rather than the context's own package. Returns
	 * "" when that package is not found.
	 */
	public static String getVerName(Context context) {
		// Stays "" if the lookup throws, and that empty value is what callers then receive.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"com.pelledex.hft", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("msg", e.getMessage());
		}
		return verName;
	}
}
