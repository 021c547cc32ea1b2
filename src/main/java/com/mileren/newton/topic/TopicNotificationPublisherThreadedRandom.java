/*
 * Runs the subscribing, unsubscribing and publishing stress threads at once against the shared
 * LOGOUT listener set.
 */
package com.mileren.newton.topic;

public class TopicNotificationPublisherThreadedRandom {
	public static void main(String[] args) throws InterruptedException {
		new ThreadSubscribeRandomized("Sample1").start();
		new ThreadUnSubscribeRandomized("Sample2").start();
		new ThreadPublishRandomized("Sample2").start();
	}
}
