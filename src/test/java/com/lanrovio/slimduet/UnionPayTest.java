package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 15: paying by UnionPay from SelectPaymentFunction, through the plugin stand-in. */
public class UnionPayTest extends AccountFlowBase {

	/** Taps upmp on a new payment screen, runs the plugin it starts and hands back its answer. */
	AlertDialog payByUnionPay(Intent payment) throws InterruptedException {
		SelectPaymentFunction spf = start(SelectPaymentFunction.class, payment);
		Thread.sleep(1000);	// the button ignores taps within a second of the last one
		click(spf, R.id.upmp);
		IntentForResult[] plugin = new IntentForResult[1];
		// the list of started screens is app-wide: skip those started before the plugin
		waitFor(() -> (plugin[0] = shadowOf(spf).getNextStartedActivityForResult()) != null
				&& plugin[0].intent.getComponent().getClassName().equals(PayActivity.class.getName()));
		assertTrue(plugin[0].intent.getStringExtra("tn").startsWith("UP"));	// the backend's tn
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, plugin[0].intent).setup().get();
		shadowOf(spf).receiveResult(plugin[0].intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		return waitForDialog(null);
	}

	@Test
	public void payByUnionPay() throws Exception {
		login("alice", "secret1");
		AlertDialog result = payByUnionPay(new Intent(app, SelectPaymentFunction.class).putExtra("ACTIVITY_TYPE", "d")
				.putExtra("TAG_PRODUCT_ID", "101").putExtra("Text_USD_PRICE", "10").putExtra("TAG_RMB_PRICE", "65"));
		assertEquals(text(R.string.remind), title(result));
		assertEquals(text(R.string.cancel_success), message(result));

		PayActivity.result = "success";
		try {
			result = payByUnionPay(new Intent(app, SelectPaymentFunction.class).putExtra("ACTIVITY_TYPE", "t")
					.putExtra("TAG_TOPUP_ID", "601").putExtra("TAG_MSISDN", "8613800000001")
					.putExtra("Text_USD_PRICE", "10").putExtra("TAG_RMB_PRICE", "68"));
		} finally {
			PayActivity.result = "cancel";
		}
		assertEquals(text(R.string.payment_success), title(result));
		assertEquals(text(R.string.payment_success_topup_msg), message(result));
		// the confirm request ran: the number's expiry moved 30 days
		assertTrue(get("/api/lanbemex/queryCustomerInfo/ssd/subscriber/2001/IMSI").contains("\"msisdn_expire_date\":\"2027-10-30\""));
		press(result, AlertDialog.BUTTON_POSITIVE);
		Intent tabs = nextStarted();
		while (tabs.getComponent().getClassName().equals(PayActivity.class.getName())) tabs = nextStarted();
		assertEquals(SelectHistoricalOrNew.class.getName(), tabs.getComponent().getClassName());
		assertEquals("0", tabs.getStringExtra("download_ok"));
	}
}
