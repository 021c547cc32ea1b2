/*
 * Drives Newton's event queue end to end against BackendStandIn, using the shared fixture in
 * NewtonTestCase. Events go in as received pushes. The main looper is then advanced by the queue's
 * validity time so the consumer runs. Each test waits on the backend's recorded bulk posts and on
 * the rows left in the events table, read through CrudAdapter. The backend is static and keeps
 * every body across tests, so each test first counts the bulk posts already received and awaits
 * relative to that count.
 */
package com.mileren.newton.queue;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationEventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventQueueTest extends NewtonTestCase {
    /**
     * Opened on the application context, as queued() does, to count and read the rows the queue
     * keeps between sends.
     */
    private final CrudAdapter crud = new CrudAdapter(RuntimeEnvironment.getApplication());

    @Test
    public void eventsReachTheBackendSignedAndLeaveTheQueue() throws Exception {
        // Bulk bodies already recorded before this test; await indexes from one, so sent + 1 is
        // the first post this test causes.
        int sent = backend.bodies(BULK).size();
        // Five events are awaited without advancing the looper, so the test expects five to be
        // enough for an immediate send.
        addEvents(5);

        // Blocks up to 10 s until the post after those already seen arrives, and returns its body;
        // on timeout it returns null, which JSONArray would reject.
        JSONArray block = new JSONArray(backend.await(BULK, sent + 1, 10000));
        assertEquals(5, block.length());
        assertEquals("push", block.getJSONObject(0).getString("event_type"));
        // The route answers 200 only when no event carries a user_token that this backend did not
        // issue.
        assertEquals(200, backend.lastStatus(BULK));
        // Polled rather than checked once, since the rows may be deleted after the backend has
        // already recorded the post.
        waitUntil(() -> crud.getSize() == 0);

        // a smaller block waits for the queue's validity time
        addEvents(2);
        // Index sent + 2 must not arrive within 300 ms: two events alone are not sent before the
        // looper's clock moves on.
        assertNull(backend.await(BULK, sent + 2, 300));
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        assertEquals(2, new JSONArray(backend.await(BULK, sent + 2, 10000)).length());
        waitUntil(() -> crud.getSize() == 0);
    }

    @Test
    public void clientErrorsDropTheBlock() throws Exception {
        // From here every post except /crash gets a 404 with code "outage", before the signature
        // is even checked.
        backend.setOutage(404);
        int sent = backend.bodies(BULK).size();
        addEvents(5);
        backend.await(BULK, sent + 1, 10000);
        // The queue empties although the post failed, so a 4xx answer drops the block instead of
        // keeping it.
        waitUntil(() -> crud.getSize() == 0);
    }

    @Test
    public void serverErrorsAndTransportFailuresKeepTheBlockForARetry() throws Exception {
        int sent = backend.bodies(BULK).size();
        backend.setOutage(503);
        addEvents(5);
        backend.await(BULK, sent + 1, 10000);
        // All five rows stay, in id order, each with retry_count raised from 0 to 1 by the 503.
        waitUntil(() -> retryCounts().equals(List.of(1, 1, 1, 1, 1)));

        // A 408 is treated like the server error: the same rows stay and reach retry 2.
        backend.setOutage(408);
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        backend.await(BULK, sent + 2, 10000);
        waitUntil(() -> retryCounts().equals(List.of(2, 2, 2, 2, 2)));

        // With the server down the post fails in transport and no body is recorded, so the test
        // waits on the first row's retry count reaching 3 instead of awaiting a post.
        backend.stop();
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> retryCounts().get(0) == 3);
        // The new instance starts with an empty record, so its first bulk post is index 1, not
        // sent + 4.
        backend = start();

        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        // After three failed tries the same five events still go out as one block.
        assertEquals(5, new JSONArray(backend.await(BULK, 1, 10000)).length());
        waitUntil(() -> crud.getSize() == 0);
    }

    @Test
    public void withoutNetworkNothingIsSentUntilTheAttemptsRunOut() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the queue is made to see no connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        int sent = backend.bodies(BULK).size();
        addEvents(1);

        // A throwaway observer, used only to read the running flag that persists beyond any one
        // instance.
        QueueAgeObserver observer = new QueueAgeObserver(null);
        // Runs QUEUE_NO_NETWORK_MAX_ATTEMPTS − 1 validity periods, checking before each that the
        // observer still runs. For example, with a maximum of 3 it idles twice, and after the
        // second idle the observer must have stopped.
        for (int attempt = 2; attempt <= BuildConfig.QUEUE_NO_NETWORK_MAX_ATTEMPTS; attempt++) {
            assertTrue(observer.isRunning());
            idle(BuildConfig.QUEUE_VALIDITY_TIME);
        }
        assertFalse(observer.isRunning());
        // No bulk post was made, and the single event is still stored.
        assertEquals(sent, backend.bodies(BULK).size());
        assertEquals(1, crud.getSize());
    }

    @Test
    public void aRefreshTokenAnswerIsPublished() throws Exception {
        // Subscribed before the login, so a publication caused by the 205 answer is not missed.
        List<NewtonNotificationEvent> heard = listen(NewtonNotificationEventType.REFRESH_TOKEN);
        newton().getLoginBuilder().setCustomID("custom-user").getCustomLoginFlow().startLoginFlow();
        // The test expects exactly one queued row from this login, and it must carry a user_token,
        // or the later post would get 200 instead of 205.
        waitUntil(() -> crud.getSize() == 1);
        // the backend loses the sessions it issued
        backend.stop();
        // A fresh BackendStandIn has an empty session-token set, so the queued event's token is
        // unknown and route answers 205.
        backend = start();
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        backend.await(BULK, 1, 10000);
        assertEquals(205, backend.lastStatus(BULK));
        waitUntil(() -> heard.size() == 1);
    }

    @Test
    public void aResponseAfterTearDownLeavesItsBlockQueued() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NewtonUtils utils = new NewtonUtils(app);
        // A separate queue and consumer built by hand over the same application, with the
        // connector's secret and URL read from the manifest, so the test alone decides when a
        // block is consumed.
        EventQueue queue = new EventQueue(app);
        new EventQueueProducer(queue).add(new BaseEvent("late", null, BaseEvent.EventType.IDENTIFY, "s", null), null);
        EventQueueConsumer consumer = new EventQueueConsumer(queue, app, new NewtonConnector(com.mileren.kim.client.BuildConfig.appId,
                utils.getMetadataFromManifest("newton_secret"), utils.getMetadataFromManifest("newton_url"), null), utils);
        int sent = backend.bodies(BULK).size();
        // the response waits for the consumer's lock, which tearDown() does not need
        synchronized (consumer) {
            // The block is sent while this thread holds the consumer's monitor, and tearDown()
            // runs before the monitor is released, so the answer can only be handled after
            // teardown; the row must survive that.
            consumer.consume_1_block(1, true);
            backend.await(BULK, sent + 1, 10000);
            consumer.tearDown();
        }
        waitUntil(() -> !consumer.isEngineRunning());
        assertEquals(1, crud.getSize());
    }

    @Test
    public void rowsThatAreNotJsonArePurged() throws Exception {
        int sent = backend.bodies(BULK).size();
        addEvents(1);
        // A row whose stored body is not JSON, placed after one valid event.
        crud.addEvent("broken", "not json");
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        // Only the valid push is sent, as a one-event block.
        assertEquals(1, new JSONArray(backend.await(BULK, sent + 1, 10000)).length());
        // Both rows are gone, so the unreadable one was deleted rather than kept for retry.
        waitUntil(() -> crud.getSize() == 0);
    }

    @Test
    public void addsTooCloseTogetherAreRefused() throws Exception {
        List<String> results = new ArrayList<>();
        IBasicResponse callback = new IBasicResponse() {
            @Override
            public void onSuccess() {
                results.add("added");
            }

            @Override
            public void onFailure(NewtonError error) {
                results.add("refused");
            }
        };
        // A busy machine may take longer than the threshold between two adds, so a fresh producer
        // tries the pair again.
        for (int i = 0; i < 20 && !results.contains("refused"); i++) {
            // Only the last pair counts: the list is cleared each try, and the loop stops at the
            // first try that saw a refusal.
            results.clear();
            EventQueueProducer producer = new EventQueueProducer(new EventQueue(RuntimeEnvironment.getApplication()));
            producer.add(new BaseEvent("first", null, BaseEvent.EventType.IDENTIFY, "s", null), callback);
            producer.add(new BaseEvent("second", null, BaseEvent.EventType.IDENTIFY, "s", null), callback);
        }
        // Read right after the loop, so both callbacks must have run before add() returned; the
        // first add is accepted and the second refused.
        assertEquals(List.of("added", "refused"), results);
    }

    private List<Integer> retryCounts() {
        List<Integer> counts = new ArrayList<>();
        // Ordered by id so the list compares position by position with the expected counts.
        Cursor cursor = crud.getReadableDatabase().rawQuery("SELECT retry_count FROM events ORDER BY id", null);
        while (cursor.moveToNext())
            counts.add(cursor.getInt(0));
        cursor.close();
        return counts;
    }
}
