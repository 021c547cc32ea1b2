/*
 * One-shot thread that publishes two LOGOUT events and then one PUSH_REGISTRATION event through
 * the shared manager, printing the stack trace of any exception. Only listeners already subscribed
 * when each publish takes its snapshot are called, so the output depends on how it interleaves
 * with the subscriber thread.
 */
package com.mileren.newton.topic;

import com.mileren.newton.SimpleObject;

class ThreadTestPublisher extends Thread {
	public ThreadTestPublisher(String name) {
		super(name);
	}

	@Override
	public void run() {
		try {
			NewtonNotificationEvent logoutEvent1 = new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT);
			NewtonNotificationManager.instance().publish(logoutEvent1);

			NewtonNotificationEvent logoutEvent2 = new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT);
			new SimpleObject().setBool("boolProp", true);
			NewtonNotificationManager.instance().publish(logoutEvent2);

			NewtonNotificationEvent pushEvent1 = new NewtonNotificationEvent(NewtonNotificationEventType.PUSH_REGISTRATION);
			NewtonNotificationManager.instance().publish(pushEvent1);
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
