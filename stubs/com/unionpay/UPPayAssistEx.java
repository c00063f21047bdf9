// A stand-in for the UnionPay payment assistant (com.unionpay.UPPayAssistEx), with only the members the app calls.
// A billing service is not rebuilt: startPay hands the tn and mode to the stand-in plugin com.unionpay.uppay.PayActivity
// with startActivityForResult and returns 0 (plugin installed); the plugin answers with the extra "pay_result".
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
	public static final int REQUEST_CODE = 10;

	public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return 0;
	}

	// The stand-in plugin is part of the app, so there is nothing to install.
	public static void installUPPayPlugin(Context context) {
	}
}
