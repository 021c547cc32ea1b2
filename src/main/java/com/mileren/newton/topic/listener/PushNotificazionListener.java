/*
 * Prints its class name and the topic of each event it receives; nothing here restricts it to
 * PUSH_REGISTRATION.
 */
package com.mileren.newton.topic.listener;

import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationListener;

public class PushNotificazionListener extends NewtonNotificationListener {

	@Override
	public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
		System.out.println(this.getClass().getName() +
				"\r\n\t" + "event: " + event.getTopic().name() +
				"\r\n\t"
		);
	}
}
