/*
 * Shows the result of a card query. The card number, bank name and card type, balance, validity
 * period and recent transactions all arrive as string extras on the launching intent, and init()
 * formats them into the views once. Transactions come as one delimited string that getBankList()
 * parses into Beanlist rows for a KaInfoAdapter-backed list, and a tap on the record header
 * toggles that list's container. NFC foreground dispatch and page analytics are switched on in
 * onResume and off in onPause, so they are active only while this screen is in front.
 */
package com.pelledex.hft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.hft.R;
import com.pelledex.hft.adapter.KaInfoAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.Beanlist;
import com.pelledex.hft.entity.CountView;
import com.pelledex.hft.fragment.UPPayFragment;
import com.pelledex.hft.utils.BankInfo;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 打开卡信息类
 * 
 */
public class KaInforActivity extends MyBaseActivity implements View.OnClickListener {
	private String name;
	private String mTrades;
	private String mType;
	private TextView ac_ka_name_tex, ac_ka_count_tex, ac_ka_info_trading_record_txt,
			ac_ka_info_bankCardType_txt; // 显示卡号，有效期,交易记录
	private  CountView ac_ka_money_tex; // 显示余额
	private LinearLayout ac_ka_list_lay;
	private String new_name;
	private TextView av_ka_info_count_txt;
	private ScrollView scroll_view_kainof;
	private TextView title_middle_text;
	private ImageView title_left_img;

	private ListView ac_trads_list;
	private List<Beanlist> list = new ArrayList<Beanlist>();
	private KaInfoAdapter adapter2;
	/**
	 * True while the transaction list container is shown; onClick flips it together with the
	 * container's visibility so the two stay in step.
	 */
	private boolean menuIsOk = true;
	/**
	 * One map per transaction, keyed by the field names found in the raw record string; only
	 * getBankList fills it.
	 */
	ArrayList<Map<String, String>> logList;// 交易记录list

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_ka_info_lay);
		init();
	}

	private void init() {
		scroll_view_kainof = (ScrollView) findViewById(R.id.scroll_view_kainof);
		scroll_view_kainof.scrollTo(0, 20);
		av_ka_info_count_txt = (TextView) findViewById(R.id.av_ka_info_count_txt);
		ac_ka_info_trading_record_txt = (TextView) findViewById(R.id.ac_ka_info_trading_record_txt);
		ac_ka_info_trading_record_txt.setOnClickListener(this);
		ac_ka_list_lay = (LinearLayout) findViewById(R.id.ac_ka_list_lay);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		ac_ka_name_tex = (TextView) findViewById(R.id.ac_ka_name_tex);
		ac_ka_money_tex = (CountView) findViewById(R.id.ac_ka_money_tex);
		ac_ka_count_tex = (TextView) findViewById(R.id.ac_ka_count_tex);
		ac_ka_info_bankCardType_txt = (TextView) findViewById(R.id.ac_ka_info_bankCardType_txt);
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);

		// The card type is the text before the dash separator in extra "7"; see getType.
		mType = getType(getIntent().getStringExtra("7"));
		name = getIntent().getStringExtra("2");

		// Needs a card number of at least seven characters. Those first seven go to BankInfo, and
		// the bank name it returns is shown followed by the card type.
		char[] head_name = name.substring(0, 7).toCharArray();
		ac_ka_info_bankCardType_txt.setText(BankInfo.getNameOfBank(head_name, 0)
				+ mType);

		/* 掩码卡号格式 */
		if (name.length() == 16) {
			new_name = name.substring(0, 4)
					+ "**** ****"
					+ name.substring(name.length() - 4, name.length());
			ac_ka_name_tex.setText(new_name);
		} else if (name.length() == 19) {
			new_name = name.substring(0, 4)
					+ "**** **** ****"
					+ name.substring(name.length() - 3, name.length());
			ac_ka_name_tex.setText(new_name);
		}

		mTrades = getIntent().getStringExtra("10");
		Log.e("~~~~交易记录~~~~", mTrades);
		// The list is built only for a non-empty record string that is not one of the two error
		// messages the caller may pass in its place.
		if (!TextUtils.isEmpty(mTrades)) {
			ac_trads_list = (ListView) findViewById(R.id.ac_trads_list);
			ac_trads_list.setFocusable(false);
			if (!mTrades.equals("获取余额失败") && !mTrades.equals("NFC通讯异常")) {
				getBankList(mTrades);
			}
		}

		// The last character of the balance extra is dropped before parsing, so "12.50x" animates
		// up to 12.5.
		balance = getIntent().getStringExtra("1");
		ac_ka_money_tex.showNumberWithAnimation(Float.parseFloat(balance
				.substring(0, balance.length() - 1)));
		String time = getIntent().getStringExtra("3");
		ac_ka_count_tex.setText(getTime(time));

		title_middle_text.setText("查询结果");

	}

	/**
	 * 
	 * 方法描述：获得界面上显示的银行卡类型
	 */
	private String getType(String con) {
		String string = "";
		// Splits on a fixed run of dashes and keeps the first piece, so input without the
		// separator is returned whole, trimmed.
		String s[] = con.split("-------------------");
		if (s != null && s.length > 0) {
			string = s[0];
		}
		return string.trim();
	}

	private String balance = "";

	/**
	 * 
	 * 方法描述：放交易记录数据
	 */
	private void getBankList(String re) {
		// Records are separated by "&", fields by "|", and each field is "key:value". A field
		// without a colon is stored with an empty value, and any text after a second colon is
		// dropped because only items[1] is kept.
		logList = new ArrayList<Map<String, String>>();
		String arrayStrings[] = re.split("&");
		if (arrayStrings != null) {
			Log.e("json", re);
			for (int i = 0; i < arrayStrings.length; i++) {
				Map<String, String> map = new HashMap<String, String>();
				String[] tipStrings = arrayStrings[i].split("\\|");
				for (int j = 0; j < tipStrings.length; j++) {
					String[] items = tipStrings[j].split("\\:");
					if (items.length > 1) {
						map.put(items[0], items[1]);
					} else {
						map.put(items[0], "");
					}
				}

				logList.add(map);
			}
			Iterator<Map<String, String>> iterat = logList.iterator();
			while (iterat.hasNext()) {
				HashMap<String, String> maps = (HashMap<String, String>) iterat
						.next();
				Beanlist bean = new Beanlist();
				bean.setMoney(maps.get("交易金额"));
				bean.setType(maps.get("交易类型"));

				// An eight-digit yyyyMMdd date becomes yyyy-MM-dd; when the date field is missing
				// or empty, the day is left unset.
				String szDate = maps.get("交易日期");
				if (!TextUtils.isEmpty(szDate)) {
					bean.setDay(szDate.substring(0, 4) + "-"
							+ szDate.substring(4, 6) + "-"
							+ szDate.substring(6, szDate.length()));
				}

				// A six-digit HHmmss time is split into HH:mm:ss, so 123045 becomes 12:30:45.
				String szTime = maps.get("交易时间");
				bean.setTime(szTime.substring(0, 2) + ":"
						+ szTime.substring(2, 4) + ":"
						+ szTime.substring(4, szTime.length()));
				list.add(bean);
			}
			adapter2 = new KaInfoAdapter(list, KaInforActivity.this);
			ac_trads_list.setAdapter(adapter2);

			av_ka_info_count_txt.setText("最近" + list.size() + "笔交易记录");
			CommonUtil.setListViewHeightBasedOnChildren(ac_trads_list);
		} else {
			showToast("数组为空");
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img:
			finish();
			break;
		case R.id.title_right_tex:
			Intent intentr = new Intent(this, UPPayFragment.class);
			startActivity(intentr);
			break;
		// Hides the list container if it is visible and shows it if it is hidden; with no record
		// string it only shows a toast.
		case R.id.ac_ka_info_trading_record_txt:
			if (!TextUtils.isEmpty(mTrades)) {
				if (menuIsOk) {
					ac_ka_list_lay.setVisibility(View.GONE);
					menuIsOk = false;
				} else {
					ac_ka_list_lay.setVisibility(View.VISIBLE);
					menuIsOk = true;
				}
			} else {
				Toast.makeText(this, "暂无交易记录", Toast.LENGTH_LONG).show();
			}

			break;

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the enable call in onResume, so this activity receives NFC dispatch only
		// while it is resumed.
		NFCCardManager.disableForegroundDispatch(KaInforActivity.this);
		MobclickAgent.onPageEnd("银行卡查询");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(KaInforActivity.this);
		MobclickAgent.onPageStart("银行卡查询");
		MobclickAgent.onResume(this);
	}

	/**
	 * Expects two concatenated eight-digit yyyyMMdd values. Each becomes yyyy.MM.dd and the two
	 * are joined by "-", so 1234567887654321 gives 1234.56.78-8765.43.21. Any other length returns
	 * null.
	 */
	public String getTime(String mTime) {
		String newTime = null;
		String TIME = ".";
		if (mTime.length() == 16) {
			String startTime = mTime.substring(0, 8);
			String endTime = mTime.substring(8, mTime.length());
			newTime = startTime.substring(0, 4) + TIME
					+ startTime.substring(4, 6) + TIME
					+ startTime.substring(6, startTime.length()) + "-"
					+ endTime.substring(0, 4) + TIME
					+ endTime.substring(4, 6) + TIME
					+ endTime.substring(6, endTime.length());

		}
		return newTime;

	}

}
