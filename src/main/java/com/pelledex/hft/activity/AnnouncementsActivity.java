/*
 * Static notice screen: sets the title, makes the back arrow finish the activity, and hands
 * announ_layout to the inherited addTouchview.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;

/**
 * 注意事项的界面
 * 
 */
public class AnnouncementsActivity extends MyBaseActivity {
	private ImageView title_left_img;// 左边返回的图片
	private TextView title_middle_text;// 中间的名称
	private LinearLayout announ_layout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announ);
		init();
	}

	/**
	 * 初始化控件
	 */
	void init() {
		title_left_img = (ImageView) findViewById(R.id.title_left_img);
		title_left_img.setVisibility(View.VISIBLE);
		title_left_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title_middle_text = (TextView) findViewById(R.id.title_middle_text);
		title_middle_text.setText("注意事项");
		announ_layout = (LinearLayout) findViewById(R.id.announ_layout);
		finishH(announ_layout);

	}

	/**
	 * Only forwards the view to addTouchview from MyBaseActivity.
	 */
	void finishH(View v) {
		addTouchview(v);
	}

}
