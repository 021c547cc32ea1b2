/*
 * Prints its class name and the received event's topic, the same output as LogoutListener but
 * under its own class name.
 */
package com.mileren.newton.topic.listener;

import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationListener;

public class LogoutListenerExtended extends NewtonNotificationListener {

	@Override
	public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
		System.out.println(this.getClass().getName() +
				"\r\n\t" + "event: " + event.getTopic().name() +
				"\r\n\t"
		);
	}
}
