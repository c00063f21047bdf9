package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class LoginTest extends AppTestBase {
	@Test
	public void loginOpensMainTabs() {
		Intent tabs = login("alice", "secret1");
		assertEquals(SelectHistoricalOrNew.class.getName(), tabs.getComponent().getClassName());
		assertEquals("1001", LoginActivity.userId);
		assertEquals("2001", LoginActivity.subscriberId);
	}
}
