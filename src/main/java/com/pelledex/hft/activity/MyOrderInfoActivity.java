/*
 * Shows the details of one trade record passed in through the intent as a serialized TradeData
 * under the "order" extra. onCreate inflates the layout and hands off to init, which binds the
 * views, formats the amount, time and masked card number, and picks the success or failure
 * presentation from the result code. The title-bar back image is the only click source, and it
 * closes the screen.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.TradeData;

public class MyOrderInfoActivity extends MyBaseActivity implements
		View.OnClickListener {

	private LinearLayout order_info_plan_li;
	private ImageView order_fail_title_img;

	private TextView title_middle_text;// 标题

	private ImageView title_left_img;
	private TextView order_money_tex;
	private TextView order_time_tex;
	private TextView order_cardid_tex;
	private TextView order_type_tex;
	private TextView order_id_tex;
	private TextView order_result_tex;
	private TextView order_fail_tex;
	private TextView order_fail_plan_tex;
	private LinearLayout order_error_line;

	/**
	 * Read once from the intent in init. When the extra is absent it stays null and every field
	 * keeps its layout default text.
	 */
	private TradeData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_order_info_lay);
		init();
	}

	private void init() {
		order_info_plan_li = (LinearLayout) findViewById(R.id.order_info_plan_li);
		order_fail_title_img = (ImageView) findViewById(R.id.order_fail_title_img);

		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("记录详情");

		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(this);

		order_error_line = (LinearLayout) findViewById(R.id.order_error_line);
		order_fail_plan_tex = (TextView) findViewById(R.id.order_fail_plan_tex);
		order_fail_tex = (TextView) findViewById(R.id.order_fail_tex);
		order_result_tex = (TextView) findViewById(R.id.order_result_tex);
		order_money_tex = (TextView) findViewById(R.id.order_money_tex);
		order_time_tex = (TextView) findViewById(R.id.order_time_tex);
		order_cardid_tex = (TextView) findViewById(R.id.order_cardid_tex);
		order_type_tex = (TextView) findViewById(R.id.order_type_tex);
		order_id_tex = (TextView) findViewById(R.id.order_id_tex);

		data = (TradeData) getIntent().getSerializableExtra("order");
		if (data != null) {

			if (!TextUtils.isEmpty(data.trad_sum)) {
				order_money_tex.setText(data.trad_sum + " 元");
			}
			if (!TextUtils.isEmpty(data.trad_time)) {
				// The raw time must be longer than 12 characters. Its first 12 are split 4-2-2-2-2
				// into "yyyy-MM-dd HH:mm" form, so anything after them is dropped, and a value of
				// exactly 12 characters is not shown at all.
				if (data.trad_time.length() > 12) {
					String time = data.trad_time.substring(0, 4) + "-"
							+ data.trad_time.substring(4, 6) + "-"
							+ data.trad_time.substring(6, 8) + " "
							+ data.trad_time.substring(8, 10) + ":"
							+ data.trad_time.substring(10, 12);
					order_time_tex.setText(time);
				}
			}
			if (!TextUtils.isEmpty(data.trad_hft_number)) {
				if (data.trad_hft_number.length() > 6) {
					// Keeps the first two characters, replaces characters 2 to 5 with four
					// asterisks and appends the rest from index 6, so "12345678" becomes
					// "12****78". Numbers of six characters or fewer leave the field blank.
					order_cardid_tex.setText(data.trad_hft_number
							.substring(0, 2)
							+ "****"
							+ data.trad_hft_number.substring(6,
									data.trad_hft_number.length()));
				}
			}
			order_type_tex.setText(data.trad_type);
			order_id_tex.setText(data.trad_order);
			String result = data.trade_result;
			// Only the exact string "0" counts as success; a null, empty or any other result code
			// takes the failure branch.
			if (!TextUtils.isEmpty(result) && "0".equals(result)) {

				order_result_tex.setText("交易成功");
				order_error_line.setVisibility(View.GONE);
				order_fail_title_img.setImageResource(R.drawable.icon_order_success);
			} else {
				order_result_tex.setText("交易失败");
				order_error_line.setVisibility(View.VISIBLE);
				order_fail_tex.setText(data.cause_of_failure);
				// Without a settlement suggestion the whole plan row is hidden rather than left
				// empty.
				if (!TextUtils.isEmpty(data.terms_of_settlement)) {
					order_fail_plan_tex.setText(data.terms_of_settlement);
				} else {
					order_info_plan_li.setVisibility(View.GONE);
				}
			}
		}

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

}
