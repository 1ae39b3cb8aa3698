/*
 * Shows two lists of questions and answers, one for the card service and one for the app, under
 * two tabs. On start it renders whatever JSON is cached in SharedPreferences under "question",
 * then posts to the server. A successful response is cached and rendered again; a failure
 * re-renders the cache. initData parses the JSON and hands both lists to setQAData, which builds a
 * fresh adapter for each list. Tab clicks swap the highlight colours and which list is visible,
 * and the retry button repeats the request.
 */
package com.pelledex.hft.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.AboutAppAdapter;
import com.pelledex.hft.adapter.QuestionAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.AnsData;
import com.pelledex.hft.entity.Answers;
import com.pelledex.hft.entity.Question;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

/**
 * 答疑解惑
 */
public class QuestionActivity extends MyBaseActivity implements View.OnClickListener {
	private ListView ac_question_listview;
	private ListView ac_about_app_listview;
	private LinearLayout network_refresh_not_layouta;
	private TextView question_hft_tex;
	private TextView question_app_tex;
	private QuestionAdapter adapter;
	private AboutAppAdapter pAdapter;
	private Button network_updata_btn;
	private ProgressDialog dialog;
	private LinearLayout title_question_li;
	private LinearLayout question_lay;
	private ImageView title_left_img;
	private TextView title_middle_text;
	
	private TextView about_app_txt;
	private LinearLayout about_app_lay;
	private TextView hfykt_qa_txt;
	private LinearLayout hft_qa_lay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_question);
		init();
	}

	void init() {
		question_hft_tex = (TextView) findViewById(R.id.question_hft_tex);
		question_app_tex = (TextView) findViewById(R.id.question_app_tex);
		question_lay = (LinearLayout) findViewById(R.id.question_lay);
		addTouchview(question_lay);
		title_question_li = (LinearLayout) findViewById(R.id.title_question_li);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("答疑解惑");
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);
		ac_question_listview = (ListView) findViewById(R.id.ac_question_listview);
		ac_about_app_listview = (ListView) findViewById(R.id.ac_about_app_listview);
		network_updata_btn = (Button) findViewById(R.id.network_updata_btn);
		network_updata_btn.setOnClickListener(this);
		network_refresh_not_layouta = (LinearLayout) findViewById(R.id.network_refresh_not_layouta);
		about_app_txt = (TextView) findViewById(R.id.abouts_app_txt);
		hfykt_qa_txt = (TextView) findViewById(R.id.hfykt_qa_txt);
		about_app_lay = (LinearLayout) findViewById(R.id.about_app_lay);
		hft_qa_lay = (LinearLayout) findViewById(R.id.hft_qa_lay);
		about_app_lay.setOnClickListener(this);
		hft_qa_lay.setOnClickListener(this);
		// Renders cached data first so the screen has content while the request runs; an empty
		// string means nothing has been cached yet.
		String con = SharedPreferencesUtils.getString(QuestionActivity.this,"question", "");//获取本地保存的数据
		initData(con);
		NetWork();
		
	}
	/**
	 * 获取网络json数据
	 */
	private void NetWork() {
		// Every call, including a retry, creates a new HttpUtils and a new progress dialog in
		// onStart.
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, MyContents.HFT_Question,new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// The dialog is assigned here and dismissed in onSuccess or onFailure, so
						// those callbacks rely on onStart having run first.
						dialog = new ProgressDialog(QuestionActivity.this);
						dialog.setMessage("加载中...");
						dialog.show();
					}

					@SuppressLint("NewApi")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dialog.dismiss();
						Log.i("tag", "-----答疑解惑---->>"+ responseInfo.result);
						// Caches the raw response before parsing, so the next launch starts from
						// it.
						SharedPreferencesUtils.saveString(QuestionActivity.this, "question", responseInfo.result);
						initData(responseInfo.result);
					}

					@SuppressLint("NewApi") 
					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						// On failure the cached JSON is rendered again. If it is empty and the
						// device is offline, initData shows the retry layout.
						initData(SharedPreferencesUtils.getString(QuestionActivity.this,"question", ""));
					}

				});
	}

	/**
	 * Converts full-width characters to their half-width ASCII forms. The ideographic space
	 * (12288) becomes a plain space (32). Characters 65281 to 65374 are shifted down by 65248; for
	 * example, full-width 'Ａ' (65313) becomes 'A' (65).
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	private void initData(String string) {
		// The error layout appears only when there is no data and the network check returns 0.
		// Empty data with a working network falls through to the parse branch.
		if (TextUtils.isEmpty(string) && CommonUtil.isNetworkAvailable(QuestionActivity.this) == 0) {
			showToast(R.string.http_error);
			network_refresh_not_layouta.setVisibility(View.VISIBLE);
			title_question_li.setVisibility(View.GONE);
		} else {
			network_refresh_not_layouta.setVisibility(View.GONE);
			title_question_li.setVisibility(View.VISIBLE);
			// Nothing further happens unless parsing yields a Question whose retdata is non-null.
			Question question = GsonUtils.json2Bean(string, Question.class);
			
			if(question!=null&&question.retdata!=null) {
				// Saves the string again once it has parsed, so the stored copy is one that
				// produced data.
				SharedPreferencesUtils.saveString(QuestionActivity.this, "question", string);
				Answers aswersData = question.retdata;
				// Because && binds tighter than ||, this holds when either list is non-empty. For
				// example, a null questionsAndAnswers with a two-item qaForApp still passes.
				// Titles are updated only when the server sends non-empty ones.
				if (aswersData.questionsAndAnswers != null
						&& aswersData.questionsAndAnswers.size() > 0 || aswersData.qaForApp !=null 
						&& aswersData.qaForApp.size() > 0) {
					if(!TextUtils.isEmpty(aswersData.qaForAppTitle)) {
						question_app_tex.setText(aswersData.qaForAppTitle);//app页面标头
					}
					if(!TextUtils.isEmpty(aswersData.qaForHFTTitle)) {
						question_hft_tex.setText(aswersData.qaForHFTTitle);//hft页面标头
					
					}
					ac_about_app_listview.setVisibility(View.VISIBLE);
					// Both lists are passed on even if one is null; setQAData substitutes empty
					// lists.
					setQAData(aswersData.questionsAndAnswers,aswersData.qaForApp);
				}else {
					showToast("数据获取失败，请稍后重试");
				}
			}
			
		}
	}

	/**
	 * Creates new adapters on every call rather than updating the old ones, so each render
	 * replaces both lists entirely. The lists are made non-focusable after the adapters are set.
	 */
	public void setQAData(ArrayList<AnsData> hft_list,ArrayList<AnsData> app_list) {
		ArrayList<AnsData> hftList = hft_list;
		// A null list becomes an empty one, so the adapters always receive a list.
		if(hft_list == null) {
			hftList = new ArrayList<AnsData>();
		}
		adapter = new QuestionAdapter(
				QuestionActivity.this, hftList);
		ac_question_listview.setAdapter(adapter);
		ac_question_listview.setFocusable(false);
		ArrayList<AnsData> appList = app_list;
		if(app_list == null) {
			appList = new ArrayList<AnsData>();
		}
		pAdapter = new AboutAppAdapter(
				QuestionActivity.this, appList);
		ac_about_app_listview.setAdapter(pAdapter);
		ac_about_app_listview.setFocusable(false);
		adapter.notifyDataSetChanged();
		pAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two tabs mirror each other: the selected tab's text gets the dark background and its
		// list is shown, while the other text gets the light background and its list is hidden.
		case R.id.about_app_lay:
			hfykt_qa_txt.setBackgroundColor(Color.parseColor("#f9f9f9"));
			about_app_txt.setBackgroundColor(Color.parseColor("#024c89"));
			ac_question_listview.setVisibility(View.GONE);
			ac_about_app_listview.setVisibility(View.VISIBLE);
			break;
		case R.id.hft_qa_lay:
			hfykt_qa_txt.setBackgroundColor(Color.parseColor("#024c89"));
			about_app_txt.setBackgroundColor(Color.parseColor("#f9f9f9"));
			ac_about_app_listview.setVisibility(View.GONE);
			ac_question_listview.setVisibility(View.VISIBLE);
			break;
		case R.id.title_left_img:
			finish();
			break;
		// The retry button re-runs the request; the error layout is hidden once a later initData
		// call takes its else branch.
		case R.id.network_updata_btn:
			NetWork();
			break;

		default:
			break;
		}
	}

}
