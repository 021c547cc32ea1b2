package com.mileren.newton.topic;

/**
 * Called on the publishing thread, once per published event of a subscribed topic.
 */
public abstract class NewtonNotificationListener {

	/**
	 * Metodo da gestire in ogni implementazione
	 */
	public abstract void handleTopicNotificationEvent(NewtonNotificationEvent event);

}
