package com.mileren.newton;

import android.content.Intent;

import com.mileren.newton.queue.NewtonTestCase;
import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationEventEnriched;
import com.mileren.newton.topic.NewtonNotificationEventType;
import com.mileren.newton.topic.NewtonNotificationListener;
import com.mileren.newton.topic.NewtonNotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class PushTest extends NewtonTestCase {
    private final List<Boolean> registrations = new CopyOnWriteArrayList<>();
    private final NewtonNotificationListener listener = new NewtonNotificationListener() {
        @Override
        public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
            registrations.add(((NewtonNotificationEventEnriched) event).getMessage().toJson().optBoolean("success"));
        }
    };

    @Before
    public void listen() throws Exception {
        NewtonNotificationManager.instance().subscribe(NewtonNotificationEventType.PUSH_REGISTRATION, listener);
    }

    @After
    public void stopListening() throws Exception {
        NewtonNotificationManager.instance().unsubscribe(NewtonNotificationEventType.PUSH_REGISTRATION, listener);
    }

    @Test
    public void theStartRegistersTheDeviceAndTellsTheListeners() throws Exception {
        int registered = backend.bodies("/push/register").size();
        waitUntil(() -> {
            idle(0);
            return registrations.size() == 1;
        });
        assertEquals(List.of(true), registrations);
        JSONObject body = new JSONObject(backend.await("/push/register", registered + 1, 10000));
        assertEquals(64, body.getString("push_token").length());
    }

    @Test
    public void aRefusedRegistrationIsPublishedAsFailed() throws Exception {
        backend.setOutage(503);
        waitUntil(() -> {
            idle(0);
            return registrations.size() == 1;
        });
        assertEquals(List.of(false), registrations);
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
