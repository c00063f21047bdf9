/*
 * Covers alice's number list and the screens reached from it. These are the per-number menu, the
 * top-up list and its detail leading to payment, and the operator's APN list with one APN's
 * fields. menuIntent logs in, opens tab A and taps a row, returning the intent the menu starts
 * with. Most tests begin from that intent and may change its extras. Network loss is simulated
 * through the connectivity shadow and an HTML reply through the backend's htmlOnce path. A lost
 * session is simulated by restarting the backend on its own port.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanrovio.slimduet.settings.MyApnContext;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import backend.BackendServer;

public class MyNumbersTest extends TabScreensBase {
	/** Logs alice in, opens tab A and taps her number in the given row: the number menu's intent. */
	private Intent menuIntent(int number) {
		SelectExistingPhoneNo numbers = openTab(tabs("alice", "secret1"), "A_TAB", SelectExistingPhoneNo.class);
		// In the list of two, row 0 is the Hong Kong number and row 1 the 8613800000001 number.
		tap(rows(numbers, android.R.id.list, 2), number);
		return nextStarted();
	}

	/** Job 9: alice's numbers with their details; reload, offline (its dialog, no rows), an HTML reply and online; a row opens the menu. */
	@Test
	public void myNumbersListReloadAndOpenMenu() {
		SelectExistingPhoneNo numbers = openTab(tabs("alice", "secret1"), "A_TAB", SelectExistingPhoneNo.class);
		ListView list = rows(numbers, android.R.id.list, 2);
		View hk = row(list, 0);
		assertEquals(Arrays.asList("85261230001", "2027-12-31", "Harbour Mobile", "Hong Kong", "HK Traveller 30"),
				Arrays.asList(text(hk, R.id.Text_number), text(hk, R.id.Text_expire_date), text(hk, R.id.Text_mno_name),
						text(hk, R.id.Text_country), text(hk, R.id.Text_product_name)));
		// Each row's flag image is checked by the resource id its drawable was created from, and
		// the two rows use different drawables.
		assertEquals(R.drawable.png454, shadowOf(((ImageView) hk.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.png460, shadowOf(((ImageView) row(list, 1).findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());
		assertEquals(text(R.string.old_phone_message1), text(numbers, R.id.textView2));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored later; setting null makes the reload
		// see no network.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		click(numbers, R.id.button_reload);
		AlertDialog noNetwork = waitForDialog(null);
		assertEquals(text(R.string.internet_error_msg), message(noNetwork));
		// Offline, the list is emptied and the header text switches to old_phone_message2.
		rows(numbers, android.R.id.list, 0);
		assertEquals(text(R.string.old_phone_message2), text(numbers, R.id.textView2));
		shadowOf(cm).setActiveNetworkInfo(online);
		backend.htmlOnce = "/IMSI";	// an HTML page: a data error, and none of the numbers read before
		click(numbers, R.id.button_reload);
		assertEquals(text(R.string.json_data_iserror), message(waitForDialog(noNetwork)));
		rows(numbers, android.R.id.list, 0);
		// A third reload while online refills both rows. Tapping row 1 then opens the menu with
		// that number, its operator and product ids and the user status.
		click(numbers, R.id.button_reload);
		tap(rows(numbers, android.R.id.list, 2), 1);

		Intent menu = nextStarted(SelectExistingPhoneMemu.class);
		assertEquals(Arrays.asList("8613800000001", "21", "201", "true"), Arrays.asList(menu.getStringExtra("TAG_MSISDN"),
				menu.getStringExtra("TAG_MNO_ID"), menu.getStringExtra("TAG_PRODUCT_ID"), menu.getStringExtra("User_Status")));
	}

	/** Job 10: SIM toolkit (missing, then present), the top-up list, the balance code to dial, the APN screen. */
	@Test
	public void numberMenuRows() {
		SelectExistingPhoneMemu menu = start(SelectExistingPhoneMemu.class, menuIntent(0));
		assertEquals("+85261230001", text(menu, R.id.titleView));
		ListView list = menu.getListView();
		// With no STK app installed, the first row reports please_check_simcard. Once the package
		// manager gets a launcher activity for com.android.stk, the same tap starts that
		// component.
		tap(list, 0);
		AlertDialog noStk = waitForDialog(null);
		assertEquals(text(R.string.please_check_simcard), message(noStk));
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName stk = new ComponentName("com.android.stk", "com.android.stk.StkLauncherActivity");
		pm.addActivityIfNotPresent(stk);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(stk, launcher);
		tap(list, 0);
		assertEquals(stk, nextStarted().getComponent());

		tap(list, 1);
		// Row 1 opens the top-up list for the number's product.
		Intent topUps = nextStarted(SelectExistingPhoneNo2.class);
		assertEquals(Arrays.asList("85261230001", "101", "true"), Arrays.asList(topUps.getStringExtra("TAG_MSISDN"),
				topUps.getStringExtra("TAG_PRODUCT_ID"), topUps.getStringExtra("User_Status")));

		tap(list, 2);
		// Row 2 shows the balance code in a dialog. Its positive button opens the dialer with the
		// code percent-encoded in the tel: URI.
		AlertDialog code = waitForDialog(noStk);
		assertEquals(text(R.string.call_phone1), String.valueOf(shadowOf(code).getTitle()));
		assertEquals("*100#", message(code));
		press(code, AlertDialog.BUTTON_POSITIVE);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:%2A100%23", dial.getData().toString());

		tap(list, 3);
		// Row 3 opens the APN screen with the operator id.
		Intent apn = nextStarted(MyApnContext.class);
		assertEquals("11", apn.getStringExtra("TAG_MNO_ID"));
	}

	/** Job 10: an operator without short codes says so; an expired session (backend restarted) says so. */
	@Test
	public void balanceInquiryWithoutCodeAndAfterSessionExpired() throws Exception {
		Intent intent = menuIntent(0);
		// The operator id is replaced with one the test expects to have no short code, so the
		// inquiry shows short_code_isnull.
		intent.putExtra("TAG_MNO_ID", "31");
		SelectExistingPhoneMemu menu = start(SelectExistingPhoneMemu.class, intent);
		tap(menu.getListView(), 2);
		AlertDialog none = waitForDialog(null);
		assertEquals(text(R.string.short_code_isnull), message(none));

		// The port is everything after the last colon of the base URL, so a base URL ending
		// ":8080" yields 8080. Restarting on that port keeps the address, but the new server no
		// longer knows the session. The next inquiry therefore reports connection_is_expired.
		int port = Integer.parseInt(backend.baseUrl().replaceAll(".*:", ""));
		backend.stop();
		backend = BackendServer.start(port);
		tap(menu.getListView(), 2);
		assertEquals(text(R.string.connection_is_expired), message(waitForDialog(none)));
	}

	/** Job 11: the product's top-ups; a row shows its detail ("t"), whose buy button leads to payment. */
	@Test
	public void topUpListDetailAndBuy() throws Exception {
		SelectExistingPhoneMemu menu = start(SelectExistingPhoneMemu.class, menuIntent(0));
		tap(menu.getListView(), 1);
		SelectExistingPhoneNo2 topUps = start(SelectExistingPhoneNo2.class, nextStarted());
		ListView list = rows(topUps, android.R.id.list, 2);
		assertEquals("HK 7 days", text(row(list, 0), R.id.Text_topup_name));
		View second = row(list, 1);
		assertEquals(Arrays.asList("HK 30 days", "10% off", "9", "70", "HKD"), Arrays.asList(text(second, R.id.Text_topup_name),
				text(second, R.id.Text_discount_message), text(second, R.id.Text_usd_price), text(second, R.id.Text_local_price),
				text(second, R.id.Text_local_currency)));
		// Tapping the second row starts the detail with type "t" and top-up id 502.
		tap(list, 1);
		Intent intent = nextStarted();
		assertEquals("t", intent.getStringExtra("ACTIVITY_TYPE"));
		assertEquals("502", intent.getStringExtra("TAG_TOPUP_ID"));

		SelectPackageDetail detail = detail(intent, R.string.topup_information);
		assertEquals(text(R.string.about_my_product) + "\nHK 30 days\n10% off", text(detail, R.id.contentDetail));
		assertEquals("HK 30 days", text(detail, R.id.textView_detail_productname));
		// The amount is the local price followed by its currency: "70" and "HKD" give "70HKD".
		assertEquals("70HKD", text(detail, R.id.effective_amount_context));
		assertEquals("9", text(detail, R.id.text_my_usd));
		assertEquals("58", text(detail, R.id.text_my_rmb));
		// The operator link is hidden for this top-up.
		assertEquals(View.GONE, detail.findViewById(R.id.op_url).getVisibility());
		buy(detail);
		Intent pay = nextStarted(SelectPaymentFunction.class);
		// Payment receives the type, the top-up id, the number and the USD price from the detail.
		assertEquals(Arrays.asList("t", "502", "85261230001", "9"), Arrays.asList(pay.getStringExtra("ACTIVITY_TYPE"),
				pay.getStringExtra("TAG_TOPUP_ID"), pay.getStringExtra("TAG_MSISDN"), pay.getStringExtra("Text_USD_PRICE")));
	}

	/** Job 11: a product without top-ups shows topup_data_isnull, whose OK closes the list. */
	@Test
	public void emptyTopUpListClosesOnOk() {
		Intent intent = menuIntent(0);
		// The menu's intent is redirected to the top-up list with product 301, for which the
		// backend returns no top-ups.
		intent.setClass(app, SelectExistingPhoneNo2.class).putExtra("TAG_PRODUCT_ID", "301");
		SelectExistingPhoneNo2 topUps = start(SelectExistingPhoneNo2.class, intent);
		AlertDialog none = waitForDialog(null);
		assertEquals(text(R.string.topup_data_isnull), message(none));
		// The list stays open until the dialog's OK finishes it.
		assertFalse(topUps.isFinishing());
		press(none, AlertDialog.BUTTON_POSITIVE);
		assertTrue(topUps.isFinishing());
	}

	/** Job 12: the operator's APNs; a row shows its fields; the button opens the system APN settings. */
	@Test
	public void apnListFieldsAndSystemSettings() {
		SelectExistingPhoneMemu menu = start(SelectExistingPhoneMemu.class, menuIntent(1));
		tap(menu.getListView(), 3);
		MyApnContext apns = start(MyApnContext.class, nextStarted());
		// The operator of row 1 has exactly one APN, titled dragonnet.
		ListView list = rows(apns, R.id.my_apn_listview, 1);
		assertEquals("dragonnet", text(row(list, 0), R.id.ItemTitle));
		tap(list, 0);
		Intent intent = nextStarted();
		assertNotNull(intent.getStringArrayListExtra("TAG_mStringList"));
		SelectExistingApn apn = start(SelectExistingApn.class, intent);
		// The Wap field is expected to be empty, and the other fields filled from the row's data.
		assertEquals(Arrays.asList("Dragon Net", "http://dragon.example", "", "10.0.0.172", "80", "http://mmsc.dragon.example"),
				Arrays.asList(text(apn, R.id.Edit_ProfileName), text(apn, R.id.Edit_HomePage), text(apn, R.id.Edit_Wap),
						text(apn, R.id.Edit_ProxyGI), text(apn, R.id.Edit_Port), text(apn, R.id.Edit_Mmsc)));
		click(apn, R.id.button_APN);
		// The button targets the system APN settings by action, not by component.
		assertEquals(Settings.ACTION_APN_SETTINGS, nextStarted().getAction());
	}
}
