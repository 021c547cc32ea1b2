/*
 * Keeps the running timers in a pool. A start is queued as a START event, and a stop as a STOP
 * event carrying the elapsed seconds. A heartbeat runnable is posted when the first timer starts
 * and reposts itself each period. It is removed when the last timer stops, so the loop runs only
 * while the pool is non-empty.
 */
package com.mileren.newton.events;

import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.Log;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.queue.EventQueueManager;

/**
 * Starts and stops the app's timers, and sends a heartbeat of the running ones every
 * HEARTBEAT_PERIOD while any runs.
 */
public class TimedEventManager {
    private static final String TAG = TimedEventManager.class.getCanonicalName();
    private static final String HEARTBEAT_NAME = "heartbeat";

    private EventQueueManager m_queue_manager = null;
    private NewtonStatus m_status = null;
    private TimedEventPool m_pool = new TimedEventPool();
    /**
     * Bound to the main looper, so heartbeats run on the main thread whichever thread started the
     * timer.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper());

    private final Runnable m_heartbeat = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
        }
    };

    public TimedEventManager(EventQueueManager queueManager, NewtonStatus status) {
        m_queue_manager = queueManager;
        m_status = status;
    }

    public void timerStart(String name, SimpleObject customData) throws NewtonException {
        TimedEvent start = new TimedEvent(name, customData, m_status.getSessionId(), m_status.getCurrentUserToken());
        start.setTimedEventType(TimedEventType.START);
        if (m_pool.contains(start))
            throw new NewtonException("Timer already running: " + name);

        m_pool.add(start);
        m_queue_manager.add(start, null);
        // A size of 1 right after an add means this is the only timer, so the heartbeat is never
        // scheduled twice.
        if (m_pool.size() == 1)
            m_handler.postDelayed(m_heartbeat, BuildConfig.HEARTBEAT_PERIOD);
    }

    public void timerStop(String name) throws NewtonException {
        TimedEvent start = m_pool.get(name);
        if (start == null)
            throw new NewtonException("Timer not running: " + name);

        TimedEvent stop = new TimedEvent(name, m_status.getSessionId(), m_status.getCurrentUserToken());
        stop.setTimedEventType(TimedEventType.STOP);
        // Whole seconds, truncated: a stop 61500 ms after its start gives a delta of 61.
        stop.setDelta((stop.getCreationDate() - start.getCreationDate()) / 1000);
        m_pool.remove(start);
        m_queue_manager.add(stop, null);
        // Removes the pending heartbeat once no timer is left, which ends the self-rescheduling
        // loop.
        if (m_pool.size() == 0)
            m_handler.removeCallbacks(m_heartbeat);
    }

    private void sendHeartbeat() {
        try {
            TimedEvent beat = new TimedEvent(HEARTBEAT_NAME, m_status.getSessionId(), m_status.getCurrentUserToken());
            beat.setTimedEventType(TimedEventType.BEAT);
            // Lists the names of every timer running at this beat.
            beat.setTimers(m_pool.getNamesList());
            beat.setInterval(BuildConfig.HEARTBEAT_PERIOD);
            m_queue_manager.add(beat, null);
        } catch (NewtonException e) {
            Log.e(TAG, "sendHeartbeat: " + e.getMessage());
        }
        // Reposted even when building the beat failed, so one bad beat does not end the loop.
        m_handler.postDelayed(m_heartbeat, BuildConfig.HEARTBEAT_PERIOD);
    }
}
