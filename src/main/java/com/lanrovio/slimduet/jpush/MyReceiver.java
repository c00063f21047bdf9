/*
 * Dispatches on the broadcast action. Only message-received and notification-opened are handled,
 * and any other action is ignored. For an opened notification, the alert text is committed under
 * msgdata/msgField before the screen starts.
 */
package com.lanrovio.slimduet.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.lanrovio.slimduet.LoginActivity;
import com.lanrovio.slimduet.util.GetGcmMessage;

/**
 * Receives the JPush SDK's broadcasts: a custom message goes on to the login screen while it is in front,
 * an opened notification is kept for GetGcmMessage, which it starts.
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			processCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			context.getSharedPreferences("msgdata", 0).edit()
					.putString("msgField", bundle.getString(JPushInterface.EXTRA_ALERT)).commit();
			Intent i = new Intent(context, GetGcmMessage.class);
			// A receiver's context is not an Activity, so starting a screen from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	private void processCustomMessage(Context context, Bundle bundle) {
		// A message that arrives while the login screen is not in front is dropped and nothing is
		// stored.
		if (LoginActivity.isForeground) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent(LoginActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(LoginActivity.KEY_MESSAGE, message);
			// For null or blank extras, KEY_EXTRAS is left out of the broadcast entirely.
			if (!ExampleUtil.isEmpty(extras)) {
				msgIntent.putExtra(LoginActivity.KEY_EXTRAS, extras);
			}
			context.sendBroadcast(msgIntent);
		}
	}
}
