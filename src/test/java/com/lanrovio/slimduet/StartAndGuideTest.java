/*
 * Covers the launcher NGRLogo: on first start it shows the five-page guide and then opens login,
 * and after a login it skips straight to login. The guide can still be opened from customer
 * service with TAG_USER_LOGIN_COUNT "2"; it then just finishes, starts nothing and leaves that
 * screen open. readGuide checks each page's title and presses its button.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanrovio.slimduet.services.MyServices;

import org.junit.Test;

/** Job 1: the launcher NGRLogo and its guide. */
public class StartAndGuideTest extends AppTestBase {
	private static final int[] TITLES = { R.string.page_title1, R.string.page_title2, R.string.page_title3,
			R.string.page_title4, R.string.page_title5 };

	/** Reads each guide page and presses the guide's button on it. */
	private void readGuide(Activity guide) {
		// The content view's first child is the page: child 0 holds the title, child 2 the button
		// that moves on.
		ViewGroup page = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		for (int title : TITLES) {
			// Checked before each press, so only the last page's button finishes the guide.
			assertFalse(guide.isFinishing());
			assertEquals(text(title), ((TextView) page.getChildAt(0)).getText().toString());
			((Button) page.getChildAt(2)).performClick();
		}
	}

	@Test
	public void firstStartShowsGuideThenLogin() {
		NGRLogo guide = start(NGRLogo.class, new Intent());
		readGuide(guide);
		assertTrue(guide.isFinishing());
		Intent next = nextStarted(LoginActivity.class);
		assertTrue(start(LoginActivity.class, next).findViewById(R.id.login_btn).isShown());
	}

	@Test
	public void afterLoginStraightToLoginButGuideFromServices() {
		login("alice", "secret1");
		NGRLogo logo = start(NGRLogo.class, new Intent());
		// After a login NGRLogo finishes at once and opens login without the guide.
		assertTrue(logo.isFinishing());
		nextStarted(LoginActivity.class);

		MyServices services = start(MyServices.class, new Intent(app, MyServices.class));
		waitForVersionCheck();
		click(services, R.id.faq_techer);
		Intent next = nextStarted();
		assertEquals("2", next.getStringExtra("TAG_USER_LOGIN_COUNT"));
		NGRLogo guide = start(NGRLogo.class, next);
		readGuide(guide);
		assertTrue(guide.isFinishing());
		// Opened from customer service, the guide finishes without starting login and leaves that
		// screen running.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(services.isFinishing());
	}
}
