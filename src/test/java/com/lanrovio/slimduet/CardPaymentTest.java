package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: paying by card from SelectPaymentFunction. */
public class CardPaymentTest extends AccountFlowBase {
	static final String IMSI = "/api/lanbemex/queryCustomerInfo/ssd/subscriber/2001/IMSI";

	/** The payment screen's intent as SelectPackageDetail gives it ("d" product or "t" top-up of a number). */
	Intent payment(String type, String id, String msisdn) {
		Intent i = new Intent(app, SelectPaymentFunction.class).putExtra("ACTIVITY_TYPE", type)
				.putExtra("Text_USD_PRICE", "10").putExtra("TAG_RMB_PRICE", "65");
		return type.equals("d") ? i.putExtra("TAG_PRODUCT_ID", id) : i.putExtra("TAG_TOPUP_ID", id).putExtra("TAG_MSISDN", msisdn);
	}

	/** Taps a card button on a new payment screen and opens the card form it starts. */
	Activity cardForm(Intent payment, int button, String card) throws InterruptedException {
		SelectPaymentFunction spf = start(SelectPaymentFunction.class, payment);
		Thread.sleep(1000);	// the buttons ignore taps within a second of the last one
		click(spf, button);
		Class<? extends Activity> type = payment.getStringExtra("ACTIVITY_TYPE").equals("d") ? DownloadCreditPayment.class : TopUpCreditPayment.class;
		Intent next = nextStarted(type);
		assertEquals(card, next.getStringExtra("Text_Card_type"));
		waitFor(spf::isFinishing);	// the worker thread finishes it right after the start
		return start(type, next);
	}

	/** Fills the card form, pays and confirms; returns the result dialog. */
	AlertDialog pay(Activity form) {
		type(form, R.id.edit_creditcard_number, "4111111111111111");
		type(form, R.id.expir_mm_date, "12");
		type(form, R.id.expir_yy_date, "29");
		type(form, R.id.edit_creditcard_security_code, "123");
		click(form, R.id.button_creditcard_payment);
		AlertDialog confirm = waitForDialog(null);
		assertEquals(text(R.string.payment_message10), title(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		return waitForDialog(confirm);
	}

	@Test
	public void downloadByCard() throws Exception {
		login("alice", "secret1");
		Activity form = cardForm(payment("d", "101", null), R.id.benny_server_v, "Visa");
		type(form, R.id.edit_creditcard_number, "411111111111111");
		click(form, R.id.button_creditcard_payment);
		assertEquals(text(R.string.make_sure_the_data_again), ShadowToast.getTextOfLatestToast());

		AlertDialog result = pay(form);	// billing declines by default
		assertEquals(text(R.string.payment_no_success), title(result));
		assertEquals(text(R.string.payment_no_success_msg), message(result));
		assertFalse(get(IMSI).contains("85290000001"));
		press(result, AlertDialog.BUTTON_POSITIVE);
		nextStarted(SelectHistoricalOrNew.class);
		assertTrue(form.isFinishing());

		backend.cardPaymentsPaid = true;
		result = pay(cardForm(payment("d", "101", null), R.id.benny_server_j, "JCB"));
		assertEquals(text(R.string.payment_success), title(result));
		assertEquals(text(R.string.payment_success_msg), message(result));
		assertEquals("POST /webService/lanbemex/ssd/payment/pay", backend.payRequest);	// the card data are not in the URL
		assertTrue(get(IMSI).contains("\"msisdn\":\"85290000001\""));
		press(result, AlertDialog.BUTTON_POSITIVE);
		nextStarted(SelectHistoricalOrNew.class);
	}

	@Test
	public void topUpByCard() throws Exception {
		login("alice", "secret1");
		backend.cardPaymentsPaid = true;
		AlertDialog result = pay(cardForm(payment("t", "501", "85261230001"), R.id.benny_server_m, "Mastercard"));
		assertEquals(text(R.string.payment_success), title(result));
		assertEquals(text(R.string.payment_success_topup_msg), message(result));
		assertEquals("POST /webService/lanbemex/ssd/payment/pay", backend.payRequest);
		assertTrue(get(IMSI).contains("\"msisdn_expire_date\":\"2028-01-07\""));	// 2027-12-31 plus 7 days
		press(result, AlertDialog.BUTTON_POSITIVE);
		nextStarted(SelectHistoricalOrNew.class);
	}

	/** The leave button and the Back key both ask first, on both card forms. */
	@Test
	public void backAsksBeforeLeaving() throws Exception {
		login("alice", "secret1");
		AlertDialog ask = null;
		for (Intent payment : new Intent[] { payment("d", "101", null), payment("t", "501", "85261230001") }) {
			Activity form = cardForm(payment, R.id.benny_server_v, "Visa");
			click(form, R.id.backMain);
			ask = waitForDialog(ask);
			assertEquals(text(R.string.payment_message9), message(ask));
			press(ask, AlertDialog.BUTTON_POSITIVE);	// stay
			assertFalse(form.isFinishing());
			form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			ask = waitForDialog(ask);
			assertEquals(text(R.string.payment_message9), message(ask));
			assertFalse(form.isFinishing());
			press(ask, AlertDialog.BUTTON_NEGATIVE);	// leave
			assertTrue(form.isFinishing());
		}
	}
}
