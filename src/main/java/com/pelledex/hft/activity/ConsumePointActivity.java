/*
 * Shows a static spending-scope page with a back button and two images. Each image is stretched to
 * the screen width, and its height is set to keep the 1080-pixel-wide design proportions.
 */
package com.pelledex.hft.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;

/**
 * 消费范围
 */
public class ConsumePointActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView title_left_img;
    private TextView title_middle_text;
    private ImageView cs_first_img;
    private ImageView cs_send_img;
    LinearLayout consume_lay;
    /**
     * Screen size in pixels, filled by getDisplayScreen. It must be set before the images are
     * sized in init.
     */
    int screenWidth;
    int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_consume);
        init();
    }

    /**
     * 控件初始化
     */
    void init() {
        consume_lay = (LinearLayout) findViewById(R.id.consume_lay);
        addTouchview(consume_lay);
        // Must run before the layout params below, which read screenWidth.
        getDisplayScreen();
        // 设置标题文字
        title_middle_text = (TextView) findViewById(R.id.title_middle_text);
        title_middle_text.setText("消费范围");
        title_left_img = (ImageView) findViewById(R.id.title_left_img);
        title_left_img.setVisibility(View.VISIBLE);
        title_left_img.setOnClickListener(this);





        cs_first_img=(ImageView) findViewById(R.id.cs_first_img);
        cs_send_img=(ImageView) findViewById(R.id.cs_send_img);
        // 按屏幕宽度等比缩放图片（设计宽度1080）
        ViewGroup.LayoutParams fp= cs_first_img.getLayoutParams();
        fp.width=screenWidth;
        // Multiplying before dividing keeps integer precision, since 724/1080 alone would be 0. On
        // a 720-pixel-wide screen: 720*724/1080 = 482.67, stored as 482.
        fp.height=screenWidth*724/1080;
        cs_first_img.setLayoutParams(fp);
        ViewGroup.LayoutParams sp= cs_send_img.getLayoutParams();
        sp.width=screenWidth;
        // Same scaling with a design height of 572: 720*572/1080 = 381.33, stored as 381.
        sp.height=screenWidth*572/1080;
        cs_send_img.setLayoutParams(sp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Reads width and height in pixels from the application resources' display metrics.
     */
    public void getDisplayScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

    }
}
