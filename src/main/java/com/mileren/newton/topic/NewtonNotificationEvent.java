/*
 * Event that holds only its topic; the protected constructor limits creation to this package and
 * to subclasses.
 */
package com.mileren.newton.topic;

public class NewtonNotificationEvent {
	private NewtonNotificationEventType topic = null;

	protected NewtonNotificationEvent(NewtonNotificationEventType topic) {
		this.topic = topic;
	}

	public NewtonNotificationEventType getTopic() {
		return topic;
	}
}
