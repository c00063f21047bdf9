// A stand-in for the UnionPay payment plugin's screen (com.unionpay.uppay.PayActivity). It never pays: it answers the
// caller at once with the extra "pay_result" = result ("cancel"; only test code may set it to "success") and finishes.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PayActivity extends Activity {
	public static volatile String result = "cancel";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("UPPay", "tn " + getIntent().getStringExtra("tn") + " mode " + getIntent().getStringExtra("mode") + ": " + result);
		Intent data = new Intent();
		data.putExtra("pay_result", result);
		setResult(RESULT_OK, data);
		finish();
	}
}
