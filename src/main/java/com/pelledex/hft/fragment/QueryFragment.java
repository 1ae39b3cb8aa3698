/*
 * Shows an advertising banner carousel plus an NFC entry point, and keeps NFC foreground dispatch
 * active only while the fragment is resumed. Banner JSON moves through updateView, which takes it
 * from mContent, then from the "image" preference cache, then from the network. IMGNetWork caches
 * a fresh response, clears mContent and calls updateView again, so that the cached response
 * reaches initData. initData turns the ads into carousel pages whose value is the ad's list
 * position, and the page click listener uses that value to look the ad up again in list2.
 * pay_load_layout sits over the carousel as a loading or retry overlay, depending on the "banner"
 * preference flag.
 */
package com.pelledex.hft.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.activity.PublicityActivity;
import com.pelledex.hft.activity.SchemeActivity;
import com.pelledex.hft.base.MyBaseFragment;
import com.pelledex.hft.entity.ADS;
import com.pelledex.hft.entity.BannerResultData;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.ImageCycleView;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class QueryFragment extends MyBaseFragment {
	/**
	 * Banner JSON currently in use; while it is empty, updateView looks in the preference cache
	 * and then the network, and once it is non-empty updateView does nothing.
	 */
	public String mContent = "";
	/**
	 * Ads from the last parse that found any; it stays null until then, and page values index into
	 * it.
	 */
	private List<ADS> list2;
	private ImageCycleView mImageCycleView;
	/**
	 * One third of the screen width, so the banner is 3:1; a 1080 px wide screen gives 360 px.
	 */
	private int vp_height;
	private LinearLayout pay_load_layout;
	private ImageView iamgeView_tunction_nfc;
	private TextView banner_msg_txt;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		vp_height = dm.widthPixels / 3;
		View rootView = inflater.inflate(R.layout.frag_pay, container, false);
		mImageCycleView = (ImageCycleView) rootView.findViewById(R.id.imageCycleView1);
		pay_load_layout=(LinearLayout)rootView.findViewById(R.id.pay_load_layout);
		banner_msg_txt=(TextView)rootView.findViewById(R.id.banner_msg_txt);
		// When the "banner" flag is false, the overlay shows a loading message; when it is true,
		// the overlay is hidden.
		boolean bl=SharedPreferencesUtils.getBoolean(getActivity(), "banner", false);
		if (bl==false) {
			pay_load_layout.setVisibility(View.VISIBLE);
			banner_msg_txt.setText("图片加载中...");
		}else {
			pay_load_layout.setVisibility(View.GONE);
		}
		// The overlay gets the same size as the carousel so that it covers the carousel exactly.
		ViewGroup.LayoutParams lp = pay_load_layout.getLayoutParams();
		lp.height = vp_height;
		lp.width = dm.widthPixels;
		pay_load_layout.setLayoutParams(lp);
		pay_load_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Tapping the overlay retries the banner download.
				IMGNetWork();
			}
		});
		ViewGroup.LayoutParams params = mImageCycleView.getLayoutParams();
		params.height = vp_height;
		params.width = dm.widthPixels;
		mImageCycleView.setLayoutParams(params);
		// Starts loading from memory, cache or network; the result may arrive later through
		// IMGNetWork's callback.
		updateView();
		mImageCycleView
				.setIndicationStyle(ImageCycleView.IndicationStyle.COLOR, 0xff0000ff, 0xffff0000, 1.0f);
		mImageCycleView.setIndicationStyle(ImageCycleView.IndicationStyle.IMAGE, R.drawable.dian_unfocus,
				R.drawable.dian_focus, 1.0f);
		mImageCycleView.setOnPageClickListener(new ImageCycleView.OnPageClickListener() {
			@Override
			public void onClick(View imageView, ImageCycleView.ImageInfo imageInfo) {
				// The page value is the position initData stored, parsed back into an index; for
				// example, page value 2 opens list2.get(2), but only if that ad's clickable field
				// is "0".
				if (list2!=null  && list2.get(Integer.parseInt(imageInfo.value.toString())).getClickable().equals("0")) {
					Intent it = new Intent(getActivity(), PublicityActivity.class);
					it.putExtra("url", list2.get(Integer.parseInt(imageInfo.value.toString())).getLink_url());
					it.putExtra("title", list2.get(Integer.parseInt(imageInfo.value.toString())).getTitle());
					startActivity(it);
				}
			}
		});	
		iamgeView_tunction_nfc=(ImageView)rootView.findViewById(R.id.iamgeView_tunction_nfc);
		iamgeView_tunction_nfc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity(), SchemeActivity.class);
				it.putExtra("setting", this.getClass().getName());
				startActivity(it);
			}
		});
		// Runs after iamgeView_tunction_nfc has been looked up, because initNfc changes its
		// visibility.
		initNfc();
		return rootView;
	}

	//初始化支持，检测手机是否支持nfc
	private void initNfc() {
		// Three cases: without NFC hardware the icon is made visible; with NFC switched off, a
		// dialog offers to open the settings; with NFC on, nothing changes.
		if(!NFCCardManager.isNfcSupported(getActivity())){
			iamgeView_tunction_nfc.setVisibility(View.VISIBLE);
		}else{
			if(!NFCCardManager.isNfcEnabled(getActivity())){
				CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("手机没有开启NFC功能\n是否立即去开启?");
				builder.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// The button that dismisses the dialog and opens the system NFC settings screen is
				// registered as the negative button.
				builder.setNegativeButton("去开启", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(
								android.provider.Settings.ACTION_NFC_SETTINGS));
					}
				});
				builder.create(0).show();
			}
		}
	}

	public void onResume() {
		super.onResume();
		// Enabled here and disabled in onPause, so NFC dispatch covers only the period in which
		// the fragment is resumed.
		NFCCardManager.enableForegroundDispatch(getActivity());
		//友盟
		MobclickAgent.onPageStart("PayFragment");
	}

	public void updateView(){
		// An empty mContent triggers a reload; a cached value that fails to parse shows the error
		// overlay instead of the carousel.
		if (TextUtils.isEmpty(mContent)) {
			mContent=SharedPreferencesUtils.getString(getActivity(),"image",null);	
			if (TextUtils.isEmpty(mContent)) {
				IMGNetWork();
			} else {
				if (!TextUtils.isEmpty(mContent)) {
					try {
						initData(mContent);
					} catch (Exception e) {
						defaultBanner();
					}
				} 
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(getActivity());
		//友盟
		MobclickAgent.onPageEnd("PayFragment");
	}

	// 联网获取首界面图片
	private void IMGNetWork() {
		HttpUtils http=new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,  //post请求方法
				MyContents.HFT_Banner,		//请求地址
				new RequestCallBack<String>() {  //请求回调
		            @Override
		            public void onSuccess(ResponseInfo<String> responseInfo) {
		            	// The response can arrive after the fragment is detached; the preference
		            	// and view calls below need an activity, so they are skipped.
		            	if (getActivity() == null) {
		            		return;
		            	}
		            	// An empty body is handled in the same way as a failed request.
		            	if (TextUtils.isEmpty(responseInfo.result)) {
		            		defaultBanner();
		            		return;
		            	}
		            	// The response is cached first so that the updateView call below reads it
		            	// back from preferences in place of the old content.
		            	SharedPreferencesUtils.saveString(getActivity(),"image", responseInfo.result);
		            	// Clearing mContent is what lets updateView pass its empty check and
		            	// reload; otherwise a banner loaded earlier would block the new one.
		            	mContent = null;
		            	updateView();
		            }
		            @Override
		            public void onFailure(HttpException error, String msg) {	
		            	if (getActivity() == null) {
		            		return;
		            	}
		            	defaultBanner();
					}
				});
	}
	public void defaultBanner(){
		boolean bl=SharedPreferencesUtils.getBoolean(getActivity(), "banner", false);
		// The same flag as in onCreateView, but with a retry message; tapping the overlay then
		// calls IMGNetWork.
		if (bl==false) {
			pay_load_layout.setVisibility(View.VISIBLE);
			banner_msg_txt.setText("网络连接异常,请检测网络并点击此处刷新");
		}else {
			pay_load_layout.setVisibility(View.GONE);
		}
	}
	private void initData(String con) {
		// If nothing parses or there are no ads, list2 keeps its earlier value and the carousel is
		// not reloaded.
		BannerResultData brd = GsonUtils.json2Bean(con, BannerResultData.class);
		List<ImageCycleView.ImageInfo> list = new ArrayList<ImageCycleView.ImageInfo>();
		if (brd != null && brd.retdata != null && brd.retdata.ads != null && brd.retdata.ads.size() > 0) {
			list2 = brd.retdata.ads;
			for (int i = 0; i < list2.size(); i++) {
				// The position i becomes the page value that the click listener parses back.
				list.add(new ImageCycleView.ImageInfo(list2.get(i).picture, list2.get(i)
						.getTitle(), i));
			}
			// The net effect of these two calls is that the overlay is hidden once ads are found.
			pay_load_layout.setVisibility(View.VISIBLE);
			pay_load_layout.setVisibility(View.GONE);
		}
		if (list.size() > 0) {
			mImageCycleView.loadData(list, new ImageCycleView.LoadImageCallBack() {

						@Override
						public ImageView loadAndDisplay(ImageCycleView.ImageInfo imageInfo) {
							
							// Called for each page; a new loader is created for each call, and a
							// failed download shows banner_mr_bg.
							BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
							ImageView imageView = new ImageView(getActivity());
							bitmapUtils.configDefaultLoadFailedImage(R.drawable.banner_mr_bg);
							bitmapUtils.display(imageView, imageInfo.image.toString());
                            // Each page load hides the overlay again.
                            pay_load_layout.setVisibility(View.GONE);
							return imageView;
						}
					});
		}
	}
}
