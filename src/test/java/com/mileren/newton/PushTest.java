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
        registrations = listen(NewtonNotificationEventType.PUSH_REGISTRATION);
    }

    /** Waits for the start's registration and tells whether it succeeded. */
    private boolean registered() throws Exception {
        waitUntil(() -> {
            idle(0);
            return registrations.size() == 1;
        });
        return ((NewtonNotificationEventEnriched) registrations.get(0)).getMessage().toJson().getBoolean("success");
    }

    @Test
    public void theStartRegistersTheDeviceAndTellsTheListeners() throws Exception {
        int registered = backend.bodies("/push/register").size();
        assertTrue(registered());
        JSONObject body = new JSONObject(backend.await("/push/register", registered + 1, 10000));
        assertEquals(64, body.getString("push_token").length());
    }

    @Test
    public void aRefusedRegistrationIsPublishedAsFailed() throws Exception {
        backend.setOutage(503);
        assertFalse(registered());
    }

    @Test
    public void aReceivedPushReachesTheBackend() throws Exception {
        int sent = backend.bodies(BULK).size();
        receivePush(new Intent().putExtra("push_id", "p-42").putExtra("push_type", "rich"));
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> backend.bodies(BULK).size() > sent);

        JSONObject event = sentEvents(sent).get(0);
        assertEquals("push", event.getString("event_type"));
        assertEquals("p-42", event.getString("push_id"));
        assertEquals("rich", event.getString("push_type"));
        assertEquals("notified", event.getString("push_action"));
    }

    @Test
    public void onlyPlainMessagesArePushes() {
        GcmIntentHandler handler = GcmIntentHandler.createGgmIntentHandler();
        handler.setIntent(new Intent().putExtra("push_id", "p-1").putExtra("message_type", "deleted_messages"));
        assertNull(handler.extractPush(RuntimeEnvironment.getApplication()));
        handler.setIntent(new Intent().putExtra("push_id", "p-1"));
        assertNotNull(handler.extractPush(RuntimeEnvironment.getApplication()));
    }
}
