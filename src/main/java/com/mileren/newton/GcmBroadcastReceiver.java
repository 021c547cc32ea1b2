/*
 * Turns each incoming push broadcast into a PushObject through GcmIntentHandler. When one is
 * extracted, it passes it to the shared Newton instance, which queues a push-received event.
 */
package com.mileren.newton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.push.PushObject;

/**
 * Receives the device's push messages and hands each one on to Newton.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = GcmBroadcastReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		GcmIntentHandler handler = GcmIntentHandler.createGgmIntentHandler();
		handler.setIntent(intent);
		// A null result sends nothing.
		PushObject push = handler.extractPush(context);
		if (push != null) {
			try {
				// getSharedInstance throws NewtonException when Newton was not built yet; the push
				// is then only logged and dropped.
				Newton.getSharedInstance().onPushReceived(push);
			} catch (NewtonException e) {
				Log.e(TAG, "onReceive: " + e.getMessage());
			}
		}
	}
}
