/*
 * Shows an "about us" text. On create it shows the JSON cached under preference key "about", or
 * the built-in about_con when none is cached, then posts to HFT_ABOUS. Success caches the raw
 * response and redisplays it; failure makes the same cached-or-default choice again. initData
 * parses the JSON into MyHttpResult and falls back to about_con when parsing or retdata gives
 * null. Tapping the phone text opens a confirm dialog whose dial button places a call.
 */
package com.pelledex.hft.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.MyHttpResult;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们的界面
 * 
 */
public class AboutUsActivity extends MyBaseActivity implements View.OnClickListener {
	private ImageView title_left_img;// 左边的图片
	private TextView title_middle_text;// 中间的文字
	private TextView ac_aboutus_phone;
	private TextView about_us_tex;
	private String about_con = "        合肥“示例卡”项目是合肥市信息化建设的重点项目之一，也是一项“便民、利民、惠民”工程。它是应用现代智能卡、网络通信和计算机技术，整合公共交通、公用事业缴费、小额消费支付等公共服务领域的社会资源，为市民提供方便、快捷的电子支付手段而建立的应用平台。";

	/**
	 * NEGATIVE starts ACTION_CALL, which Android allows only with the CALL_PHONE permission;
	 * POSITIVE just closes the dialog.
	 */
	@SuppressWarnings("deprecation")
	private DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {// 在这里对事件进行处理
			case DialogInterface.BUTTON_NEGATIVE:
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));
				startActivity(intent);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_aboutus_xml);
		init();
	}

	private void init() {
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("关于我们");

		ac_aboutus_phone = (TextView) findViewById(R.id.ac_aboutus_phone);
		ac_aboutus_phone.setOnClickListener(this);

		about_us_tex = (TextView) findViewById(R.id.about_us_tex);
		// Reads the cache before the request, so text shows before the network replies.
		String tex = SharedPreferencesUtils.getString(this, "about", "");
		if (TextUtils.isEmpty(tex)) {
			about_us_tex.setText(about_con);
		} else {
			initData(tex);
		}

		NetWork();
	}

	private void NetWork() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, MyContents.HFT_ABOUS, new RequestCallBack<String>() {
			@SuppressLint("NewApi")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Stores the raw body before parsing, so a body that fails to parse is cached too
				// and later shows the default text.
				SharedPreferencesUtils.saveString(AboutUsActivity.this, "about", responseInfo.result);
				initData(responseInfo.result);
			}

			@SuppressLint("NewApi")
			@Override
			public void onFailure(HttpException error, String msg) {
				String tex = SharedPreferencesUtils.getString(AboutUsActivity.this, "about", "");
				if (TextUtils.isEmpty(tex)) {
					about_us_tex.setText(about_con);
				} else {
					initData(tex);
				}
			}
		});
	}

	private void initData(String con) {
		MyHttpResult httpResult = GsonUtils.json2Bean(con, MyHttpResult.class);
		if (httpResult != null) {
			if (httpResult.retdata != null) {
				about_us_tex.setText(httpResult.retdata.content);
			} else {
				about_us_tex.setText(about_con);
			}
		} else {
			about_us_tex.setText(about_con);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ac_aboutus_phone:
			CustomDialog.Builder builder = new CustomDialog.Builder(AboutUsActivity.this);
			builder.setTitle("提示");
			builder.setMessage("是否要拨打电话");
			// Labels are set against their roles: the positive button reads "取消" (cancel) and
			// dismisses, while the negative reads "拨打" (dial) and calls.
			builder.setPositiveButton("取消", dialogButtonClickListener);
			builder.setNegativeButton("拨打", dialogButtonClickListener);
			builder.create(0).show();
			break;
		case R.id.title_left_img:
			finish();
			break;
		}
	}

	protected void onResume() {
		super.onResume();
		// The page name must match the one in onPause so analytics pairs start and end.
		MobclickAgent.onPageStart("关于我们");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("关于我们");
		MobclickAgent.onPause(this);
	}
}
