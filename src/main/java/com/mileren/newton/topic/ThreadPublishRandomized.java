/*
 * Stress thread that publishes up to 1000 LOGOUT events through the shared manager, sleeping a
 * random 0 to 999 ms between them; any exception ends the loop early.
 */
package com.mileren.newton.topic;

class ThreadPublishRandomized extends Thread {
	public ThreadPublishRandomized(String name) {
		super(name);
	}

	@Override
	public void run() {
		long wait;
		NewtonNotificationEvent logoutEvent = null;
		for (int i = 0; i < 1000; i++) {
			try {
				logoutEvent = new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT);
				NewtonNotificationManager.instance().publish(logoutEvent);
				wait = (long) (Math.random() * 1000);
				Thread.sleep(wait);
			}
			catch (Exception exc) {
				break;
			}
		}
	}
}
