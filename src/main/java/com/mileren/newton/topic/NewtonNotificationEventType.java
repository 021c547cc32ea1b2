/*
 * The topics that listeners subscribe to and that events are published under.
 */
package com.mileren.newton.topic;

public enum NewtonNotificationEventType {
	PUSH_REGISTRATION,
	LOGOUT,
	REFRESH_TOKEN
}
