// A stand-in for the SIMalliance Open Mobile API service (org.simalliance.openmobileapi.SEService), with only the
// members the app calls. A device is not rebuilt: the service holds one reader with a stand-in SIM (see Reader), and
// it connects as the real service does, asynchronously: serviceConnected is posted to the context's main Looper.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;

public class SEService {
	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private final Reader[] readers = { new Reader("SIM1") };
	private volatile boolean connected = false;

	public SEService(Context context, final CallBack listener) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public Reader[] getReaders() {
		return readers;
	}

	public boolean isConnected() {
		return connected;
	}

	public void shutdown() {
		connected = false;
	}
}
