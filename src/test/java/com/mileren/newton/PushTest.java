/*
 * Tests push handling. Newton's start registers the device and publishes a PUSH_REGISTRATION
 * notification, whose success flag reflects the backend's answer. A received push becomes a queued
 * "push" event that reaches the bulk endpoint. GcmIntentHandler separates real pushes from other
 * GCM messages.
 */
package com.mileren.newton;

import android.content.Intent;

import com.mileren.newton.queue.NewtonTestCase;
import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationEventEnriched;
import com.mileren.newton.topic.NewtonNotificationEventType;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PushTest extends NewtonTestCase {
    private List<NewtonNotificationEvent> registrations;

    @Before
    public void listenToRegistrations() throws Exception {
        // Listening starts before each test, so the registration made at start is captured in this
        // list.
        registrations = listen(NewtonNotificationEventType.PUSH_REGISTRATION);
    }

    /** Waits for the n-th registration that Newton publishes and tells whether it succeeded. */
    private boolean registered(int n) throws Exception {
        waitUntil(() -> {
            // idle(0) runs the main looper's pending tasks on every poll, so notifications posted
            // there are delivered.
            idle(0);
            return registrations.size() > n;
        });
        // n counts from zero: registered(1) waits for the second registration, made by a restarted
        // app.
        return ((NewtonNotificationEventEnriched) registrations.get(n)).getMessage().toJson().getBoolean("success");
    }

    @Test
    public void theStartRegistersTheDeviceAndTellsTheListeners() throws Exception {
        assertTrue(registered(0));
        List<String> bodies = backend.bodies("/push/register");
        // The latest registration body must carry a 64-character push token.
        assertEquals(64, new JSONObject(bodies.get(bodies.size() - 1)).getString("push_token").length());
    }

    @Test
    public void aRefusedRegistrationIsPublishedAsFailed() throws Exception {
        // The start's registration may be answered before the outage begins, so Newton is built again.
        registered(0);
        backend.setOutage(503);
        restartApp();
        assertFalse(registered(1));
    }

    @Test
    public void aReceivedPushReachesTheBackend() throws Exception {
        int sent = backend.bodies(BULK).size();
        // A "rich" type and an explicit id let the assertions below check that both extras reach
        // the sent event.
        receivePush(new Intent().putExtra("push_id", "p-42").putExtra("push_type", "rich"));
        // Advancing by the validity time lets the queue's send be triggered before polling the
        // backend.
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> backend.bodies(BULK).size() > sent);

        // The first event sent after the bulk count taken at the start must be the push.
        JSONObject event = sentEvents(sent).get(0);
        assertEquals("push", event.getString("event_type"));
        assertEquals("p-42", event.getString("push_id"));
        assertEquals("rich", event.getString("push_type"));
        // The event also records the action "notified", which is set by the receive path rather
        // than the Intent.
        assertEquals("notified", event.getString("push_action"));
    }

    @Test
    public void onlyPlainMessagesArePushes() {
        GcmIntentHandler handler = GcmIntentHandler.createGgmIntentHandler();
        // A message_type of deleted_messages makes extractPush return null even though a push_id
        // is present. Without message_type, the same id yields a push.
        handler.setIntent(new Intent().putExtra("push_id", "p-1").putExtra("message_type", "deleted_messages"));
        assertNull(handler.extractPush(RuntimeEnvironment.getApplication()));
        handler.setIntent(new Intent().putExtra("push_id", "p-1"));
        assertNotNull(handler.extractPush(RuntimeEnvironment.getApplication()));
    }
}
