/*
 * Centred loading dialog that shows a message from its layout. It cannot be cancelled by touching
 * outside, and it dismisses itself whenever its window loses focus.
 */
package com.pelledex.hft.entity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.pelledex.hft.R;

public class RotaCustomProgressDialog extends Dialog {


	TextView tvMsg;

	public RotaCustomProgressDialog(Context context, String strMessage) {
		this(context, R.style.CustomProgressDialog, strMessage);
	}

	public RotaCustomProgressDialog(Context context, int theme, String strMessage) {
		super(context, theme);
		this.setContentView(R.layout.customprogressdialog);
		this.getWindow().getAttributes().gravity = Gravity.CENTER;

		tvMsg = (TextView) this.findViewById(R.id.id_tv_loadingmsg);
		this.setCanceledOnTouchOutside(false);
		// tvMsg is null if the layout lacks that id, so both places that set text check it first.
		if (tvMsg != null){
			tvMsg.setText(strMessage);
		}
	}

	public void setMessage(String mess){
		// A null or empty message is ignored, and the previous text stays.
		if (tvMsg != null&&!TextUtils.isEmpty(mess)){
			tvMsg.setText(mess);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Losing focus, for example when another window comes on top, dismisses the dialog.
		if (!hasFocus) {
			dismiss();
		}
	}

	 
}
