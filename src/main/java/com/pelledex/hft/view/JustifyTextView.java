/*
 * Text view that spreads words to fill each line on API 26 and above; older versions keep the
 * default alignment.
 */
package com.pelledex.hft.view;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 两端对齐的段落文字
 */
public class JustifyTextView extends TextView {
	public JustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= 26)
			setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
	}
}
