/*
 * Animates the balance from zero up to the given amount, printed with two decimals because the
 * float overload is used.
 */
package com.pelledex.hft.entity;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 余额显示：金额从 0 增长到目标值
 */
public class CountView extends RiseNumberTextView {
	public CountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showNumberWithAnimation(float number) {
		withNumber(number).start();
	}
}
