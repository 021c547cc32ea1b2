/*
 * Unit tests of NewtonNotificationManager on fresh instances rather than the shared singleton.
 * They check that a listener hears only its topic, that subscribing twice still delivers once, and
 * that unsubscribing stops delivery. They also check that listeners may remove themselves during a
 * publish, and that null listeners or enriched events without a message are rejected with
 * NewtonNotificationException.
 */
package com.mileren.newton.topic;

import com.mileren.newton.SimpleObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class NewtonNotificationManagerTest {

    @Test
    public void subscribersHearTheirTopicUntilTheyUnsubscribe() throws Exception {
        NewtonNotificationManager manager = new NewtonNotificationManager();
        List<NewtonNotificationEvent> heard = new ArrayList<>();
        NewtonNotificationListener listener = new NewtonNotificationListener() {
            @Override
            public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
                heard.add(event);
            }
        };
        manager.subscribe(NewtonNotificationEventType.LOGOUT, listener);
        // The same listener is subscribed again; the expected list holds logout once, so a
        // duplicate subscription must not double delivery.
        manager.subscribe(NewtonNotificationEventType.LOGOUT, listener);

        NewtonNotificationEvent logout = new NewtonNotificationEventEnriched(NewtonNotificationEventType.LOGOUT, new SimpleObject());
        manager.publish(logout);
        // A REFRESH_TOKEN event must not reach a LOGOUT listener.
        manager.publish(new NewtonNotificationEvent(NewtonNotificationEventType.REFRESH_TOKEN));
        manager.unsubscribe(NewtonNotificationEventType.LOGOUT, listener);
        // Published after unsubscribing, so it must not be heard; heard stays [logout].
        manager.publish(logout);

        assertEquals(List.of(logout), heard);
    }

    @Test
    public void listenersMayUnsubscribeWhileAnEventIsPublished() throws Exception {
        NewtonNotificationManager manager = new NewtonNotificationManager();
        List<NewtonNotificationListener> heard = new ArrayList<>();
        // Two listeners that each unsubscribe inside their callback; both must still be called, so
        // a publish survives its listener set shrinking mid-delivery.
        for (int i = 0; i < 2; i++) {
            manager.subscribe(NewtonNotificationEventType.LOGOUT, new NewtonNotificationListener() {
                @Override
                public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
                    heard.add(this);
                    try {
                        manager.unsubscribe(NewtonNotificationEventType.LOGOUT, this);
                    } catch (NewtonNotificationException e) {
                        // The override declares no checked exception, so the failure is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        manager.publish(new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT));
        assertEquals(2, heard.size());
    }

    @Test
    public void nullListenersAndEnrichedEventsWithoutMessageAreRefused() {
        NewtonNotificationManager manager = new NewtonNotificationManager();
        assertThrows(NewtonNotificationException.class, () -> manager.subscribe(NewtonNotificationEventType.LOGOUT, null));
        assertThrows(NewtonNotificationException.class, () -> manager.unsubscribe(NewtonNotificationEventType.LOGOUT, null));
        // The enriched event is refused at construction when its message is null.
        assertThrows(NewtonNotificationException.class, () -> new NewtonNotificationEventEnriched(NewtonNotificationEventType.LOGOUT, null));
    }
}
