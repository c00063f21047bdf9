// A stand-in for an Open Mobile API reader (org.simalliance.openmobileapi.Reader), with only the members the app calls.
// Its card is a stand-in SIM whose one applet answers any AID: it keeps each download APDU it accepts, in order, and
// answers it 90 00 (67 00 for one shorter than a 4-byte header); it answers the poll APDU 91 B0 00 00 6F with a length
// byte, the text "stored N APDUs, M bytes" and 90 00.
package org.simalliance.openmobileapi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reader {
	private static final byte[] POLL = { (byte) 0x91, (byte) 0xB0, 0x00, 0x00, 0x6F };
	private final String name;
	private final List<byte[]> stored = new ArrayList<byte[]>();
	private int storedBytes = 0;

	Reader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Session openSession() {
		return new Session(this);
	}

	synchronized byte[] process(byte[] command) {
		if (command == null || command.length < 4) {
			return new byte[] { 0x67, 0x00 };
		}
		if (Arrays.equals(command, POLL)) {
			byte[] text = ("stored " + stored.size() + " APDUs, " + storedBytes + " bytes").getBytes(StandardCharsets.US_ASCII);
			byte[] response = new byte[text.length + 3];
			response[0] = (byte) text.length;
			System.arraycopy(text, 0, response, 1, text.length);
			response[text.length + 1] = (byte) 0x90;
			return response;
		}
		stored.add(command.clone());
		storedBytes += command.length;
		return new byte[] { (byte) 0x90, 0x00 };
	}
}
