/*
 * Shows a tall feature image loaded from assets, sized from the screen width, with one button
 * leading to MainActivity. When the "setting" extra equals "1", the activity registers itself with
 * the application's activity list. NFC foreground dispatch is on only between onResume and
 * onPause.
 */
package com.pelledex.hft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.base.MyHFTApplication;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.BitmapUtils;

/**
 * 功能介绍
 */
public class SchemeActivity extends MyBaseActivity implements View.OnClickListener {
	private Intent itIntent;
	private Button homeBtn;

	private ImageView sche_img;
	private BitmapUtils bitmapUtils;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheme);
		itIntent = getIntent();
		// Only the exact string "1" registers the activity; a missing extra gives null, which
		// equals() treats as false.
		if ("1".equals(itIntent.getStringExtra("setting"))) {

			MyHFTApplication.getInstance().addActivity(this);
		}

		init();
	}

	private void init() {
		homeBtn = (Button) findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		sche_img = (ImageView) findViewById(R.id.sche_img);
		bitmapUtils = new BitmapUtils(this);
		
		bitmapUtils.display(sche_img, "assets/blue_function_bg.jpg");
		// 获取屏幕宽度
		int width = wm.getDefaultDisplay().getWidth();
		
		// Scales the height in a fixed proportion to the width using integer division. For a width
		// of 720, 720*10570/1080 = 7046 after truncation.
		int height = width * 10570 / 1080;
		
		// The width and height are written into the existing LayoutParams object that the image
		// view already holds.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sche_img.getLayoutParams();
		
		params.width = width;
		params.height = height;
	}

	@Override
	protected void onResume() {
		// Dispatch is enabled in onResume and disabled in onPause, so this screen receives NFC
		// intents only while it is in the foreground.
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);	
	}

	@Override
	protected void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(this);
	}

	/**
	 * Returns false without calling super, so the base class never sees key presses and its
	 * back-key handling does not run. The home button is the way out.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Starts MainActivity and then finishes this screen, so going back does not return here.
		case R.id.homeBtn:
					Intent intent = new Intent(SchemeActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				
			break;
		}
	}
}
