/*
 * Shows the list of charging sites as a sectioned list, built from a JSON response fetched with a
 * POST request. On start it first draws any response cached under "charge" and then always asks
 * the server for a fresh one. A reply with retcode "0000" is cached and redrawn. Any other reply
 * or a network failure goes to defaultChargeResult, which prefers the cache over showing an error.
 * Tapping a site opens RouteActivity with that site's name.
 */
package com.pelledex.hft.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.TestSectionedAdapter;
import com.pelledex.hft.base.MyBaseActivity;
import com.pelledex.hft.entity.MyHttpResult;
import com.pelledex.hft.entity.Site;
import com.pelledex.hft.entity.WebData;
import com.pelledex.hft.route.RouteActivity;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * 充值网点界面
 */
public class ChargePointActivity extends MyBaseActivity implements View.OnClickListener {
    private ImageView title_left_img;
    private TextView title_middle_text;

    private TextView title_right_tex;
    /**
     * Handle of the most recent request; each NetWork call replaces it.
     */
    HttpHandler<String> handler;
    ProgressDialog dialog;
    PinnedHeaderListView listView;

    MyHttpResult circle;
    /**
     * Backing list for the adapter, cleared and refilled by every setChargeData call.
     */
    ArrayList<WebData> wlist = new ArrayList<>();
    private LinearLayout aaLayout;
   private Button network_updata_btn;
     /**
      * Retry layout, shown only when a network failure finds no cached data. It is hidden again
      * after a successful load or a cache fallback.
      */
     private LinearLayout network_refresh_not_layouta;

    TestSectionedAdapter sectionedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_cricle_address);
        init();
        // Cached raw body of the last successful response, so the list can appear before the
        // network answers.
        String con = SharedPreferencesUtils.getString(this, "charge", "");

        if (!TextUtils.isEmpty(con)) {
            setChargeData(con);
        }
        // Runs even when cached data was drawn, so the list is refreshed on every launch.
        NetWork();
    }


    /**
     * 控件初始化
     */
    void init() {
         aaLayout=(LinearLayout)findViewById(R.id.aa);
        addTouchview(aaLayout);
        network_refresh_not_layouta=(LinearLayout)findViewById(R.id.network_refresh_not_layouta);
            network_updata_btn=(Button)findViewById(R.id.network_updata_btn);
     network_updata_btn.setOnClickListener(this);
        title_middle_text = (TextView) findViewById(R.id.title_middle_text);
        title_middle_text.setText("充值网点");

        // 设置左上角按钮、文字
        title_left_img = (ImageView) findViewById(R.id.title_left_img);
        title_left_img.setVisibility(View.VISIBLE);
        title_left_img.setOnClickListener(this);
        // 设置右上角按钮、文字
        title_right_tex = (TextView) findViewById(R.id.title_right_tex);
        title_right_tex.setVisibility(View.VISIBLE);
        title_right_tex.setText("注意事项");

        title_right_tex.setOnClickListener(this);
        listView = (PinnedHeaderListView) findViewById(R.id.pinnedListView);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img:
                finish();
                break;
            case R.id.title_right_tex:
                Intent it = new Intent(this, AnnouncementsActivity.class);
                startActivity(it);
                break;
            // The retry button sends the same request again; the callbacks decide whether the
            // retry layout stays.
            case  R.id.network_updata_btn:
                NetWork();
                break;
            default:
                break;
        }
    }

    /**
     * 获取充值列表
     */
    void NetWork() {
        // A new HttpUtils is built per call, and the POST carries no parameters. Results arrive
        // only through the callback below.
        HttpUtils http = new HttpUtils();
        handler = http.send(HttpRequest.HttpMethod.POST, MyContents.HFT_CircleAddress, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();

                // A new progress dialog is created for each request, and both onSuccess and
                // onFailure dismiss it.
                dialog = new ProgressDialog(ChargePointActivity.this);
                dialog.setMessage("加载中...");
                dialog.show();

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dialog.dismiss();
                // An empty body leaves the screen as it was, with no error shown.
                if (!TextUtils.isEmpty(responseInfo.result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        // Only retcode "0000" counts as success. The whole raw body is cached, not
                        // the parsed object, so the same string can be parsed again on the next
                        // launch or on a fallback.
                        if (jsonObject != null && ("0000").equals(jsonObject.getString("retcode"))) {

                            SharedPreferencesUtils.saveString(ChargePointActivity.this, "charge", responseInfo.result);
                            ChargePointActivity.this.network_refresh_not_layouta.setVisibility(View.GONE);
                            setChargeData(responseInfo.result);
                        }else{
                            // 获取充值列表错误处理
                            defaultChargeResult(jsonObject.getString("retmsg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dialog.dismiss();
                // Passing null marks a transport failure, as opposed to a server message, and
                // selects the retry-layout branch.
                defaultChargeResult(null);
            }
        });
    }

    /**
     * 获取充值列表失败处理
     */
    public void defaultChargeResult(String data) {
        // Cached data wins over any error. For example, a reply with retcode "1001" while a cache
        // exists redraws the cache without a toast. With no cache, a server message is toasted as
        // is, and null shows the retry layout plus a generic error toast.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getString(this, "charge", null))) {
            setChargeData(SharedPreferencesUtils.getString(this, "charge", null));
            network_refresh_not_layouta.setVisibility(View.GONE);
        } else {
            if (data != null) {
                showToast(data);
            } else {
                network_refresh_not_layouta.setVisibility(View.VISIBLE);
                showToast(R.string.http_error);
            }
        }
    }


    /**
     * 充值列表数据填充
     */
    public void setChargeData(String info) {
        // json2Bean may yield null, which is checked below; the list is then left empty.
        circle = GsonUtils.json2Bean(info, MyHttpResult.class);
        // Cleared first so the cache-then-network sequence in onCreate does not append the sites
        // twice.
        wlist.clear();
        if (circle != null) {
            // A new adapter and item listener are installed only when at least one site is
            // present; otherwise nothing is rebound.
            if (circle.retdata != null && circle.retdata.sites != null && circle.retdata.sites.size() > 0) {
                wlist.addAll(circle.retdata.sites);
                if (wlist != null && wlist.size() > 0) {
                    sectionedAdapter = new TestSectionedAdapter(wlist);
                    listView.setAdapter(sectionedAdapter);
                    listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int section,
                                                int position, long id) {
                            // section and position index within the sectioned adapter. The item is
                            // cast to Site, and its site_name goes to RouteActivity as the
                            // "site_name" extra.
                            Site site = (Site) sectionedAdapter.getItem(section, position);
                            Intent itIntent = new Intent(ChargePointActivity.this, RouteActivity.class);
                            itIntent.putExtra("site_name", site.site_name);
                            startActivity(itIntent);

                        }

                        // Taps on section headers are ignored.
                        @Override
                        public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {

                        }
                    });
                } else {
                    showToast("数据获取失败，请稍后重试");
                }
            }
        }

    }

}
