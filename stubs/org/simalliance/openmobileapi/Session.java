// A stand-in for an Open Mobile API session (org.simalliance.openmobileapi.Session), with only the members the app
// calls: it opens logical channels to its reader's stand-in SIM.
package org.simalliance.openmobileapi;

public class Session {
	private final Reader reader;
	private boolean closed = false;

	Session(Reader reader) {
		this.reader = reader;
	}

	public Channel openLogicalChannel(byte[] aid) {
		if (closed) {
			throw new IllegalStateException("session is closed");
		}
		return new Channel(reader);
	}

	public void close() {
		closed = true;
	}
}
