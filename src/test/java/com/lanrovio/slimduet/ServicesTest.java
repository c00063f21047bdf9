/*
 * Drives the customer service tab, its FAQ and the service-number list against the backend, for a
 * logged-in user and without a session or network. The services and faq helpers start a screen and
 * poll until its list adapter appears, as both load it in the background. dial taps a row, checks
 * the confirmation dialog's message and title, confirms, and expects a dialer intent for that
 * number. The error test shows the two screens failing differently: the services list gets an
 * empty adapter while the FAQ list keeps none.
 */
package com.lanrovio.slimduet;

import static com.lanrovio.slimduet.SettingsTest.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanrovio.slimduet.services.GetMessage;
import com.lanrovio.slimduet.services.MyServices;
import com.lanrovio.slimduet.services.MyServicesCSNumber;
import com.lanrovio.slimduet.services.MyServicesFAQoneList;

import org.junit.Test;

/** Jobs 20, 21, 22: customer service (MyServices), the FAQ and the service numbers. */
public class ServicesTest extends TabScreensBase {

	/** The customer service tab, started with the intent its tab gets; waits for its list. */
	private MyServices services() {
		// The intent matches the one its tab starts it with; the adapter stays null until the
		// background load ends.
		MyServices services = start(MyServices.class, new Intent(app, MyServices.class));
		waitFor(() -> services.getListAdapter() != null);
		return services;
	}

	/** The FAQ categories, opened from the customer service tab; waits for their list. */
	private MyServicesFAQoneList faq(MyServices services) {
		click(services, R.id.faq_questions);
		MyServicesFAQoneList faq = startNext(MyServicesFAQoneList.class);
		// Same wait as for services: a null adapter means the categories have not arrived.
		waitFor(() -> faq.getListAdapter() != null);
		return faq;
	}

	/**
	 * Text of the view with the given id in the row at that list position.
	 */
	private static String cell(ListActivity screen, int position, int id) {
		return text(row(screen.getListView(), position), id);
	}

	/** Taps the row, checks the dial dialog and dials. */
	private void dial(ListActivity screen, int position, String name, String number) {
		tap(screen.getListView(), position);
		// The dialog is found by its message, the number; its title is the call_phone2 text
		// followed directly by the row's name, with no separator.
		AlertDialog dialog = dialogSaying(number);
		assertEquals(text(R.string.call_phone2) + name, String.valueOf(shadowOf(dialog).getTitle()));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent call = nextStarted();
		// ACTION_DIAL opens the dialer with the number filled in; the call itself is not placed.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	@Test
	public void customerServiceListsTheOperatorsNumbers() {
		login("alice", "secret1");
		MyServices services = services();
		// alice's backend data has two operators, so two rows are expected.
		assertEquals(2, services.getListAdapter().getCount());
		assertEquals("Harbour Mobile", cell(services, 0, R.id.TextMemu1));
		assertEquals("+85221000000", cell(services, 0, R.id.TextMemu2));
		assertEquals("Dragon Telecom", cell(services, 1, R.id.TextMemu1));
		dial(services, 1, "Dragon Telecom", "+8610086");

		// Reload keeps the count at 2, so only a new adapter object shows that the list was read
		// again; waiting on the reference avoids a race with the reload.
		ListAdapter first = services.getListAdapter();
		click(services, R.id.button_reload);
		waitFor(() -> services.getListAdapter() != first);
		assertEquals(2, services.getListAdapter().getCount());

		click(services, R.id.faq_questions);
		// Only the target class is checked here; the FAQ content is covered in
		// faqCategoriesQuestionsAndAnswers.
		nextStarted(MyServicesFAQoneList.class);
		// faq_techer (the guide): StartAndGuideTest (job 1)
	}

	@Test
	public void faqCategoriesQuestionsAndAnswers() {
		login("alice", "secret1");
		MyServicesFAQoneList faq = faq(services());
		assertEquals(2, faq.getListAdapter().getCount());
		assertEquals("Account", cell(faq, 0, R.id.TextMemu1));
		assertEquals("Payment", cell(faq, 1, R.id.TextMemu1));
		tap(faq.getListView(), 0);
		// Tapping a category passes its name in TAG_A_Q_TITLE, which GetMessage shows as its
		// heading.
		Intent questions = nextStarted(GetMessage.class);
		assertEquals("Account", questions.getStringExtra("TAG_A_Q_TITLE"));

		GetMessage message = start(GetMessage.class, questions);
		assertEquals("Account", ((TextView) message.findViewById(R.id.my_services_faq_string)).getText().toString());
		ExpandableListView lv = (ExpandableListView) message.findViewById(R.id.lvExp);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(1, false, null, lv);
		assertEquals("I forgot my password.", ((TextView) group.findViewById(R.id.lblListHeader)).getText().toString());
		// Clicking group 1, the second question, expands it; it has exactly one child, the answer.
		lv.performItemClick(group, 1, adapter.getGroupId(1));
		assertTrue(lv.isGroupExpanded(1));
		assertEquals(1, adapter.getChildrenCount(1));
		View answer = adapter.getChildView(1, 0, true, null, lv);
		assertEquals("Tap Forgot password on the login screen; a new one is sent to you.",
				((TextView) answer.findViewById(R.id.lblListItem)).getText().toString());
		// A question without an answer still opens, to an empty one
		lv = (ExpandableListView) start(GetMessage.class, new Intent(questions).putExtra("TAG_A_Q", "[{\"faq_question\":\"Q\"},"
				+ "{\"faq_question\":\"Q2\",\"faq_answer\":\"A2\"}]")).findViewById(R.id.lvExp);
		assertTrue(lv.expandGroup(0));
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());

		click(faq, R.id.faq_call_slimdect);
		nextStarted(MyServicesCSNumber.class);

		// htmlOnce makes the next request to this path answer with an HTML page, once; a fresh
		// screen from the same intent then reports a data error and never sets an adapter.
		backend.htmlOnce = "/api/ssd/faq";	// an HTML page: a data error, and none of the categories read before
		MyServicesFAQoneList again = start(MyServicesFAQoneList.class, faq.getIntent());
		dialogSaying(text(R.string.json_data_iserror));
		assertNull(again.getListAdapter());
	}

	@Test
	public void serviceNumbersOfferToDial() {
		login("alice", "secret1");
		MyServicesFAQoneList faq = faq(services());
		click(faq, R.id.faq_call_slimdect);
		MyServicesCSNumber numbers = start(MyServicesCSNumber.class, nextStarted());
		assertEquals(2, numbers.getListAdapter().getCount());
		assertEquals(text(R.string.hk), cell(numbers, 0, R.id.TextMemu1));
		assertEquals("+85200000000", cell(numbers, 0, R.id.TextMemu2));
		dial(numbers, 1, text(R.string.cn), "4000000000");
	}

	@Test
	public void servicesErrorPaths() {
		// No session: the service numbers report the expired session, the FAQ a timeout
		MyServices services = services();
		// With no session the services screen still sets an adapter, an empty one, while the FAQ
		// screen below keeps none.
		assertEquals(0, services.getListAdapter().getCount());
		dialogSaying(text(R.string.connection_is_expired)).dismiss();
		click(services, R.id.faq_questions);
		MyServicesFAQoneList faq = start(MyServicesFAQoneList.class, nextStarted());
		dialogSaying(text(R.string.request_timeout)).dismiss();
		assertNull(faq.getListAdapter());

		// Offline: only the alert, no request
		offline();
		// Offline, reload shows the alert without a request, yet still swaps in a new empty
		// adapter, which the reference comparison detects.
		ListAdapter first = services.getListAdapter();
		click(services, R.id.button_reload);
		dialogSaying(text(R.string.internet_error_msg)).dismiss();
		waitFor(() -> services.getListAdapter() != first);
		assertEquals(0, services.getListAdapter().getCount());
		click(services, R.id.faq_questions);
		MyServicesFAQoneList offline = start(MyServicesFAQoneList.class, nextStarted());
		// Offline, the FAQ screen shows only the alert and never sets an adapter.
		dialogSaying(text(R.string.internet_error_msg));
		assertNull(offline.getListAdapter());
	}
}
