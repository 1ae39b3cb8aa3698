/*
 * Shows the details of one abnormal transaction, read from a comma-separated string saved under
 * "anomalous_event". LoadData runs in onCreate, which comes before onResume, and onResume then
 * clears the stored value, so each saved event is shown once. The confirm button clears it again
 * and closes the page. Key presses are swallowed, so the confirm button is the only way out.
 */
package com.pelledex.hft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.utils.SharedPreferencesUtils;

/**
 * 异常交易情况说明页面
 */
public class ExceptionActivity extends MyBaseActivity implements View.OnClickListener{
    private TextView title_middle_text;
    private TextView ex_charge_type;
    private TextView ex_charge_sum_txt;
    private TextView ex_charge_time;
    private TextView ex_handling_txt;
    private LinearLayout are_you_sure;
    private Intent it;
    SharedPreferencesUtils sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);
        init();
        LoadData();
    }
    void init(){
        title_middle_text = (TextView) findViewById (R.id.title_middle_text);
        title_middle_text.setText ("异常交易情况说明");
        ex_charge_type=(TextView)findViewById(R.id.ex_charge_type);
        ex_charge_sum_txt=(TextView)findViewById(R.id.ex_charge_sum_txt);
        ex_charge_time=(TextView)findViewById(R.id.ex_charge_time);
        ex_handling_txt=(TextView)findViewById(R.id.ex_handling_txt);
        are_you_sure=(LinearLayout)findViewById(R.id.are_you_sure);
        are_you_sure.setOnClickListener(this);
    }
    void LoadData(){
        // If the value is missing or empty, every field keeps its text from the layout.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getString(this,"anomalous_event",null))){
            Log.e("异常数据",SharedPreferencesUtils.getString(this,"anomalous_event",null));
            // Expected order is type, amount, time, handling. String.split drops trailing empty
            // parts, so "a,b,c," gives 3 parts and nothing is shown. A comma inside any part also
            // breaks the count of 4.
            String[] ex_data=SharedPreferencesUtils.getString(this,"anomalous_event",null).split(",");
            if (ex_data.length==4){
                // An empty part leaves that field's text from the layout unchanged.
                if (!TextUtils.isEmpty(ex_data[0])){
                ex_charge_type.setText(ex_data[0]);
                }
                if (!TextUtils.isEmpty(ex_data[1])){
                ex_charge_sum_txt.setText(ex_data[1]);
                }
                if (!TextUtils.isEmpty(ex_data[2])){
                ex_charge_time.setText(ex_data[2]);
                }
                if (!TextUtils.isEmpty(ex_data[3])){
                ex_handling_txt.setText(ex_data[3]);
                }


            }


        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after LoadData has already read the value, so clearing here does not blank the
        // current screen.
        SharedPreferencesUtils.saveString(this,"anomalous_event",null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skips Activity's default key handling, so the back key does not close the page.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.are_you_sure:

                SharedPreferencesUtils.saveString(this,"anomalous_event",null);

                finish();
                break;
        }
    }
}
