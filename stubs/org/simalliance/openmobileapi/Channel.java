// A stand-in for an Open Mobile API logical channel (org.simalliance.openmobileapi.Channel), with only the members the
// app calls: transmit hands each command APDU to the reader's stand-in SIM and returns its response APDU.
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {
	private final Reader reader;
	private volatile boolean closed = false;

	Channel(Reader reader) {
		this.reader = reader;
	}

	public byte[] transmit(byte[] command) throws IOException {
		if (closed) {
			throw new IllegalStateException("channel is closed");
		}
		return reader.process(command);
	}

	public void close() {
		closed = true;
	}
}
