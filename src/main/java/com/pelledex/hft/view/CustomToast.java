package com.pelledex.hft.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.hft.R;

import java.lang.reflect.Field;

/**
 * 释义：<p>公用toast</p>
 */
@SuppressLint("InflateParams")
public class CustomToast {
	/**
	 * Shared by all calls. It holds the last toast built, which showNowToast reuses so that a new
	 * message replaces the text instead of queuing another toast.
	 */
	static Toast toast;
	/**
	 * Text view of the toast last built by creatToast. showNowToast writes into it once a toast
	 * exists.
	 */
	static TextView txtTM;
	static final int TOAST_TIME = Toast.LENGTH_LONG;
	static Context mContext;

	/**
	 * <p>
	 * 获得自定义Toast
	 * </P>
	 *
	 * @param msg
	 *            用文本值构建一个Toast
	 *
	 */
	public static Toast creatToast(Context ct, String msg) {
		// Besides returning the toast, this replaces the shared txtTM and toast, so a later
		// showNowToast updates this one.
		View toastview = LayoutInflater.from(ct).inflate(
                R.layout.toast_info_lay, null);
        txtTM = (TextView) toastview.findViewById(R.id.txtToastMessage);
        txtTM.setText(msg);
        return toastInflaterView(toastview, ct);
	}
	/**
	 * <p>
	 * 获得自定义Toast
	 * </P>
	 *
	 * @param msg
	 *            用文本值构建一个Toast
	 *
	 */
	public static Toast creatToast(Context ct, int msg) {
		View toastview = LayoutInflater.from(ct).inflate(
				R.layout.toast_info_lay, null);
		txtTM = (TextView) toastview.findViewById(R.id.txtToastMessage);
		txtTM.setText(msg);
		return toastInflaterView(toastview, ct);
	}
	/**
	 * <p>
	 * 获得自定义Toast
	 * </P>
	 *
	 * @param view
	 * @return 填充到Toast视图
	 *
	 */
	public static Toast toastInflaterView(View view, Context ct) {
		toast = new Toast(ct);
		// 屏幕底部偏300px
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 300);
		toast.setDuration(TOAST_TIME);
		// 更换动画
		try {
			Object mTN;
			// mTN and mParams are private Toast internals. If either is missing, the exception is
			// caught and the toast keeps its default animation.
			mTN = getField(toast, "mTN");
			if (mTN != null) {
				Object mParams = getField(mTN, "mParams");
				if (mParams != null
						&& mParams instanceof  WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
					params.windowAnimations = R.style.Lite_Animation_UpDown_Toast;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		toast.setView(view);
		return toast;
	}

	/**
	 * <p>
	 * 立即显示 文本Toast
	 * </P>
	 *
	 * @param msg
	 */
	public static void showNowToast(Context ct, String msg) {
		// Once a toast exists, ct is ignored and only the text changes; it is built on the
		// application context, which outlives any screen.
		if (toast != null) {
			txtTM.setText(msg);
		} else {
			toast = creatToast(ct.getApplicationContext(), msg);
		}
		toast.show();
	}
	/**
	 * <p>
	 * 立即显示 文本Toast
	 * </P>
	 *
	 * @param msg
	 */
	public static void showNowToast(Context ct, int msg) {
		if (toast != null) {
			txtTM.setText(msg);
		} else {
			toast = creatToast(ct.getApplicationContext(), msg);
		}
		toast.show();
	}

	/**
	 * <p>
	 * 反射到Toast属性
	 * </P>
	 *
	 * @param object
	 * @param fieldName
	 * @return 反射后的值
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	private static Object getField(Object object, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field;
		Object retObj = null;
		// getDeclaredField searches only the object's own class, not its superclasses.
		field = object.getClass().getDeclaredField(fieldName);
		if (field != null) {
			field.setAccessible(true);
			retObj = field.get(object);
		}
		return retObj;
	}
}
