/*
 * Collects a feedback message with contact details and posts it to the leave-message endpoint. The
 * submit handler checks the fields in order and stops at the first problem with a toast. Only when
 * all checks pass does NetWork reread the same fields and send them as POST body parameters. A
 * reply with retcode "0000" shows a success toast and closes the screen; any other retcode shows
 * the server's message. A text watcher keeps a character counter under the message box up to date.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.utils.Tools;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 在线留言界面
 */

public class OnlineMessageActivity extends MyBaseActivity implements
		View.OnClickListener {

	private ImageView title_left_img;
	private TextView title_middle_text;
	private TextView ac_online_message_remind_txt;
	private EditText ac_online_message_edit;
	private EditText ac_online_message_email;
	private EditText ac_online_message_phone_edit;
	private EditText ac_online_message_qqNum_edit;
	private LinearLayout online_tijiao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_message);
		init();
	}

	private void init() {
		// ADJUST_RESIZE shrinks the layout so the fields stay reachable above the soft keyboard,
		// and STATE_HIDDEN keeps the keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("留言反馈");
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setOnClickListener(this);
		title_left_img.setVisibility(View.VISIBLE);
		ac_online_message_remind_txt = (TextView) findViewById(R.id.ac_online_message_remind_txt);
		ac_online_message_edit = (EditText) findViewById(R.id.ac_online_message_edit);
		// 文本监听
		ac_online_message_edit.addTextChangedListener(new EditTextWatcher());

		ac_online_message_email = (EditText) findViewById(R.id.ac_online_message_email);
		ac_online_message_phone_edit = (EditText) findViewById(R.id.ac_online_message_phone_edit);
		ac_online_message_qqNum_edit = (EditText) findViewById(R.id.ac_online_message_qqNum_edit);
		online_tijiao = (LinearLayout) findViewById(R.id.online_tijiao);
		online_tijiao.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img:
			finish();
			break;

		case R.id.online_tijiao:
			String contents = ac_online_message_edit.getText().toString()
					.trim();
			String email = ac_online_message_email.getText().toString().trim();
			String phone = ac_online_message_phone_edit.getText().toString()
					.trim();
			String qq_content = ac_online_message_qqNum_edit.getText()
					.toString().trim();
			
			// The checks run in order: message, then phone, then email, then QQ. Phone and email
			// are required and must pass the Tools format checks. QQ is optional, but if given it
			// needs at least 5 characters, so "1234" is rejected and "12345" passes.
			if (TextUtils.isEmpty(contents)) {
				showToast("留言板不能为空");
				return;
			}

			if (TextUtils.isEmpty(phone) || !Tools.isMobileNO(phone)) {
				showToast("请输入正确格式的手机号");
				return;
			}

			if (TextUtils.isEmpty(email) || !Tools.isEmail(email)) {
				showToast("请输入正确格式的邮箱号");
				return;
			}

			if (!TextUtils.isEmpty(qq_content) && qq_content.length() < 5) {
				showToast("请输入5位以上的QQ号");
				return;
			}
			NetWork();

			break;
		}

	}

	private void NetWork() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("message",
				ac_online_message_edit.getText().toString().trim());
		params.addBodyParameter("telephone",
				ac_online_message_phone_edit.getText().toString().trim());
		params.addBodyParameter("email",
				ac_online_message_email.getText().toString().trim());
		// qq_number is sent only when the field is not blank; the other three parameters are
		// always sent.
		if (!TextUtils.isEmpty(ac_online_message_qqNum_edit.getText()
				.toString().trim()))
			params.addBodyParameter("qq_number", ac_online_message_qqNum_edit
					.getText().toString().trim());
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				MyContents.HFT_LeaveMessage, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						showToast("网络连接失败,请检查网络");

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A null or empty body does nothing, so the user gets no message in that
						// case.
						if (responseInfo.result != null
								&& responseInfo.result.length() > 0) {
							 JSONObject json;
							try {
							 json = new JSONObject(responseInfo.result);
							if (json.getString("retcode").equals("0000")) {
							 showToast("留言成功");
							 finish();
							} else {
								 showToast(json.getString("retmsg"));
							}
							 } catch (JSONException e) {
							 // A body that is not JSON, or that lacks retcode or retmsg, ends here
							 // with only a stack trace and no toast.
							 e.printStackTrace();
							 }

						}
					}
				});
	}

	

	/**
	 * Only onTextChanged does work; the other two callbacks are required by the interface.
	 */
	class EditTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The counter uses the trimmed length, so "  hi  " shows "2/300".
			String contents = ac_online_message_edit.getText().toString()
					.trim();

			// Above 300 characters the counter is not updated and keeps its last value.
			if (contents.length() <= 300) {
				ac_online_message_remind_txt.setText(contents.length() + "/300");
			}
		}
	}
	
	/**
	 * NFC foreground dispatch and analytics page tracking are on only between onResume and
	 * onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(this);
		MobclickAgent.onPageEnd("在线留言");
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
		MobclickAgent.onPageStart("在线留言");
		MobclickAgent.onResume(this);

	}

}
