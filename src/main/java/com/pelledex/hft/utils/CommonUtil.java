/*
 * Static helpers for the download folder, a network check and sizing a list view to fit all of its
 * rows.
 */
package com.pelledex.hft.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

public class CommonUtil {
	/** 安装包下载目录 */
	public static String fileTitle = Environment.getExternalStorageDirectory() + File.separator + "hft" + File.separator;

	/**
	 * 网络是否可用：0 无网络，1 有网络
	 */
	public static int isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A null manager, no active network or a network not yet connected all give 0.
		return info != null && info.isConnected() ? 1 : 0;
	}

	/**
	 * ScrollView 中的 ListView 高度设为各行之和
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view and measured unbounded, so its natural
			// height is used.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Adds one divider per gap, e.g. 4 rows of 50 px with 1 px dividers give 203 px; an empty
		// adapter gives 0.
		listView.getLayoutParams().height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.requestLayout();
	}
}
