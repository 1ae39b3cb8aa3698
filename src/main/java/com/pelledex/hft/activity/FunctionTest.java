/*
 * Runs the NFC function check. On creation it shows either the detection layout or the no-NFC
 * layout. If NFC is off it offers to open the NFC settings, and if the "fun" extra is present it
 * asks the user to lift and re-tap the card. A card delivered through onNewIntent that initializes
 * with result 0, while no re-tap prompt is open, opens TestSuccess, saves "test" as true and
 * closes this page. The close button goes straight to MainActivity once "test" is true; otherwise
 * it first asks the user to confirm giving up.
 */
package com.pelledex.hft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;

public class FunctionTest extends MyBaseActivity implements View.OnClickListener {

	/** 功能检测检测 **/
	private LinearLayout detection_NFC_layout;
	/** 没有nfc的 **/
	private RelativeLayout no_NFC_layout;
	/** 关闭按钮 **/
	private Button close_btn;
	/** 重新检测按钮 **/
	private Button scheme_btn;

	/**
	 * True while the re-tap prompt is open, so onNewIntent ignores cards until the user dismisses
	 * it.
	 */
	private boolean isShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
		init();

	}

	void init() {
		detection_NFC_layout = (LinearLayout) findViewById(R.id.detection_NFC_layout);
		no_NFC_layout = (RelativeLayout) findViewById(R.id.no_NFC_layout);
		close_btn = (Button) findViewById(R.id.function_close_btn);
		scheme_btn = (Button) findViewById(R.id.function_scheme_btn);
		scheme_btn.setOnClickListener(this);
		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// "test" becomes true only in onNewIntent, after a successful check.
				if (SharedPreferencesUtils.getBoolean(FunctionTest.this,
						"test", false)) {
					Intent itInte = new Intent(FunctionTest.this,
							MainActivity.class);
					startActivity(itInte);
					finish();
				} else {

					CustomDialog.Builder builder = new CustomDialog.Builder(
							FunctionTest.this);
					builder.setTitle("提示");
					builder.setMessage("离开将得不到检测结果\n确认放弃检测?");
					builder.setPositiveButton("确定",
							dialogButtonClickListener);
					builder.setNegativeButton("取消",
							dialogButtonClickListener);
					builder.create(0).show();

				}
			}
		});

		if (!NFCCardManager.isNfcSupported(this)) {
			detection_NFC_layout.setVisibility(View.GONE);
			no_NFC_layout.setVisibility(View.VISIBLE);

		} else {

			detection_NFC_layout.setVisibility(View.VISIBLE);
			no_NFC_layout.setVisibility(View.GONE);
			if (!NFCCardManager.isNfcEnabled(this)) {
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("手机没有开启NFC功能\n是否立即去开启?");
				// The roles are reversed on purpose: the positive button is labelled cancel and
				// the negative one opens settings. functionButtonClickListener follows the same
				// mapping.
				builder.setPositiveButton("取消",
						functionButtonClickListener);
				builder.setNegativeButton("去开启",
						functionButtonClickListener);
				builder.create(0).show();
			} else {

				// "fun" is checked only when NFC is supported and enabled.
				String fun = getIntent().getStringExtra("fun");
				if (!TextUtils.isEmpty(fun)) {
					showRepeatDialog();
				}
			}
		}
	}

	private void showRepeatDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(FunctionTest.this);
		builder.setTitle("提示");
		builder.setMessage("卡片需要拿开然后重新靠卡，以便进行功能检测");
		builder.setPositiveButton("确定", tradClickListener);
		builder.create(0).show();
		// Set after the dialog is shown; tradClickListener resets it when the user confirms.
		isShow = true;
	}

	private DialogInterface.OnClickListener tradClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInt, int which) {
			isShow = false;
			dialogInt.dismiss();
		}
	};

	private DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // "确定"放弃检测，进入主界面

					dialog.dismiss();
					Intent itInte = new Intent(FunctionTest.this,
							MainActivity.class);
					startActivity(itInte);
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE: // "取消"关闭对话框
					dialog.dismiss();
					break;
				default:
					break;
			}
		}
	};

	private DialogInterface.OnClickListener functionButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // "取消"关闭对话框

					dialog.dismiss();


					break;
				case DialogInterface.BUTTON_NEGATIVE: // "去开启"打开NFC设置
					dialog.dismiss();
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		// Only a result of 0 counts as success. Any other result, or a card arriving while isShow
		// is true, leaves the page unchanged.
		if (NFCCardManager.initNfcEnvironment(intent) == 0) {
			if (!isShow) {
				Intent it = new Intent(this, TestSuccess.class);
				it.putExtra("function", true);
				startActivity(it);
				// The flag is saved so that a later close-button tap skips the abandon prompt;
				// finish keeps this page from coming back on return.
				SharedPreferencesUtils.saveBoolean(this, "test", true);
				finish();
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.function_scheme_btn:

				Intent intent = new Intent(this, SchemeActivity.class);

				// Tells SchemeActivity which page launched it; FunctionTest2 passes its class name
				// instead.
				intent.putExtra("setting", "2");
				startActivity(intent);
				finish();
				break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows every key, including back, so the page is left only through its buttons or a
		// successful check.
		return false;
	}
}
