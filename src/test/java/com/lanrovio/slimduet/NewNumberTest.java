package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NewNumberTest extends TabScreensBase {
	/** Opens tab B and taps a country: the product list screen. */
	private SelectLocalProduct products(SelectHistoricalOrNew tabs, int country, int count) {
		SelectLocal countries = openTab(tabs, "B_TAB", SelectLocal.class);
		tap(rows(countries, android.R.id.list, 4), country);
		SelectLocalProduct products = start(SelectLocalProduct.class, nextStarted());
		rows(products, android.R.id.list, count);
		return products;
	}

	/** Taps a product and opens its detail ("d") with the intent given. */
	private SelectPackageDetail detail(SelectLocalProduct products, int product) {
		tap(products.getListView(), product);
		Intent intent = nextStarted();
		assertEquals("d", intent.getStringExtra("ACTIVITY_TYPE"));
		return detail(intent, R.string.title_package_information);
	}

	/** Job 13: countries with "downloaded" (an HTML reply shows none), a country's products, a product's packages and image; all checks pass. */
	@Test
	public void countriesProductsDetailAndBuy() throws Exception {
		SelectHistoricalOrNew tabs = tabs("alice", "secret1");
		SelectLocal countries = openTab(tabs, "B_TAB", SelectLocal.class);
		ListView list = rows(countries, android.R.id.list, 4);
		String done = text(R.string.have_downloaded);
		for (int i = 0; i < 4; i++) {
			View row = row(list, i);
			assertEquals(Arrays.asList("Hong Kong", "China", "Taiwan", "Singapore").get(i), text(row, R.id.text_display_name));
			assertEquals(i < 2 ? done : "", text(row, R.id.Text_downloaded));
		}
		backend.htmlOnce = "/nation";	// an HTML page: a data error, and none of the countries read before
		click(countries, R.id.button_reload);
		assertEquals(text(R.string.json_data_iserror), message(waitForDialog(null)));
		rows(countries, android.R.id.list, 0);
		click(countries, R.id.button_reload);
		list = rows(countries, android.R.id.list, 4);
		tap(list, 0);
		Intent intent = nextStarted();
		assertEquals(Arrays.asList("454", done, "true"), Arrays.asList(intent.getStringExtra("TAG_MCC"),
				intent.getStringExtra("TAG_DOWNLOADED"), intent.getStringExtra("TAG_USER_STATUS")));

		SelectLocalProduct products = start(SelectLocalProduct.class, intent);
		View product = row(rows(products, android.R.id.list, 2), 0);
		assertEquals(Arrays.asList("HK Traveller 30", "10", "78", "HKD", "5GB data"), Arrays.asList(text(product, R.id.Text_product_name),
				text(product, R.id.Text_usd_price), text(product, R.id.Text_local_price), text(product, R.id.Text_local_currency),
				text(product, R.id.Text_promoion_message)));
		assertEquals("ID needed", text(row(products.getListView(), 1), R.id.Text_promoion_message));

		SelectPackageDetail detail = detail(products, 0);
		assertEquals(text(R.string.about_my_product) + "\nData 5GB:5GB local data for 30 days\n\nCalls:100 local minutes\n\n",
				text(detail, R.id.contentDetail));
		assertEquals("HK Traveller 30", text(detail, R.id.textView_detail_productname));
		assertEquals("http://harbour.example/traveller", detail.getIntent().getStringExtra("PRODUCT_URL"));	// the tapped row's, not the last row's
		assertEquals("78HKD", text(detail, R.id.effective_amount_context));
		Bitmap image = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.packageImageView)).getDrawable()).getBitmap();
		assertNotNull(image);
		assertEquals(64, image.getWidth());
		buy(detail);
		Intent pay = nextStarted(SelectPaymentFunction.class);
		assertEquals(Arrays.asList("d", "101", "10", "65"), Arrays.asList(pay.getStringExtra("ACTIVITY_TYPE"),
				pay.getStringExtra("TAG_PRODUCT_ID"), pay.getStringExtra("Text_USD_PRICE"), pay.getStringExtra("TAG_RMB_PRICE")));
	}

	/** Job 13: the country list, a product list or a detail closed while it loads takes its progress dialog with it. */
	@Test
	public void closingWhileLoadingClosesTheDialog() {
		login("alice", "secret1");
		for (Class<? extends Activity> type : Arrays.asList(SelectLocal.class, SelectLocalProduct.class, SelectPackageDetail.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(app, type)
					.putExtra("TAG_MCC", "454").putExtra("ACTIVITY_TYPE", "d").putExtra("TAG_PRODUCT_ID", "101")).create();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			screen.destroy();
			assertFalse(type.getName(), loading.isShowing());
		}
		boolean[] ended = new boolean[1];
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ended[0] = true);	// after the loads, so none of them ends after the backend
		waitFor(() -> ended[0]);
	}

	/** Job 13: a sold-out product says so; buyable 1 offers the member form, whose button opens Register. */
	@Test
	public void buyStopsWhenSoldOutOrProfileNeeded() throws Exception {
		SelectHistoricalOrNew tabs = tabs("alice", "secret1");
		SelectPackageDetail soldOut = detail(products(tabs, 2, 1), 0);
		buy(soldOut);
		AlertDialog none = waitForDialog(null);
		assertEquals(text(R.string.sold_out), message(none));

		SelectPackageDetail resident = detail(products(tabs, 0, 2), 1);
		buy(resident);
		AlertDialog join = waitForDialog(none);
		assertEquals(text(R.string.fix_primary_id), message(join));
		press(join, AlertDialog.BUTTON_POSITIVE);
		Intent register = nextStarted(Register.class);
		assertEquals("1", register.getStringExtra("TAG_STATUS"));
	}

	/** Job 13: with no free slot on the SIM (bob), buying says slot_is_error. */
	@Test
	public void buyStopsWhenSlotIsFull() throws Exception {
		buy(detail(products(tabs("bob", "secret2"), 3, 1), 0));
		assertEquals(text(R.string.slot_is_error), message(waitForDialog(null)));
	}
}
