/*
 * Displays the page whose URL arrives in the "Ct_url" extra in a WebView with zoom and JavaScript
 * enabled. NFC foreground dispatch and analytics page tracking are switched on in onResume and off
 * in onPause, so both are active only while this screen is in the foreground.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.umeng.analytics.MobclickAgent;

public class WebActivity extends MyBaseActivity implements View.OnClickListener {
	private TextView title_middle_text;
	private ImageView title_left_img;
	private WebView webView;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notic_webview);
		
		// The offline check only warns; init still runs and the WebView still attempts the load.
		if(CommonUtil.isNetworkAvailable(this) == 0){
			showToast(R.string.http_error);
		}
		init();
	}

	void init() {
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("最新动态");
		webView = (WebView) findViewById(R.id.notic_webview);

		url = getIntent().getStringExtra("Ct_url");
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the enable call in onResume so foreground dispatch stops before another
		// activity takes the foreground.
		NFCCardManager.disableForegroundDispatch(this);
		MobclickAgent.onPageEnd("公告内容页面");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("公告内容页面");
		MobclickAgent.onResume(this);
	}
}
