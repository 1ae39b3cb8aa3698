/*
 * A variant of the NFC function check. Here a disabled NFC setting only raises a toast, a
 * successful card adds the "main" extra for TestSuccess, and the "test" flag is not saved. It also
 * has a back button that simply finishes.
 */
package com.pelledex.hft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.RotaCustomProgressDialog;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;

/**
 * 功能检测界面
 */
public class FunctionTest2 extends MyBaseActivity implements View.OnClickListener {

	/** 功能检测检测 **/
	private LinearLayout detection_NFC_layout2;
	/** 没有nfc的 **/
	private RelativeLayout no_NFC_layout2;
	/** 重新检测按钮 **/
	private Button scheme_btn2;
	private Button back;
	private boolean isShow = false;
	RotaCustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function_test2);
		init();
	}

	/**
	 * 控件初始化
	 */
	void init() {
		dialog = new RotaCustomProgressDialog(this, "检测中,请勿拿开卡片...");
		detection_NFC_layout2 = (LinearLayout) findViewById(R.id.detection_NFC_layout2);
		no_NFC_layout2 = (RelativeLayout) findViewById(R.id.no_NFC_layout2);
		scheme_btn2 = (Button) findViewById(R.id.function_scheme_btn2);
		scheme_btn2.setOnClickListener(this);
		back = (Button) findViewById(R.id.function_back);
		back.setOnClickListener(this);
		// Unlike FunctionTest, the re-tap prompt is shown before NFC support is checked, so it
		// also appears on devices without NFC.
		String fun = getIntent().getStringExtra("fun");
		if (!TextUtils.isEmpty(fun)) {
			showRepeatDialog();
		}

		if (!NFCCardManager.isNfcSupported(this)) {
			detection_NFC_layout2.setVisibility(View.GONE);
			no_NFC_layout2.setVisibility(View.VISIBLE);

		} else {

			detection_NFC_layout2.setVisibility(View.VISIBLE);
			no_NFC_layout2.setVisibility(View.GONE);
			if (!NFCCardManager.isNfcEnabled(this)) {
				Toast.makeText(this, "该手机没有打开nfc功能", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showRepeatDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(FunctionTest2.this);
		builder.setTitle("提示");
		builder.setMessage("卡片需要拿开然后重新靠卡，以便进行功能检测");
		builder.setPositiveButton("确定", tradClickListener);
		builder.create(0).show();
		isShow = true;
	}

	private DialogInterface.OnClickListener tradClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInt, int which) {
			isShow = false;
			dialogInt.dismiss();
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// Same gate as FunctionTest: result 0 and no open re-tap prompt.
		if (NFCCardManager.initNfcEnvironment(intent) == 0) {
			if (!isShow) {

				Intent intent2 = new Intent(this, TestSuccess.class);
				intent2.putExtra("function", true);
				// Passed in addition to "function" so TestSuccess can tell this variant was used.
				intent2.putExtra("main", true);
				startActivity(intent2);
				finish();
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.function_scheme_btn2:

				Intent intent = new Intent(this, SchemeActivity.class);

				// Passes the fully qualified class name as the "setting" extra, rather than the
				// "2" used by FunctionTest.
				intent.putExtra("setting", getClass().getName());
				startActivity(intent);
				finish();
				break;
			case R.id.function_back:
				finish();
				break;
		}
	}
}
