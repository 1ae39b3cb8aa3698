/*
 * Keeps a process-wide handle to the application, which getInstance returns as null until onCreate
 * runs. It also keeps a list of activities registered through addActivity so they can be closed
 * together.
 */
package com.pelledex.hft.base;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：记录已创建的界面，供统一关闭
 */
public class MyHFTApplication extends Application {
	/** 版本更新检查开关，启动时打开 */
	public static boolean is_update_flag = true;
	private static MyHFTApplication mInstance;
	private final List<Activity> mActivities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static MyHFTApplication getInstance() {
		return mInstance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * 关闭所有记录的界面以及传入的界面
	 */
	public void finishAllActivity(Activity activity) {
		for (Activity a : mActivities)
			a.finish();
		// Clearing after the loop drops the finished activities, so a later call does not finish
		// them again.
		mActivities.clear();
		activity.finish();
	}

	/** 退出应用：关闭所有界面 */
	public void exit() {
		for (Activity a : mActivities)
			a.finish();
		mActivities.clear();
	}
}
