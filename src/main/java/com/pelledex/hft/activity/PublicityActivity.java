/*
 * Shows a web page whose address and optional title come from the launching Intent's "url" and
 * "title" extras. It loads the page only when the network check does not return 0; otherwise it
 * shows a long toast and leaves the view empty. The back arrow in the title bar closes the screen.
 */
package com.pelledex.hft.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.ProgressWebView;
import com.pelledex.hft.utils.CommonUtil;

public class PublicityActivity extends MyBaseActivity implements View.OnClickListener{
	private ProgressWebView webview;
	private ImageView title_left_img;
	private TextView title_middle_text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publicity);
		init();
	}
	/**
	 * Looks up the views, sets the title, wires the back arrow and then decides whether to load.
	 * The title extra is applied only when it is non-empty, so the layout's default title text
	 * stays otherwise.
	 */
	@SuppressLint("ShowToast") 
	void init(){
			webview = (ProgressWebView) findViewById(R.id.prog_web);
			title_middle_text = (TextView) findViewById(R.id.title_middle_text);
			if(!TextUtils.isEmpty(getIntent().getStringExtra("title"))){
				title_middle_text.setText(getIntent().getStringExtra("title"));
			}
			title_left_img = (ImageView) findViewById(R.id.title_left_img);
			title_left_img.setVisibility(View.VISIBLE);
			title_left_img.setOnClickListener(this);
			// A result of 0 from the network check counts as offline; in that case web() is never
			// called.
			if(CommonUtil.isNetworkAvailable(PublicityActivity.this)==0){
				Toast.makeText(PublicityActivity.this, "网络异常，请检查网络或稍后重试", Toast.LENGTH_LONG).show();
			}else{
				web();
			}
	}
	/**
	 * Reads the "url" extra, configures the WebView and starts loading it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void web() {
		String picUrl = getIntent().getStringExtra("url");
		Log.e("PICURL---------------",picUrl);
		webview.getSettings().setJavaScriptEnabled(true);
		// Wide-viewport and overview mode together make the page start zoomed out to fit the
		// screen width.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		// 设置WebView可缩放
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.loadUrl(picUrl);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 点击链接后继续在WebView中打开
				view.loadUrl(url);
				return true;
			}
		});

	}
	/**
	 * Only the title-bar back arrow is handled; it finishes the activity.
	 */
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
}
