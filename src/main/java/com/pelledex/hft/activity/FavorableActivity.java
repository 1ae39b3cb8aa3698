/*
 * Shows a static offers page whose only action is the back button in the title bar, which closes
 * it.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;

/**
 * 优惠信息
 */
public class FavorableActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView title_left_img;
    private TextView title_middle_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_facorable);

        init();
    }


    /**
     * Sets the title text and shows the left title image, which acts as the back button.
     */
    void init() {
        // 设置标题文字
        title_middle_text = (TextView) findViewById(R.id.title_middle_text);
        title_middle_text.setText("优惠信息");
        title_left_img = (ImageView) findViewById(R.id.title_left_img);
        title_left_img.setVisibility(View.VISIBLE);
        title_left_img.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img:
                finish();
                break;
        }
    }
}
