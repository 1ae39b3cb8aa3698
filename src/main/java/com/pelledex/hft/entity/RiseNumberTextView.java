/*
 * Text view that counts up from zero to a target using a ValueAnimator. The withNumber overloads
 * set the target and whether it prints as a whole number or with two decimals. setDuration and
 * setOnEnd are optional, and start runs the animation.
 */
package com.pelledex.hft.entity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * 数字从 0 增长到目标值的文本
 */
public class RiseNumberTextView extends TextView implements RiseNumberBase {
	public interface EndListener {
		void onEndFinish();
	}

	private float number;
	private boolean isInt;
	private long duration = 1000;
	private EndListener endListener;

	public RiseNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public RiseNumberTextView withNumber(int number) {
		this.number = number;
		isInt = true;
		return this;
	}

	@Override
	public RiseNumberTextView withNumber(float number) {
		this.number = number;
		isInt = false;
		return this;
	}

	@Override
	public RiseNumberTextView setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public void setOnEnd(EndListener callback) {
		endListener = callback;
	}

	private String format(float value) {
		// Integer mode truncates, e.g. 12.7 shows as 12. Float mode rounds to two places, e.g.
		// 3.456 shows as 3.46, with a dot separator whatever the device locale.
		return isInt ? String.valueOf((int) value) : String.format(Locale.US, "%.2f", value);
	}

	@Override
	public void start() {
		ValueAnimator animator = ValueAnimator.ofFloat(0, number);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setText(format((Float) animation.getAnimatedValue()));
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Writes the target once more so the final text matches it, then notifies the
				// listener if one is set.
				setText(format(number));
				if (endListener != null)
					endListener.onEndFinish();
			}
		});
		animator.start();
	}
}
