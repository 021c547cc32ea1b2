/*
 * Shared base for the Robolectric queue tests. One BackendStandIn is started on port 18765 when
 * the class loads, with a single subscriber, and it serves every test class that extends this one.
 * Helpers add pushes, advance the main looper and poll conditions. Before each test the queue
 * observer is torn down and any outage cleared; after each, listeners added through listen() are
 * removed from the singleton manager. The backend keeps its records across tests, so callers
 * compare against counts taken at the start.
 */
package com.mileren.newton.queue;

import android.content.Context;
import android.content.Intent;

import com.docomodigital.Kim;
import com.mileren.backend.BackendStandIn;
import com.mileren.newton.BuildConfig;
import com.mileren.newton.Newton;
import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationEventType;
import com.mileren.newton.topic.NewtonNotificationListener;
import com.mileren.newton.topic.NewtonNotificationManager;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts the manifest's App, and so Newton, before each test; the backend stand-in
 * listens where the manifest's newton_url points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewtonTestCase {
    /**
     * SUBSCRIBER with PIN is the only msisdn the backend knows for the msisdn logins, and BULK is
     * the path whose bodies tests inspect.
     */
    public static final String SUBSCRIBER = "3930000001", PIN = "1234", BULK = "/events/track/bulk";
    /**
     * A test that stops this server must assign start() back here, since every later test uses
     * this field.
     */
    protected static BackendStandIn backend = start();
    /**
     * Static so push ids stay distinct across all tests run in the same class loader.
     */
    private static int pushes = 0;
    /**
     * Maps each listener to its topic so stopListening() can unsubscribe it with the right topic.
     */
    private final Map<NewtonNotificationListener, NewtonNotificationEventType> listeners = new HashMap<>();

    /** A backend that has forgotten every token it issued before. */
    protected static BackendStandIn start() {
        BackendStandIn server = new BackendStandIn(18765, com.mileren.kim.client.BuildConfig.appId, "kim-secret", Map.of(SUBSCRIBER, PIN));
        try {
            server.start();
        } catch (Exception e) {
            // Wrapped unchecked, since this runs from a static field initializer; a busy port ends
            // up here.
            throw new IllegalStateException(e);
        }
        return server;
    }

    @Before
    public void resetQueueObserver() {
        // The main looper's posts die with each test, the observer's static flag does not.
        new QueueAgeObserver(null).tearDown();
        // Needed because the server is static, so an outage set by one test would otherwise answer
        // every later test.
        backend.setOutage(0);
    }

    @After
    public void stopListening() throws Exception {
        for (Map.Entry<NewtonNotificationListener, NewtonNotificationEventType> entry : listeners.entrySet())
            NewtonNotificationManager.instance().unsubscribe(entry.getValue(), entry.getKey());
    }

    /** What Newton publishes on the topic during the test. */
    protected List<NewtonNotificationEvent> listen(NewtonNotificationEventType topic) throws Exception {
        // A CopyOnWriteArrayList, so waitUntil can read its size on the test thread while the
        // listener adds from whichever thread publishes.
        List<NewtonNotificationEvent> heard = new CopyOnWriteArrayList<>();
        NewtonNotificationListener listener = new NewtonNotificationListener() {
            @Override
            public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
                heard.add(event);
            }
        };
        NewtonNotificationManager.instance().subscribe(topic, listener);
        listeners.put(listener, topic);
        return heard;
    }

    /** Builds Newton again, as the App's start does. */
    protected static void restartApp() {
        Kim.with(RuntimeEnvironment.getApplication(), com.mileren.kim.client.BuildConfig.appId);
    }

    protected static Newton newton() throws Exception {
        return Newton.getSharedInstance();
    }

    /** Queues n events through Newton: a received push each, spaced by the queue's minimum. */
    protected static void addEvents(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Waits 5 ms beyond the queue's minimum spacing, because adds closer together are
            // refused, as addsTooCloseTogetherAreRefused checks.
            Thread.sleep(BuildConfig.ADD_TO_QUEUE_MIN_TRESHOLD + 5);
            // The running counter gives each push a distinct push_id, such as push-0, push-1 and
            // so on.
            receivePush(new Intent().putExtra("push_id", "push-" + pushes++));
        }
    }

    protected static void receivePush(Intent message) {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is aimed at this package with the GCM receive action; idling the main
        // looper delivers it before the method returns.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Events waiting in Newton's queue. */
    protected static int queued() {
        // A new adapter on each call, counting the rows in the same table the queue uses.
        return new CrudAdapter(RuntimeEnvironment.getApplication()).getSize();
    }

    /** The events that the backend received in its bulk posts from the given post on. */
    protected static List<JSONObject> sentEvents(int fromPost) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        List<String> posts = backend.bodies(BULK);
        // Skips the first fromPost bodies; a fromPost beyond the number received throws
        // IndexOutOfBoundsException.
        for (String post : posts.subList(fromPost, posts.size())) {
            JSONArray block = new JSONArray(post);
            for (int i = 0; i < block.length(); i++)
                events.add(block.getJSONObject(i));
        }
        return events;
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 200 tries, about 10 s, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        // Advances Robolectric's main-looper clock by millis and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
