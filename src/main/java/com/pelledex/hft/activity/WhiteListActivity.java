/*
 * Lists supported device brands from a server response, caching the latest non-empty body in
 * SharedPreferences under the class-name key. initView renders the cached body first, then
 * onCreate calls getData, which posts to the service and on success saves and re-renders through
 * updateView. updateView parses the JSON into MyHttpResult and replaces the list contents only
 * when retcode is "0000" and a brand list is present; otherwise it toasts the server message.
 */
package com.pelledex.hft.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.WhiteListAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.MyHttpResult;
import com.pelledex.hft.entity.WhiteModel;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * 支持的机型
 */
public class WhiteListActivity extends MyBaseActivity implements View.OnClickListener {

	private TextView title_middle_text;
	private ImageView title_left_img;
	private PinnedHeaderListView white_list;
	private WhiteListAdapter mAdapter;
	private List<WhiteModel> mList;
	
	private LinearLayout ac_white_line,white_no_data_li;
	private ProgressDialog dialog;

	private Button frag_weather_updata_btn;
	/**
	 * Preference key for the cached response; reading it with default "" makes a first run look
	 * the same as an empty cache.
	 */
	private String key = "WhiteListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_white_list_lay);
		
		initView();
		
		getData();
	}

	private void initView() {
		
		white_no_data_li = (LinearLayout) findViewById(R.id.white_no_data_li);
		
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("支持机型");
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setOnClickListener(this);
		title_left_img.setVisibility(View.VISIBLE);
		
		white_list = (PinnedHeaderListView) findViewById(R.id.white_list);
		mList = new ArrayList<WhiteModel>();
		// The adapter keeps mList, so updateView refreshes rows by editing this list and
		// notifying.
		mAdapter = new WhiteListAdapter(mList, this);
		white_list.setAdapter(mAdapter);
		
		ac_white_line = (LinearLayout) findViewById(R.id.ac_white_line);
		
		frag_weather_updata_btn = (Button) findViewById(R.id.frag_weather_updata_btn);
		frag_weather_updata_btn.setOnClickListener(this);
		
		String con = SharedPreferencesUtils.getString(this, key, "");
		updateView(con);
	}
	
	private void getData(){
		dialog = new ProgressDialog(WhiteListActivity.this);
		dialog.setMessage("加载中...");
		dialog.show();
		
		HttpUtils http = new HttpUtils();

		http.send(HttpRequest.HttpMethod.POST,
				MyContents.HFT_WHITE_LIST,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						dialog.dismiss();
						// An empty body is neither cached nor shown, so the earlier cache and rows
						// survive.
						if (!TextUtils.isEmpty(responseInfo.result)) {
							SharedPreferencesUtils.saveString(WhiteListActivity.this, key, responseInfo.result);
							updateView(responseInfo.result);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure only closes the dialog; whatever updateView drew from the cache
						// stays on screen.
						dialog.dismiss();
					}
				});
	}
	
	private void updateView(String con){
		// The no-data panel needs both an empty string and no network; in every other case the
		// list panel is shown and con is parsed, even when it is empty.
		if(TextUtils.isEmpty(con) && CommonUtil.isNetworkAvailable(WhiteListActivity.this) == 0){
			ac_white_line.setVisibility(View.GONE);
			white_no_data_li.setVisibility(View.VISIBLE);
		}else{
			ac_white_line.setVisibility(View.VISIBLE);
			white_no_data_li.setVisibility(View.GONE);
			
			MyHttpResult result = GsonUtils.json2Bean(con, MyHttpResult.class);
			// A null parse result returns with the list panel visible and its current rows
			// unchanged.
			if(result == null){
				return;
			}
			if("0000".equals(result.retcode) && result.retdata != null && result.retdata.brandList != null){
				// The list is cleared here so a new result replaces the old entries rather than
				// appending to them, and a failed one leaves them shown.
				mList.clear();
				for(WhiteModel model:result.retdata.brandList){
					mList.add(model);
				}
				mAdapter.notifyDataSetChanged();
			}else{
				// Shown for any code other than "0000" and also when retdata or its brand list is
				// missing, leaving the current rows in place.
				showToast(result.retmsg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img:
			finish();
			break;
		case R.id.frag_weather_updata_btn:
			//重新加载
			getData();
			break;
		}
	}
}
