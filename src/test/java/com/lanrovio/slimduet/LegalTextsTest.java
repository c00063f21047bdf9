/*
 * Opens the legal screen from two places and checks it each time. One is the two clickable spans
 * in the login clause text, the other the two statement buttons in settings. After each, the
 * screen's title and body texts are checked, and its back button must finish it. showsLegal takes
 * the next started activity, so each click must come right before a call to it.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lanrovio.slimduet.settings.MySettings;
import com.lanrovio.slimduet.settings.MySettingsLegal;

import org.junit.Test;

/** Job 7: the clause links on the login screen and MySettings' statement buttons open MySettingsLegal. */
public class LegalTextsTest extends AppTestBase {
	private void showsLegal(int title, int body) {
		MySettingsLegal legal = startNext(MySettingsLegal.class);
		assertEquals(text(title), ((TextView) legal.findViewById(R.id.textView1)).getText().toString());
		assertEquals(text(body), ((TextView) legal.findViewById(R.id.textView2)).getText().toString());
		click(legal, R.id.imagebutton);
		assertTrue(legal.isFinishing());
	}

	@Test
	public void legalTextsFromLoginAndSettings() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitForVersionCheck();
		TextView clause = (TextView) login.findViewById(R.id.login_clause_textview);
		Spanned text = (Spanned) clause.getText();
		// The clause must hold exactly two links. The first covers the legal_provisions3 text and
		// opens the privacy policy, and the second opens the service terms.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		assertEquals(text(R.string.legal_provisions3),
				text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		links[0].onClick(clause);
		showsLegal(R.string.my_setting_privacy_policy_and_personal, R.string.legal_provisions_detail);
		links[1].onClick(clause);
		showsLegal(R.string.my_setting_service_terms_and_conditions, R.string.Legal_customer_convention_treaty_detail);

		MySettings settings = start(MySettings.class, new Intent(app, MySettings.class));
		// The settings buttons open the two texts in the reverse order from the login links:
		// Statement1 opens the terms and Statement2 the privacy policy.
		click(settings, R.id.about_btn_go_Statement1);
		showsLegal(R.string.my_setting_service_terms_and_conditions, R.string.Legal_customer_convention_treaty_detail);
		click(settings, R.id.about_btn_go_Statement2);
		showsLegal(R.string.my_setting_privacy_policy_and_personal, R.string.legal_provisions_detail);
	}
}
