/*
 * Adds events to the shared queue with a rate limit: an add is refused if less than the minimum
 * threshold has passed since the last accepted add. An add into an empty queue first arms the
 * queue's observer and resets its age, which starts the timer that drives the consumer. The
 * optional callback gets onSuccess, or onFailure(null) both for a too-early add and for a failed
 * insert.
 */
package com.mileren.newton.queue;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.Log;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.interfaces.IBasicResponse;

import java.util.Locale;

class EventQueueProducer {
    private final static String TAG = EventQueueProducer.class.getCanonicalName();
    /**
     * Static, so it is shared by every producer instance.
     */
    private static EventQueue _queue = null;

    /**
     * Starts at 0, so the first add always passes. For example, with a threshold of 1000 ms and an
     * accepted add at time t, an add at t+400 is refused without updating this value, and one at
     * t+1000 passes.
     */
    private long last_added_timestamp = 0;
    private long add_treshold = BuildConfig.ADD_TO_QUEUE_MIN_TRESHOLD;

    EventQueueProducer(EventQueue queue) {
        Log.v(TAG, "INIT");

        _queue = queue;
    }

    synchronized void add(BaseEvent event, IBasicResponse callback) {

        if (!canAdd()) {
            Log.e(TAG, "add: cannot add event, too early");

            if (callback != null) {
                callback.onFailure(null);
            }

        } else {
            // Set before the insert, so a failed insert still starts the cooldown.
            last_added_timestamp = System.currentTimeMillis();

            if (_queue.isQueueEmpty()) {
                _queue.setObserver();
                _queue.resetQueueAge();
            }

            boolean ret = _queue.add(event.getCreationDateAsString(), event.toJson().toString());

            String logstr = String.format(Locale.getDefault(), "add: ret=%s, queue age: %d, isQueueDataExpired=%s",
                    "" + ret, _queue.getQueueAge(), "" + _queue.isQueueDataExpired());

            Log.v(TAG, logstr);

            if (ret) {
                if (callback != null) {
                    callback.onSuccess();
                }

            } else {
                if (callback != null) {
                    callback.onFailure(null);
                }
            }
        }
    }

    private long getLastAddedDelta() {
        long ret = System.currentTimeMillis() - last_added_timestamp;
        String logstr = String.format(Locale.getDefault(), "getLastAddedDelta():: ret=%d", ret);

        Log.v(TAG, logstr);

        return ret;
    }

    private boolean canAdd() {
        return (getLastAddedDelta() >= add_treshold);
    }

}
