package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbemex.duosim.Communication;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.simalliance.openmobileapi.Channel;

/** Job 26: the SIM download through the Open Mobile API (stand-in SIM). */
public class SimDownloadTest extends AppTestBase {
	private static final byte[] AID = { (byte) 0xA0, 0x00, 0x00, 0x00, (byte) 0x87, 0x10, 0x02 };

	private static JSONObject sms(String id, String type, byte[]... apdus) throws Exception {
		JSONArray content = new JSONArray();
		for (byte[] apdu : apdus)
			content.put(new JSONObject().put("apdu", Base64.getEncoder().encodeToString(apdu)));
		return new JSONObject().put("messageId", id).put("type", type).put("content", content);
	}

	/** Sends the data and waits for the callback: { success, text }. */
	private static Object[] download(Communication sim, JSONObject... sms) throws Exception {
		Object[] result = new Object[2];
		sim.SendDownloadData(new JSONObject().put("sms", new JSONArray(java.util.Arrays.asList(sms))).toString(),
				(ok, text) -> {
					result[0] = ok;
					result[1] = text;
				});
		waitFor(() -> result[0] != null);
		return result;
	}

	@Test
	public void downloadSendsTheApdusAndReportsTheCardsAnswer() throws Exception {
		Channel[] opened = new Channel[1];
		Communication sim = new Communication(app, AID, channel -> opened[0] = channel);
		waitFor(() -> opened[0] != null);

		byte[] a = { (byte) 0x80, (byte) 0xE2, 0x00, 0x00, 0x02, 0x01, 0x02 }, b = { (byte) 0x80, (byte) 0xE2, 0x01, 0x00 };
		Object[] result = download(sim, sms("m1", "must", a), sms("c1", "condition", b));
		assertTrue((Boolean) result[0]);
		assertEquals("stored 2 APDUs, 11 bytes", result[1]);
		assertEquals("m1", sim.getMustMessageId());
		assertEquals("c1", sim.getConditionMessageId());

		// The card refuses an APDU (67 00): the batch stops and failure is reported at once
		result = download(sim, sms("m2", "must", a, new byte[] { 0x00, 0x01 }, b));
		assertFalse((Boolean) result[0]);
		assertNull(result[1]);
		sim.closeSEService();
	}

	/** The service cannot be made (here without a context): the caller gets no channel, and closing is safe. */
	@Test
	public void noServiceReportsNoChannelAndClosesSafely() {
		boolean[] told = new boolean[1];
		Communication sim = new Communication(null, AID, channel -> told[0] = channel == null);
		waitFor(() -> told[0]);
		sim.closeSEService();
	}
}
