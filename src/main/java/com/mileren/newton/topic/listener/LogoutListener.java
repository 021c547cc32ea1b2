/*
 * Listener that prints its class name and the event's topic name to standard output, whatever
 * topic it is subscribed to.
 */
package com.mileren.newton.topic.listener;

import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationListener;

public class LogoutListener extends NewtonNotificationListener {

	@Override
	public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
		System.out.println(this.getClass().getName() +
				"\r\n\t" + "event: " + event.getTopic().name() +
				"\r\n\t"
		);
	}
}
