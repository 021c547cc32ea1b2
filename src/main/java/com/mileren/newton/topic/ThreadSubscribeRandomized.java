/*
 * Stress thread that subscribes a fresh LogoutListenerExtended to LOGOUT up to 1000 times with
 * random 0 to 999 ms pauses; fresh instances keep growing the set. Any exception stops it.
 */
package com.mileren.newton.topic;

import com.mileren.newton.topic.listener.LogoutListenerExtended;

class ThreadSubscribeRandomized extends Thread {
	public ThreadSubscribeRandomized(String name) {
		super(name);
	}

	@Override
	public void run() {
		long wait;
		for (int i = 0; i < 1000; i++) {
			try {
				NewtonNotificationManager.instance().subscribe(NewtonNotificationEventType.LOGOUT,
						new LogoutListenerExtended()
				);
				wait = (long) (Math.random() * 1000);
				Thread.sleep(wait);
			}
			catch (Exception exc) {
				break;
			}
		}
	}
}
