/*
 * Shows the latest-news list. The first item of the server's information list becomes a header
 * with image and title, and the remaining items fill a ListView. On start, any cached JSON
 * response in shared preferences is rendered at once, then a network load runs. When offline, the
 * cache is reused, or an offline page with a refresh button is shown if nothing is cached. Each
 * successful response is cached under the same key before rendering, and tapping the header or a
 * list item opens WebActivity with that item's content link.
 */
package com.pelledex.hft.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.NoticAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.MyHttpResult;
import com.pelledex.hft.entity.NoticData;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Passed to WebActivity as the page title and to NetWork as its argument.
	 */
	private String tag = "最新消息";
	private TextView titleText;
	private BitmapUtils bitmapUtils;
	private LinearLayout not_network_notice_layout;// 断网提示页
	private LinearLayout nitice_con_li;

	private ListView newNotic_nlistview;
	private NoticAdapter noticAdapter;
	/**
	 * Backs the ListView adapter. updateView clears and refills it in place, so the adapter sees
	 * the new items after notifyDataSetChanged.
	 */
	private List<NoticData> dlist = new ArrayList<NoticData>();
	Button network_updata_btn;
	
	ProgressDialog dialog;
	String url;
	private ImageView notice_title_img;
	private TextView notice_title_tex;

	/**
	 * Shared-preferences key under which the raw JSON of the last successful response is stored.
	 */
	private String key = "NoticeActivity";

	/**
	 * Holds the header item. It starts as an empty instance and is replaced only when a response
	 * has at least one item.
	 */
	private NoticData noticData = new NoticData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_notice);
		initView();

	}

	public void initView() {
		
		bitmapUtils = new BitmapUtils(this);
		
		notice_title_img = (ImageView) findViewById(R.id.notice_title_img);
		notice_title_img.setOnClickListener(this);
		notice_title_tex = (TextView) findViewById(R.id.notice_title_tex);

		titleText = (TextView) findViewById(R.id.title_middle_text);
		titleText.setText("最新动态");
		not_network_notice_layout = (LinearLayout) findViewById(R.id.not_network_notice_layout);
		nitice_con_li = (LinearLayout) findViewById(R.id.nitice_con_li);

		network_updata_btn = (Button) findViewById(R.id.network_updata_btn);
		network_updata_btn.setOnClickListener(this);
		newNotic_nlistview = (ListView) findViewById(R.id.newNotic_nlistview);
		findViewById(R.id.title_left_img).setOnClickListener(this);
		findViewById(R.id.title_left_img).setVisibility(View.VISIBLE);

		noticAdapter = new NoticAdapter(this, dlist);
		newNotic_nlistview.setAdapter(noticAdapter);

		String con = SharedPreferencesUtils.getString(NoticeActivity.this,
				key, "");
		if (!TextUtils.isEmpty(con)) {
			updateView(con);
		}

		NetWork(tag);
		newNotic_nlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps straight into dlist because the header item is kept out of
				// that list.
				if (dlist != null && dlist.size() > 0) {
					Intent it = new Intent(NoticeActivity.this, WebActivity.class);
					it.putExtra("title", tag);
					it.putExtra("Ct_url", dlist.get(position).content_link);
					startActivity(it);
				}
			}
		});

	}

	public void onClick(View view) {
		Intent it = null;
		switch (view.getId()) {
		case R.id.title_left_img:
			finish();
			break;
		case R.id.notice_title_img:
			it = new Intent(NoticeActivity.this, WebActivity.class);
			it.putExtra("title", tag);
			it.putExtra("Ct_url", noticData.content_link);
			startActivity(it);
			break;
		case R.id.network_updata_btn:// 点击刷新，重新加载
			if (tag != null && tag.length() > 0) {
				NetWork(tag);
			}
			break;
		}
	}

	
	private void NetWork(final String tag) {

		// A result of 0 from isNetworkAvailable is treated as no connection.
		if (CommonUtil.isNetworkAvailable(this) == 0) {
			String con = SharedPreferencesUtils.getString(NoticeActivity.this,
					key, "");
			if (TextUtils.isEmpty(con)) {
				not_network_notice_layout.setVisibility(View.VISIBLE);
				nitice_con_li.setVisibility(View.GONE);
				showToast(R.string.http_error);
			} else {
				updateView(con);
			}
		} else {
			// The progress dialog is dismissed in both callbacks, so it stays up until the POST
			// returns.
			dialog = new ProgressDialog(NoticeActivity.this);
			dialog.setMessage("加载中...");

			dialog.show();

			HttpUtils http = new HttpUtils();
			url = MyContents.HFT_HotNewsUrl;
			http.send(HttpRequest.HttpMethod.POST, url,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							dialog.dismiss();
							showToast(R.string.http_error);
							// The offline page is shown here, but the content layout's visibility
							// is left as it was.
							not_network_notice_layout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							dialog.dismiss();
							// The raw body is cached before parsing, so it is stored even when its
							// retcode is not "0000".
							SharedPreferencesUtils.saveString(NoticeActivity.this,
									key, arg0.result);
							updateView(arg0.result);
						}
					});

		}

	}
	
	private void updateView(String content) {
		if (!TextUtils.isEmpty(content)) {
			// The list is cleared before parsing, so a failed parse or an error code leaves it
			// empty and the offline page is shown.
			dlist.clear();
			MyHttpResult result = GsonUtils.json2Bean(content,
					MyHttpResult.class);
			if (result != null) {
				if ("0000".equals(result.retcode)) {
					if (result.retdata != null
							&& result.retdata.informations != null
							&& result.retdata.informations.size() > 0) {
						// Index 0 goes to the header and the rest to the list, so with 4 items the
						// header takes one and the list shows 3.
						for (int i = 0; i < result.retdata.informations.size(); i++) {
							if (i == 0) {
								noticData = result.retdata.informations.get(i);
							} else {
								dlist.add(result.retdata.informations.get(i));
							}
							
						}

					}
				} else {
					showToast(result.retmsg);
				}
			}
			
			

			noticAdapter.notifyDataSetChanged();

			// Visibility depends only on dlist, so a response with a single item still shows the
			// offline page even though that item became the header.
			if (dlist.size() > 0) {
				not_network_notice_layout.setVisibility(View.GONE);
				nitice_con_li.setVisibility(View.VISIBLE);
				
				if(noticData != null){
					bitmapUtils.display(notice_title_img, noticData.picture);
					notice_title_tex.setText(noticData.title);
				}
			} else {
				not_network_notice_layout.setVisibility(View.VISIBLE);
				nitice_con_li.setVisibility(View.GONE);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume: NFC foreground dispatch and the analytics page are active only
		// while this screen is in the foreground.
		NFCCardManager.disableForegroundDispatch(this);
		MobclickAgent.onPageEnd("公告页面");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("公告页面");
		MobclickAgent.onResume(this);

	}

}
