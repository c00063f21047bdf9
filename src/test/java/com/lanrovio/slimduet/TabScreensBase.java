package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


/** Helpers for the tests of the main tabs' screens and the screens they lead to. */
abstract class TabScreensBase extends AppTestBase {
	/** Logs in and starts the main tabs with the intent the login screen gives. */
	protected SelectHistoricalOrNew tabs(String user, String password) {
		return start(SelectHistoricalOrNew.class, login(user, password));
	}

	/** Starts the screen of a tab with the intent the main tabs give it. */
	protected static <T extends Activity> T openTab(SelectHistoricalOrNew tabs, String tag, Class<T> type) {
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Waits until the list shows the given number of rows and returns it. */
	protected static ListView rows(Activity activity, int id, int count) {
		ListView list = (ListView) activity.findViewById(id);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps a row (the handlers read the tapped row's views). */
	protected static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the buy button of a loaded detail screen, past UtilsTool.isFastDoubleClick's 1 s guard (a static). */
	protected static void buy(SelectPackageDetail detail) throws InterruptedException {
		Thread.sleep(1100);
		click(detail, R.id.button1);
	}

	/** Starts the detail screen and waits until its load has finished. */
	protected SelectPackageDetail detail(Intent intent, int title) {
		SelectPackageDetail detail = start(SelectPackageDetail.class, intent);
		waitFor(() -> text(detail, R.id.textView1).equals(text(title)));
		return detail;
	}
}
