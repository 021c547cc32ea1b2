/*
 * Starts a subscriber thread and a publisher thread concurrently, with no ordering between them.
 */
package com.mileren.newton.topic;

public class TopicNotificationPublisherThreadedExample {
	public static void main(String[] args) throws InterruptedException {
		new ThreadTestSubscriber("Sample1").start();
		new ThreadTestPublisher("Sample2").start();
	}
}
