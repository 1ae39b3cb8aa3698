/*
 * Runs a two-step NFC card check (query, then recharge), shows each step's result as it arrives,
 * and offers follow-up navigation. When started with the "function" extra, init reads the card and
 * starts a worker thread. The worker posts message 1 to the main-thread handler, which records the
 * step-one outcome and starts a 1.7-second TimeCount. When the timer finishes, it shows step one
 * and starts ResutleThead, which posts message 2. Handling message 2 calls FunctionTestSend, which
 * builds the final summary from state1, state2, title1 and title2 and may upload it. Result codes
 * pass from worker threads to the handler through the read_resultCode and load_resultCode fields.
 */
package com.pelledex.hft.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.RotaCustomProgressDialog;
import com.pelledex.hft.view.JustifyTextView;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class TestSuccess extends MyBaseActivity {

    /**
     * Progress dialog that stays up through both steps; FunctionTestFirst only continues to step
     * two while it is still showing.
     */
    private RotaCustomProgressDialog dialog;
    private Button test_success_home_btn, test_success_other_btn, test_success_again_btn;

    private TextView first_test_success,two_test_success,function_query_tv,function_Recharge_tv,
            test_result_first,test_result_two;
    private ImageView function_query_imgae,function_Recharge_imgae;
    private JustifyTextView test_result_three,test_result_four;
    LinearLayout test_result_lay,test_cx_layout,test_cz_layout;
    /**
     * Three separate slide-in animations, each 300 ms, moving from 1280 px to the right into place
     * and kept there by setFillAfter. They are separate because the query layout, the recharge
     * layout and the result layout each attach their own end listener.
     */
    TranslateAnimation anim,anim2,anim3;
    /**
     * Chooses which test screen "again" and the card-rejection dialog return to: FunctionTest2
     * when true, FunctionTest otherwise.
     */
    private boolean isMain = false;

    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_success);
        init();
    }


    private NFCCardManager mNfcCardManager;
    private String title1 = "",title2 = "";
    /**
     * The error_01 and error_02 texts become title1 or title2 for specific failure codes, and
     * error_01 also serves as the fallback for unknown codes. Their length, well over 6
     * characters, matters to the summary branches in FunctionTestSend.
     */
    private String error_01 = "可能由于您贴卡时间过短。建议您保持贴卡在NFC位置5~10秒，再次进行尝试。NFC位置判断方法：在功能检测页面，将您的卡片靠近手机NFC可能的区域，若出现转圈提示“检测中，请稍后”，则代表响应成功，此位置即为NFC读卡区域";
    private String error_02 = "可能由于您移动卡片所致。建议您保持贴卡在NFC位置5~10秒，再次进行尝试。NFC位置判断方法：在功能检测页面，将您的卡片靠近手机NFC可能的区域，若出现转圈提示“检测中，请稍后”，则代表响应成功，此位置即为NFC读卡区域";

    private void init() {
        isMain = getIntent().getBooleanExtra("main", false);

        dialog = new RotaCustomProgressDialog(TestSuccess.this, "检测中,请稍后...");
        mNfcCardManager = new NFCCardManager(4);
        anim = new TranslateAnimation(1280, 0, 0, 0);
        anim.setDuration(300);// 设置动画持续时间
        anim.setFillAfter(true);

        anim2 = new TranslateAnimation(1280, 0, 0, 0);
        anim2.setDuration(300);// 设置动画持续时间
        anim2.setFillAfter(true);


        anim3 = new TranslateAnimation(1280, 0, 0, 0);
        anim3.setDuration(300);// 设置动画持续时间
        anim3.setFillAfter(true);

        test_result_lay = (LinearLayout) findViewById(R.id.test_result_lay);
        test_cx_layout = (LinearLayout) findViewById(R.id.test_cx_layout);
        test_cz_layout = (LinearLayout) findViewById(R.id.test_cz_layout);


        // 初始化选择按钮
        test_success_home_btn = (Button) findViewById(R.id.test_success_home_btn);
        // Always goes to MainActivity and closes this screen.
        test_success_home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(TestSuccess.this, MainActivity.class);
                startActivity(it);
                finish();
            }
        });

        test_success_other_btn = (Button) findViewById(R.id.test_success_other_btn);
        test_success_other_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both flags become true only in the handler's success branches. So MainActivity
                // opens only when both steps passed; any failure or unfinished step opens
                // SchemeActivity.
                if (state1 && state2) {
                    // 进入主页面
                    Intent it = new Intent(TestSuccess.this, MainActivity.class);
                    startActivity(it);
                } else {
                    // 进入合作解决方案
                    Intent it = new Intent(TestSuccess.this, SchemeActivity.class);
                    it.putExtra("setting", "1");
                    startActivity(it);
                }
                finish();
            }
        });

        test_success_again_btn = (Button) findViewById(R.id.test_success_again_btn);
        test_success_again_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isMain) {
                    Intent intent = new Intent(TestSuccess.this, FunctionTest2.class);
                    intent.putExtra("fun", "fun");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(TestSuccess.this, FunctionTest.class);
                    intent.putExtra("fun", "fun");
                    startActivity(intent);
                }
                finish();
            }
        });
        // Without the "function" extra, no check runs and the views keep their layout defaults.
        if (getIntent().getBooleanExtra("function", false)) {
            dialog.show();
            // 第一步，查询
            String strJsonCardNo = (String) mNfcCardManager.getCardOffLineInfo(2).get("ResultData");
            if (strJsonCardNo != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // checkFunction runs off the main thread, and only element 0 of its
                        // returned list is read as the step-one code.
                        List<Integer> checkList = new ArrayList<Integer>();
                        checkList.add(1);
                        List<Integer> checkResult = mNfcCardManager.checkFunction(checkList);
                        read_resultCode = checkResult.get(0);
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }).start();

            } else {
                dialog.dismiss();
            }
        }
        // These views are looked up after the worker starts, which is safe. The handler runs on
        // the main thread and cannot process message 1 until onCreate returns.
        first_test_success = (TextView) findViewById(R.id.first_test_success);
        two_test_success = (TextView) findViewById(R.id.two_test_success);
        function_query_tv = (TextView) findViewById(R.id.function_query_tv);
        function_Recharge_tv = (TextView) findViewById(R.id.function_Recharge_tv);
        function_query_imgae = (ImageView) findViewById(R.id.function_query_imgae);
        function_Recharge_imgae = (ImageView) findViewById(R.id.function_Recharge_imgae);
        test_result_first = (TextView) findViewById(R.id.test_result_first);
        test_result_two = (TextView) findViewById(R.id.test_result_two);
        test_result_three = (JustifyTextView) findViewById(R.id.test_result_three);
        test_result_four = (JustifyTextView) findViewById(R.id.test_result_four);
    }

    /**
     * Written by the worker thread and read by the handler only after the message that follows the
     * write.
     */
    private int read_resultCode;

    /**
     * Created on the main thread during construction, so both handler cases run on the UI thread
     * and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1://查询
                    // Zero is success. Each listed nonzero code picks a message for title1, and
                    // any other code falls back to error_01.
                    if (read_resultCode == 0) {
                        Log.e("SUCCESS", "SUCCESS");
                        title1 = "1.恭喜您，查询功能可用";
                        state1 = true;
                        FunctionTestFirst(title1, true);
                    } else if (read_resultCode == 0x53000002) {
                        title1 = error_01;
                        FunctionTestFirst(title1, false);
                    } else if (read_resultCode == 0x53000003) {
                        title1 = error_02;
                        FunctionTestFirst(title1, false);
                    } else if (read_resultCode == 0x53000004) {
                        // This code does not call FunctionTestFirst, so step two never starts.
                        // Confirming the dialog returns to the chosen test screen.
                        dialog.dismiss();
                        CustomDialog.Builder builder = new CustomDialog.Builder(
                                TestSuccess.this);
                        builder.setTitle("提示");
                        builder.setMessage("卡片非合肥通卡，请刷合肥通卡");
                        builder.setPositiveButton("确定",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        if (isMain) {
                                            Intent intent = new Intent(
                                                    TestSuccess.this,
                                                    FunctionTest2.class);
                                            intent.putExtra("fun", "fun");
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(
                                                    TestSuccess.this,
                                                    FunctionTest.class);
                                            intent.putExtra("fun", "fun");
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                });
                        builder.create(0).show();
                    } else if (read_resultCode == 0x53000005) {
                        title1 = "该设备不支持";
                        // title1 is set to a six-character string, while the displayed text adds a
                        // suffix. FunctionTestSend later uses length 6 to detect this case.
                        FunctionTestFirst("该设备不支持查询", false);
                    } else {
                        title1 = error_01;
                        FunctionTestFirst(title1, false);
                    }
                    break;
                case 2://充值
                    // This mirrors case 1, except that code 0x53000004 shows a failure text here
                    // instead of a blocking dialog.
                    if (load_resultCode == 0) {
                        Log.e("SUCCESS", "SUCCESS");
                        title2 = "2.恭喜您，充值功能可用";
                        state2 = true;
                        FunctionTestSend(title2, true);
                    } else if (load_resultCode == 0x53000002) {
                        title2 = error_01;
                        FunctionTestSend(title2, false);
                    } else if (load_resultCode == 0x53000003) {
                        title2 = error_02;
                        FunctionTestSend(title2, false);
                    } else if (load_resultCode == 0x53000004) {
                        title2 = "卡片为非合法的合肥通卡";
                        FunctionTestSend(title2, false);
                    } else if (load_resultCode == 0x53000005) {
                        title2 = "该设备不支持";
                        FunctionTestSend("该设备不支持充值", false);
                    } else {
                        title2 = error_01;
                        FunctionTestSend(title2, false);
                    }
                    break;
                default:
                    break;

            }

        }
    };
    /**
     * These default to false and are set only on success; nothing resets them. They feed both the
     * summary branches and the "other" button.
     */
    private boolean state1, state2;

    public void FunctionTestFirst(String memo, boolean check) {
        // If the dialog was already dismissed, no timer starts, and neither step one's display nor
        // step two runs.
        if (null != dialog && dialog.isShowing()) {
            timeCount = new TimeCount(1700, 1000);
            timeCount.setStatus(memo, check);
            timeCount.start();
        }
    }

    public void FunctionTestSend(String memo, boolean check) {
        // When the slide finishes, the result panel appears and the dialog closes, which ends the
        // whole run.
        test_cz_layout.startAnimation(anim2);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                        test_result_lay.startAnimation(anim3);
                        test_result_lay.setVisibility(View.VISIBLE);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
            }
        });


        two_test_success.setText("检测步骤二:");
        if (state2) {
            test_result_two.setText("2.恭喜您，充值功能可用");
        } else {
            test_result_two.setText("2.检测充值功能结果：失败");

        }
        test_success_other_btn.setText("查看其他解决方案");

        // The summary branches on the two flags. With both failed, title1 and title2 equal to the
        // six-character unsupported text means both steps were unsupported. One combined line is
        // shown and the pair ("…查询", "…充值") is uploaded.
        if (!state1 && !state2) {
            Log.i("tag", title1 + "---title1------title2--->>" + title2);
            if (title1.equals(title2) && title1.length() == 6) {
                test_result_three.setText(title1);
                test_result_four.setText("");
                uploadResult(title1 + "查询", title2 + "充值");
            } else if (title1.length() > 6 && title2.length() > 6) {
                test_result_three.setText(title1);
                test_result_four.setText("");
            } else {
                test_result_three.setText(title1);
                test_result_four.setText(title2);
            }
        } else if (!state1 && state2) {
            test_result_three.setText(title1);
            test_result_four.setText("");
        } else if (state1 && !state2) {
            // If query passed but recharge was unsupported, title2 grows from 6 to 8 characters
            // with the suffix. Only then is the result uploaded, and the suffixed text is also
            // what gets displayed.
            if (title2.length() == 6) {
               title2 += "充值";
                uploadResult(title1, title2);
            }
            test_result_three.setText(title2);
            test_result_four.setText("");
        } else {
            test_result_three.setText("");
            test_result_four.setText("");
          test_success_other_btn.setText("去首页");
        }

        // check carries the same outcome as state2, because the handler passes true only on
        // success.
        if (check) {
            function_Recharge_tv.setText("充值功能OK");
            function_Recharge_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_succes_img));
        } else {
            function_Recharge_tv.setText("经检测，您的充值功能可能无法使用 \n(以实际结果为准)");
            function_Recharge_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_failure_img));
        }

        // After the final step, only the "other solutions" and "again" buttons remain.
        test_success_home_btn.setVisibility(View.GONE);
        test_success_other_btn.setVisibility(View.VISIBLE);
        test_success_again_btn.setVisibility(View.VISIBLE);
    }

    private int load_resultCode;

    /**
     * Step-two worker, started from TimeCount.onFinish. It stores the code and posts message 2 to
     * the same handler.
     */
    class ResutleThead extends Thread {
        @Override
        public void run() {
            // 第二步，充值
            super.run();
            List<Integer> checkList = new ArrayList<Integer>();
            checkList.add(2);
            List<Integer> checkResult = mNfcCardManager
                    .checkFunction(checkList);
            load_resultCode = checkResult.get(0);
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * One-shot 1700 ms delay with 1000 ms ticks and an empty onTick. Only onFinish does work,
     * showing step one before step two runs.
     */
    class TimeCount extends CountDownTimer {
        String error_msg;
        boolean isOK;

        public TimeCount(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }


        /**
         * Must be called before start, since onFinish reads these fields.
         */
        public void setStatus(String error, boolean tag) {

            error_msg = error;
            isOK = tag;
        }

        @Override
        public void onFinish() {//计时完毕时触发
            test_cx_layout.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs when the query slide ends and updates the dialog text while step two
                    // runs.
                    dialog.setMessage("正在执行步骤二... \n不要拿开卡片哦!");
                }
            });

            first_test_success.setText("检测步骤一:");
            if (state1) {
                test_result_first.setText("1.恭喜您，查询功能可用");
            } else {
                test_result_first.setText("1.检测查询功能结果：失败");
            }
            if (isOK) {
                function_query_tv.setText("查询功能OK");
                function_query_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_succes_img));
            } else {
                function_query_tv.setText("经检测，您的查询功能可能无法使用" +
                        "\n(以实际结果为准)");
                function_query_imgae.setBackgroundDrawable(getResources().getDrawable(R.drawable.function_failure_img));
            }
            // Step two starts here, after step one's views are updated, so the two card checks
            // never overlap.
            new ResutleThead().start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so that foreground dispatch is on only while this screen is resumed.
        NFCCardManager.enableForegroundDispatch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NFCCardManager.disableForegroundDispatch(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Both paths return false without calling super, so the Activity's default key
                // handling, including Back, is not reached from here.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
        return false;
    }

    /**
     * POSTs device model, OS release, app version name and the two result texts. A failure is
     * ignored, and a success only logs the response.
     */
    private void uploadResult(String step1, String step2) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile_info", "" + android.os.Build.MODEL);
        params.addBodyParameter("os_info", "" + android.os.Build.VERSION.RELEASE);
        params.addBodyParameter("app_info", "" + getVerName(this));
        params.addBodyParameter("query_result", step1);
        params.addBodyParameter("charge_result", step2);
        http.send(HttpRequest.HttpMethod.POST, MyContents.HFT_FunctionData, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("-----检测数据：----->", responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }
    /*
 * 获取版本名
 */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            // The lookup uses a fixed package name rather than the context's own. If that package
            // is not found, the method returns the empty string.
            verName = context.getPackageManager().getPackageInfo("com.pelledex.hft",
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }
        return verName;
    }
}
