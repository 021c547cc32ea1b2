/*
 * Keeps, per topic, the set of subscribed listeners, and every read and write locks the map
 * itself. Listeners sit in a HashSet, so subscribing the same instance twice stores it once, and
 * readers get a copy rather than the live set. Each operation prints a trace line to standard
 * output.
 */
package com.mileren.newton.topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class NewtonNotificationListenersMap {
	/**
	 * Created empty in the constructor and never reassigned, so it can serve as the lock for all
	 * three operations.
	 */
	private HashMap<NewtonNotificationEventType, Collection<NewtonNotificationListener>> map = null;

	NewtonNotificationListenersMap() {
		map = new HashMap<>();
	}

	Collection<NewtonNotificationListener> getListenersForTopic(NewtonNotificationEventType topic) {
		synchronized (map) {
			System.out.println("GET START: "+ topic.name());
			// Returns a copy of the stored set, taken under the lock, so callers can iterate it while
			// listeners subscribe or unsubscribe; an empty list when the topic never had a subscriber.
			Collection<NewtonNotificationListener> res = new ArrayList<>();
			if (map.containsKey(topic))
				res = new ArrayList<>(map.get(topic));

			System.out.println("GET: "+ topic.name() +"  #"+ res.size());
			return res;
		}
	}

	void setListenerForTopic(NewtonNotificationEventType topic, NewtonNotificationListener subscriber) {
		synchronized (map) {
			System.out.println("SET START: "+ topic.name() +"->"+ subscriber.hashCode());
			// A topic gets its set lazily, on its first subscription.
			if (!map.containsKey(topic)) {
				Collection<NewtonNotificationListener> listChain = new HashSet<>();
				map.put(topic, listChain);
			}

			map.get(topic).add(subscriber);

			System.out.println("SET: "+ topic.name() +"->"+ subscriber.hashCode());
		}
	}

	void unsetListenerForTopic(NewtonNotificationEventType topic, NewtonNotificationListener subscriber) {
		synchronized (map) {
			System.out.println("UNSET START: "+ topic.name() +"->"+ subscriber.hashCode());
			// An unknown topic or a listener that is not subscribed is ignored without error; a
			// set left empty stays in the map.
			if (map.containsKey(topic)) {
				if (map.get(topic).contains(subscriber)) {
					map.get(topic).remove(subscriber);
					System.out.println("UNSET: "+ topic.name() +"->"+ subscriber.hashCode());
				}
			}
		}
	}
}
