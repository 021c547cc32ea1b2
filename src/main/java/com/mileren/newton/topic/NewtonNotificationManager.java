/*
 * Publish/subscribe hub: instance() lazily creates one shared manager under a class lock, and
 * subscribe, unsubscribe and publish delegate to its listener map. The constructor is public, so
 * separate managers with their own maps can also be made.
 */
package com.mileren.newton.topic;

import java.util.Collection;

public class NewtonNotificationManager {
	private static NewtonNotificationManager singleton = null;
	private NewtonNotificationListenersMap listeners = null;

	public static synchronized NewtonNotificationManager instance() {
		if (singleton == null) {
			singleton = new NewtonNotificationManager();
		}
		return singleton;
	}

	public NewtonNotificationManager() {
		listeners = new NewtonNotificationListenersMap();
	}

	public void publish(NewtonNotificationEvent event) {
		// The loop runs over a snapshot taken once, so a listener added during delivery only sees
		// later events.
		for (NewtonNotificationListener t : listeners.getListenersForTopic(event.getTopic())) {
			// Listeners run synchronously on the publishing thread; an exception from one
			// propagates and skips the rest.
			t.handleTopicNotificationEvent(event);
		}
	}

	public void subscribe(NewtonNotificationEventType topic, NewtonNotificationListener sub)
			throws NewtonNotificationException {
		// A null listener raises the checked exception instead of being stored.
		if (sub != null) {
			listeners.setListenerForTopic(topic, sub);
		}
		else {
			throw new NewtonNotificationException();
		}
	}

	public void unsubscribe(NewtonNotificationEventType topic, NewtonNotificationListener sub)
			throws NewtonNotificationException {
		if (sub != null) {
			listeners.unsetListenerForTopic(topic, sub);
		}
		else {
			throw new NewtonNotificationException();
		}
	}

	Collection<NewtonNotificationListener> getAllListener(NewtonNotificationEventType topic) {
		return listeners.getListenersForTopic(topic);
	}
}
