package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay payment SDK (a billing service, not rebuilt): starts the payment
 * screen for a result. The screen, {@link com.unionpay.uppay.PayActivity}, always answers unpaid.
 */
public class UPPayAssistEx {
    public static final int PAY_REQUEST_CODE = 10;

    public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
            String orderInfo, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("paydata", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, PAY_REQUEST_CODE);
        return 0;
    }
}
