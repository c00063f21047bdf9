/*
 * Opens a logical channel to an applet on a secure element through the Open Mobile API, then sends
 * a batch of Base64 APDUs described in JSON and polls the card for a result. The constructor
 * starts an SEService, and its serviceConnected callback starts a worker thread that tries each
 * reader in turn. Worker threads report back through one Handler, so Connected.Opened and
 * DownloadCallback run on that Handler's thread. SendDownloadData relies on the channel that the
 * Handler stores before Opened is called, so it belongs after a successful Opened. Parsing also
 * records the ids of "must" and "condition" messages for the two getters.
 */
package com.lanbemex.duosim;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class Communication implements SEService.CallBack {
	private static final String TAG = "duoSIM";
	private Connected mServiceConnected = null;
	private SEService mSEService = null;
	private byte[] mAID = null;
	private Session mSession = null;
	private Channel mChannel = null;
	private final static int DATADOWNLOAD_FAIL = 0;
	private final static int DATADOWNLOAD_SUCCESS = 1;
	private final static int SESERVICE_CONNECTED = 2;
	private final static int SESERVICE_NO_SUPPORT = 3;
	/**
	 * Polling interval and overall limit for the result check after a download, in milliseconds.
	 */
	private static final long CheckTime = 1000; // check every 1 second
	private static final long timeOut = 10000; // time out 10 seconds
	private String mustMessageId = null;
	private String conditionMessageId = null;
	private Context context = null;
	private DownloadCallback mDownloadCallback = null;
	/**
	 * Fixed command that checkDownloadOK sends to ask the card for the result; a 9000 reply is
	 * read as a length byte followed by text.
	 */
	private byte[] processing = new byte[] { (byte) 0x91, (byte) 0xB0, 0x00,
			00, 0x6F };
	private StringBuilder logs = new StringBuilder();
	/**
	 * Worker threads never call the callbacks themselves; they post here, so mSession and mChannel
	 * are set on this thread before Opened sees the channel.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SESERVICE_NO_SUPPORT:
				// A null channel tells the caller that no reader or applet could be used.
				Connected(null);
				break;
			case SESERVICE_CONNECTED:
				SEObject object = (SEObject) msg.obj;
				mSession = object.session;
				mChannel = object.channel;
				Connected(mChannel);
				break;
			case DATADOWNLOAD_FAIL:
				mDownloadCallback.downloadCallback(false, null);
				break;
			case DATADOWNLOAD_SUCCESS:
				mDownloadCallback.downloadCallback(true, (String) msg.obj);
				break;
			}
		}
	};

	public Communication(Context context, byte[] AID,
			Connected serviceConnected) {
		this.context = context;
		this.mServiceConnected = serviceConnected;
		this.mAID = AID;
		initSmartCard();
	}

	private void initSmartCard() {
		try {
			// The service connects asynchronously and calls serviceConnected later; any failure
			// while constructing it is reported as no support.
			mSEService = new SEService(context, this);
		} catch (SecurityException ex) {
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			msg.sendToTarget();
		} catch (Exception ex) {
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			msg.sendToTarget();
		}
	}

	@Override
	public void serviceConnected(SEService service) {
		mSEService = service;
		if (service != null) {
			new openChannel(handler, service).start();
		} else {
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			msg.sendToTarget();
		}
	}

	private class openChannel extends Thread {
		private Handler handler;
		private SEService seService;

		public openChannel(Handler handler, SEService seService) {
			this.handler = handler;
			this.seService = seService;
		}

		@Override
		public void run() {
			Reader[] readers = seService.getReaders();
			// The message defaults to no support, so it stays that way when there are no readers
			// or every reader fails.
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			if (readers.length > 0) {
				SEObject object = new SEObject();
				for (int i = 0; i < readers.length; i++) {
					Log.e("duosim", readers[i].getName());
					try {
						object.session = readers[i].openSession();
						object.channel = object.session.openLogicalChannel(mAID);
						// The first reader whose session opens a channel to mAID wins, and later
						// readers are not tried.
						msg = Message.obtain(handler, SESERVICE_CONNECTED, object);
						break;
					}catch (Exception e) {
						e.printStackTrace();
						// The session whose channel failed is closed before the next reader is tried.
						if (object.session != null) {
							object.session.close();
						}
					}
				}
			} 
			msg.sendToTarget();
		}

	}

	public void closeSEService() {
		// Channel, session and service are released only while the service exists and still
		// reports itself connected.
		if (mSEService != null && mSEService.isConnected()) {
			if (mChannel != null) {
				mChannel.close();
			}
			if (mSession != null) {
				mSession.close();
			}
			mSEService.shutdown();
		}
	}

	private void Connected(Channel channel) {
		mServiceConnected.Opened(channel);
	}

	/**
	 * Returns null when the channel is null or transmit throws; callers pass the result straight
	 * to getSWByte.
	 */
	public byte[] SendAPDU(Channel channel, byte[] APDU) {
		byte[] response = null;
		if (channel != null) {
			try {
				response = channel.transmit(APDU);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	public String getMustMessageId() {
		return mustMessageId;
	}

	public String getConditionMessageId() {
		return conditionMessageId;
	}

	public byte[] SendAPDU(byte[] APDU) {
		return SendAPDU(mChannel, APDU);
	}

	private String checkDownloadOK(Channel channel) {
		byte[] response = SendAPDU(channel, processing);
		String checkResult = null;
		String swByte = SmartCardUtils.getSWByte(response);
		if (swByte.equals("9000")) {
			// The first response byte gives the text length, so a reply starting with 5 copies
			// bytes 1 to 5 into the string.
			byte[] resBytes = new byte[response[0]];
			System.arraycopy(response, 1, resBytes, 0, resBytes.length);
			checkResult = new String(resBytes);
			myLog(checkResult);
		}
		return checkResult;
	}

	public void SendDownloadData(String downloadData,
			DownloadCallback downloadCallback) {
		mDownloadCallback = downloadCallback;
		new dowloadThread(handler, mChannel, downloadData).start();
	}

	/**
	 * Collects every APDU of every sms entry in document order; when several entries share a type,
	 * the last one's id is kept.
	 */
	public List<byte[]> parsingDownloadData(String downloadData) {
		List<byte[]> downloadLists = new ArrayList<byte[]>();
		try {
			JSONObject jsonObject = new JSONObject(downloadData);
			JSONArray smsArray = jsonObject.optJSONArray("sms");
			if (smsArray != null) {
				for (int i = 0; i < smsArray.length(); i++) {
					JSONObject smsObject = smsArray.optJSONObject(i);
					String messageId = smsObject.optString("messageId");
					String messageType = smsObject.optString("type");
					if (messageType.equals("must")) {
						this.mustMessageId = messageId;
					} else if (messageType.equals("condition")) {
						this.conditionMessageId = messageId;
					}
					JSONArray contentArray = smsObject.optJSONArray("content");
					if (contentArray != null) {
						for (int j = 0; j < contentArray.length(); j++) {
							JSONObject apduObject = contentArray
									.optJSONObject(j);
							String apdu = apduObject.optString("apdu");
							byte[] smsAPDU = Base64.decode(apdu, Base64.NO_WRAP);
							downloadLists.add(smsAPDU);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Null marks malformed JSON, so the download thread reports failure without sending
			// anything.
			downloadLists = null;
		}
		return downloadLists;
	}

	private class dowloadThread extends Thread {
		private Handler handler;
		private Channel channel;
		private String downloadData;

		public dowloadThread(Handler handler, Channel channel,
				String downloadData) {
			this.handler = handler;
			this.channel = channel;
			this.downloadData = downloadData;
		}

		@Override
		public void run() {
			// APDUs are sent in order, and the batch stops at the first status other than 9000;
			// polling only starts when all of them succeed.
			List<byte[]> lists = parsingDownloadData(downloadData);
			boolean isOK = true;
			Message msg = Message.obtain(handler, DATADOWNLOAD_FAIL);
			if (lists != null) {
				for (int i = 0; i < lists.size(); i++) {
					byte[] item = lists.get(i);
					byte[] response = SendAPDU(channel, item);
					String swByte = SmartCardUtils.getSWByte(response);
					if (!swByte.equals("9000")) {
						isOK = false;
						break;
					}
				}
				if (isOK) {
					long startCheckTime = System.currentTimeMillis();
					boolean flag = true;
					while (flag) {
						try {
							// Sleeping before each check gives the card time to process, so the
							// first poll happens about one second after the batch.
							sleep(CheckTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String downloadResult = checkDownloadOK(channel);
						if (downloadResult != null) {
							msg = Message.obtain(handler, DATADOWNLOAD_SUCCESS,
									downloadResult);
							break;
						}
						// With a 1 s interval and a 10 s limit, the card is polled about ten or
						// eleven times before failure is reported.
						if (System.currentTimeMillis() - startCheckTime > timeOut) {
							flag = false;
						}
					}
				}
			}
			msg.sendToTarget();
		}

	}

	private class SEObject {
		Session session = null;
		Channel channel = null;
	}

	private void myLog(String logString) {
		// getLog returns every result logged since construction, each followed by this separator.
		logString += "\n==============================\n";
		logs.append(logString);
	}

	public String getLog() {
		return logs.toString();
	}
}
