/*
 * Exercises named timers end to end. Starting two timers, letting a heartbeat period pass and
 * stopping one must send start, heartbeat and stop events through the queue to the bulk endpoint.
 * It also checks that starting a running timer or stopping an unknown one throws NewtonException.
 * Each phase advances time by QUEUE_VALIDITY_TIME and waits for queued() to reach 0, so its events
 * are sent before the next phase.
 */
package com.mileren.newton.events;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.queue.NewtonTestCase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TimedEventManagerTest extends NewtonTestCase {

    @Test
    public void timersStartBeatAndStopOnTheBackend() throws Exception {
        int sent = backend.bodies(BULK).size();
        long begun = System.currentTimeMillis();
        newton().timerStart("video", null);
        // The audio start comes more than ADD_TO_QUEUE_MIN_TRESHOLD ms after video, and both
        // starts are expected among the sent events.
        Thread.sleep(BuildConfig.ADD_TO_QUEUE_MIN_TRESHOLD + 5);
        newton().timerStart("audio", null);
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> queued() == 0);

        // Together with the earlier idle, this advances exactly HEARTBEAT_PERIOD since the starts,
        // and the next idle lets the heartbeat be sent. For example, if HEARTBEAT_PERIOD were
        // 30000 and QUEUE_VALIDITY_TIME 5000, the steps would be 5000 + 25000 = 30000, then 5000
        // more.
        idle(BuildConfig.HEARTBEAT_PERIOD - BuildConfig.QUEUE_VALIDITY_TIME);
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> queued() == 0);

        // Over a second of real time passes, so the stop's delta in whole seconds is at least 1.
        Thread.sleep(1100);
        newton().timerStop("video");
        // Truncated to whole seconds since before video started, it bounds delta from above. For
        // example, 2900 ms gives 2.
        long elapsed = (System.currentTimeMillis() - begun) / 1000;
        idle(BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> queued() == 0);

        // The first of each: a later heartbeat, once video has stopped, lists audio alone.
        Map<String, JSONObject> byType = new HashMap<>();
        for (JSONObject event : sentEvents(sent))
            byType.putIfAbsent(event.getString("event_type") + " " + event.getString("name"), event);
        assertTrue(byType.containsKey("timer start video"));
        assertTrue(byType.containsKey("timer start audio"));
        JSONObject beat = byType.get("timer heartbeat heartbeat");
        // Running timers are listed in start order.
        assertEquals("[\"video\",\"audio\"]", beat.getJSONArray("timers").toString());
        // The heartbeat reports its period in seconds, while the constant is in milliseconds.
        assertEquals(BuildConfig.HEARTBEAT_PERIOD / 1000, beat.getLong("period"));
        long delta = byType.get("timer stop video").getLong("delta");
        assertTrue(delta >= 1 && delta <= elapsed);
    }

    @Test
    public void aRunningTimerCannotStartAndAStoppedOneCannotStop() throws Exception {
        newton().timerStart("once", null);
        // The second start of a still-running name throws.
        assertThrows(NewtonException.class, () -> newton().timerStart("once", null));
        // A name that never started cannot be stopped.
        assertThrows(NewtonException.class, () -> newton().timerStop("never"));
    }
}
