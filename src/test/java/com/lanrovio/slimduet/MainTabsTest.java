/*
 * Builds the tab screen after a login and clicks four radio buttons in turn. For each, it checks
 * the current tab tag and the activity class that the tab's content intent starts. The three
 * arrays are parallel by index. The last entry returns to A_TAB, where the tabs start, so
 * switching back is covered too.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.lanrovio.slimduet.services.MyServices;
import com.lanrovio.slimduet.settings.MySettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class MainTabsTest extends TabScreensBase {
	/** Job 8: the login's intent opens the tabs on A_TAB; each radio button shows its tab's screen. */
	@Test
	public void radioButtonsSwitchTheFourTabs() {
		SelectHistoricalOrNew tabs = tabs("alice", "secret1");
		ShadowTabHost host = shadowOf(tabs.getTabHost());
		assertEquals("true", SelectHistoricalOrNew.userStatus);
		assertEquals("A_TAB", tabs.getTabHost().getCurrentTabTag());
		int[] radios = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button0 };
		String[] tags = { "B_TAB", "C_TAB", "D_TAB", "A_TAB" };
		Class<?>[] screens = { SelectLocal.class, MySettings.class, MyServices.class, SelectExistingPhoneNo.class };
		for (int i = 0; i < radios.length; i++) {
			click(tabs, radios[i]);
			assertEquals(tags[i], tabs.getTabHost().getCurrentTabTag());
			TabHost.TabSpec spec = host.getCurrentTabSpec();
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}
}
