/*
 * Adds a SimpleObject payload to an event, keeping the same topic-based delivery.
 */
package com.mileren.newton.topic;

import com.mileren.newton.SimpleObject;

public class NewtonNotificationEventEnriched extends NewtonNotificationEvent {

	private SimpleObject message = null;

	public NewtonNotificationEventEnriched(NewtonNotificationEventType topic, SimpleObject message) throws NewtonNotificationException {
		super(topic);
		// A null payload is rejected with the checked exception, so getMessage never returns null.
		if (message == null) {
			throw new NewtonNotificationException();
		}
		this.message = message;
	}

	public SimpleObject getMessage() {
		return message;
	}
}
