/*
 * One-shot thread that subscribes a LogoutListener and a LogoutListenerExtended to LOGOUT and a
 * PushNotificazionListener to PUSH_REGISTRATION on the shared manager. Exceptions are caught and
 * dropped; subscribe only throws for a null listener, and each one passed here is new.
 */
package com.mileren.newton.topic;

import com.mileren.newton.topic.listener.LogoutListener;
import com.mileren.newton.topic.listener.LogoutListenerExtended;
import com.mileren.newton.topic.listener.PushNotificazionListener;

class ThreadTestSubscriber extends Thread {
	public ThreadTestSubscriber(String name) {
		super(name);
	}

	@Override
	public void run() {
		try {
			NewtonNotificationManager.instance().subscribe(NewtonNotificationEventType.LOGOUT, new LogoutListener());
			NewtonNotificationManager.instance().subscribe(
					NewtonNotificationEventType.LOGOUT,
					new LogoutListenerExtended()
			);
			NewtonNotificationManager.instance().subscribe(
					NewtonNotificationEventType.PUSH_REGISTRATION,
					new PushNotificazionListener()
			);
		}
		catch (Exception exc) {}
	}
}
