/*
 * Defines the steps every payment method provides: initialise, start payment, take the activity
 * result and fetch the final result. It also holds the status codes they return in result maps.
 * Each code is PAYMENT_CODE plus a small offset.
 */
package com.pelledex.trade.payment;

import android.content.Intent;

import com.pelledex.util.def.BaseCodeDef;

import java.util.Map;

/**
 * 支付方式的抽象
 *
 */
public interface PayMechanism {

	// 支付方式的错误码
	int PAY_WAIT = BaseCodeDef.PAYMENT_CODE + 1;				//等待是支付信息
	int PAY_SDK_CANCEL = BaseCodeDef.PAYMENT_CODE + 2;			//银联控件返回取消支付的
	int PAY_SDK_FAIL = BaseCodeDef.PAYMENT_CODE + 3;			//银联支付失败
	int PAY_SDK_NOTICE_NONE = BaseCodeDef.PAYMENT_CODE + 5;		//银联控件主动通知返回空
	/**
	 * CupOnline sets this when the UnionPay activity returns a null Intent.
	 */
	int PAY_SDK_RESULT_GET_FAIL = BaseCodeDef.PAYMENT_CODE + 9;
	int ERROR_PARAMES_FAILED = BaseCodeDef.PAYMENT_CODE + 6;	//传值失败
	int ERROR_PAYID_ILLEGAL = BaseCodeDef.PAYMENT_CODE + 8;		//非法的PayId
	int ERROR_PAY_ONLINE_MSG = BaseCodeDef.PAYMENT_CODE + 7;			//服务器调用错误
	int PAY_ONLINE_RESULT_FAIL = BaseCodeDef.PAYMENT_CODE + 4;				//后台返回支付失败
	int ERROR_PAY_SDK_RESULT_FORMAT = BaseCodeDef.PAYMENT_CODE + 10;	//支付SDK返回异常
	/**
	 * Zero, unlike every offset code above, each of which is at least PAYMENT_CODE + 1.
	 */
	int PAY_SUCCESS = 0;
	
	Map<String, Object> payInit(Map<String, Object> parames);
	Map<String, Object> doPayAction(Map<String, Object> parames);
	Map<String, Object> setActivityResult(int requestCode, int resultCode, Intent data);
	Map<String, Object> getPayResult(Map<String, Object> parames);	

}
