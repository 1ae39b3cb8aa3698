/*
 * Builds a styled dialog with a title, a message and up to two buttons. Builder collects texts and
 * listeners first. create then sets the layout, wires each button and stores the dialog and its
 * check box, so Dismiss, setCheckVisib and getSelectedState act only after create.
 */
package com.pelledex.hft.entity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelledex.hft.R;

/**
 * 提示对话框：标题、内容、确定/取消按钮，以及可选的"不再提醒"选框
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;
		/**
		 * Set by create; the button handlers pass it to listeners as the dialog.
		 */
		private CustomDialog dialog;
		private CheckBox check;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		private void button(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			// A null text hides the button, so a dialog built without setNegativeButton shows only
			// the confirm button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener the button just closes the dialog; with one, closing is
					// left to the listener.
					if (listener != null)
						listener.onClick(dialog, which);
					else
						dialog.dismiss();
				}
			});
		}

		/**
		 * type 1 为版本更新（内容左对齐，可显示"不再提醒"），其余为普通提示
		 */
		public CustomDialog create(int type) {
			dialog = new CustomDialog(context);
			dialog.setContentView(R.layout.customdialog);
			((TextView) dialog.findViewById(R.id.dia_title_tex)).setText(title);
			TextView msg = (TextView) dialog.findViewById(R.id.message);
			msg.setText(message);
			msg.setGravity(type == 1 ? Gravity.LEFT : Gravity.CENTER);
			button(R.id.confirm_btn, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			button(R.id.cancel_btn, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			// The line between the buttons is hidden when either button is absent.
			if (positiveText == null || negativeText == null)
				dialog.findViewById(R.id.dialog_line).setVisibility(View.GONE);
			check = (CheckBox) dialog.findViewById(R.id.update_check);
			return dialog;
		}

		public void Dismiss() {
			if (dialog != null)
				dialog.dismiss();
		}

		/**
		 * Call only after create, which is where check is looked up.
		 */
		public void setCheckVisib() {
			check.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns false before create, or when the box is unchecked.
		 */
		public boolean getSelectedState() {
			return check != null && check.isChecked();
		}
	}
}
