/*
 * Card-swipe progress dialog whose show method rebuilds the view on every call. It sets the layout
 * and picks a card image by type: 0 shows one image, 1 shows another plus a keep-card-in-place
 * hint, and any other value hides the image. It then maps known prompt strings to display text and
 * sizes. Finally it makes the dialog non-cancelable, centred and lightly dimmed before showing it.
 * The spinner animation starts on each window focus change.
 */
package com.pelledex.hft.entity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;

public class CustomProgress extends Dialog {

    public CustomProgress(Context context, int theme) {
        super(context, theme);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Needs show to have set the layout first, because the spinner view and its animated
        // background come from that layout.
        ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
        AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
        spinner.start();
    }
    /**
     * Set by show to the activity passed in.
     */
    Activity activity;
    public void setMessage(CharSequence message) {
        // A null or empty message leaves the current text unchanged.
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = (TextView) findViewById(R.id.message);
          txt.setText(message);
            txt.invalidate();
        }
    }
 /**
  * message must be non-null, because its toString result is compared against the known prompts.
  */
 public void show(CharSequence message, boolean cancelable, int type,DialogInterface.OnCancelListener onCancelListener,Activity activity){
	 this.activity=activity;
   setTitle("");
   setContentView(R.layout.rogressdialog_swipp_card); //设置dialog的布局
   
		ImageView image=(ImageView)findViewById(R.id.trader_dialog_image);
		if (type==0) {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.bank_card_img);
		}else if(type==1){
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.hft_card_img);
			((TextView)findViewById(R.id.message2)).setText("重要提示:充值完成之前,请勿拿开卡片");
		}
		else {
			image.setVisibility(View.GONE);
		}
   TextView txt = (TextView) findViewById(R.id.message);
   // These are exact string matches. Most known prompts hide the secondary line, some also change
   // the text size or replace the wording shown, and any unmatched message is shown as given.
   if(message.toString().equals("正在交易，请等待")){
	    findViewById(R.id.message2).setVisibility(View.GONE);
	    txt.setText(message);
   }else if(message.toString().equals("交易进行中，请稍后")){
	    findViewById(R.id.message2).setVisibility(View.GONE);
	    txt.setText(message);
   }else if(message.toString().equals("请刷您的IC卡")){
	   findViewById(R.id.message2).setVisibility(View.GONE);
	   txt.setText(message);
   }else if(message.toString().equals("正在联机处理，请不要移动卡片")){
	   findViewById(R.id.message2).setVisibility(View.GONE);
	   txt.setTextSize(13);
	   txt.setText(message);
   }else if(message.toString().equals("正在请求圈存数据，请稍后")){
	   findViewById(R.id.message2).setVisibility(View.GONE);
	   txt.setTextSize(14);
	   txt.setText("正在请求充值数据，请稍后");
   }else if(message.toString().equals("支付已经成功，请刷您的合肥通卡完成交易")){
	   // This branch and a few others leave message2 as it is, so any hint set above for type 1
	   // stays visible.
	   txt.setTextSize(14);
	   txt.setText("支付已经成功，请刷您的合肥通卡完成交易");
   }else if(message.toString().equals("正在生成支付订单，请稍后")){
	   txt.setTextSize(15);
	   txt.setText("正在生成支付订单，请稍后");
	   findViewById(R.id.message2).setVisibility(View.GONE);
   }else if(message.toString().equals("后台正在进行支付状态查询，请稍后")){
	   txt.setTextSize(13);
	   txt.setText("后台正在进行支付状态查询,请稍后");
   }else if(message.toString().equals("扣款成功，请刷一通卡")){
	   txt.setText("扣款成功,请刷一通卡");
   // A full-width layout with centred gravity centres this single message across the dialog.
   LinearLayout.LayoutParams lps=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   txt.setLayoutParams(lps);
   txt.setGravity(Gravity.CENTER);
   }else if (message.toString().equals("正在请求圈存数据，不要移动卡片，请稍后")) {
			findViewById(R.id.message2).setVisibility(View.GONE);
			txt.setTextSize(13);
			txt.setText("正在请求充值数据，不要移动卡片，请稍后");
		} else if (message.toString().equals("请确认您的合肥通卡")) {
			findViewById(R.id.message2).setVisibility(View.GONE);
			txt.setText("您刷的卡有误，请确认您刷的是否是合肥通卡");
			
		}else if (message.toString().equals("请刷您的银行卡")) {
			((TextView) findViewById(R.id.dialog_select_message)).setVisibility(View.VISIBLE);
			txt.setText("请将“带闪付标志的银行卡”");
			
		}else if(message.toString().equals("请确认您的银行卡，并重刷")){
			txt.setText("您刷的卡有误，请确认您刷的是否是银行卡");
		} else {
			   txt.setText(message);
}
   // The back key cannot cancel the dialog, so the cancel listener fires only on an explicit
   // cancel() call.
   setCancelable(false);
   setOnCancelListener(onCancelListener);
   getWindow().getAttributes().gravity = Gravity.CENTER;
   WindowManager.LayoutParams lp = getWindow().getAttributes();
  // At 0.2 the screen behind is only lightly dimmed.
  lp.dimAmount=0.2f;
   getWindow().setAttributes(lp);
   show();
 }
 /**
  * Thin wrapper over dismiss; setO below likewise just forwards to setOnKeyListener.
  */
 public void Dismiss(){
	 dismiss();
 }
 public void setO(DialogInterface.OnKeyListener onKeyListener){
	 setOnKeyListener(onKeyListener);
 }
 
}
