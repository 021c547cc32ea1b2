/*
 * Stress thread that, up to 1000 times, takes a snapshot of the LOGOUT listeners, unsubscribes
 * whichever one the snapshot yields first, and sleeps a random 0 to 999 ms.
 */
package com.mileren.newton.topic;

import java.util.Collection;

class ThreadUnSubscribeRandomized extends Thread {
	public ThreadUnSubscribeRandomized(String name) {
		super(name);
	}

	@Override
	public void run() {
		long wait;
		Collection<NewtonNotificationListener> all = null;
		for (int i = 0; i < 1000; i++) {
			try {
				// The snapshot can already be stale; unsubscribing a listener another thread
				// removed does nothing.
				all = NewtonNotificationManager.instance().getAllListener(NewtonNotificationEventType.LOGOUT);
				// next() throws once no listener is left, which ends the loop
				NewtonNotificationManager.instance().unsubscribe(
						NewtonNotificationEventType.LOGOUT,
						all.iterator().next()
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
