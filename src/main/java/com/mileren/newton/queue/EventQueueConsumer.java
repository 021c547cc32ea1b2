/*
 * Sends queued events to the server in blocks, one send at a time. consume_1_block runs its
 * checks, takes up to a capped number of events and posts them as one JSON array. The response
 * then either removes the sent events by their creation_date key or increments their retry
 * counters and re-arms the queue's observer. The is_retry_running flag is set before the post and
 * cleared on each response path, which prevents overlapping sends. The queue's timeout callback
 * calls consume_1_block again, so the observer and this consumer form a retry loop, and the
 * registered callback hears each block's outcome.
 */
package com.mileren.newton.queue;

import android.content.Context;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.Log;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerError;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* *
 * EventQueueConsumer
 */

class EventQueueConsumer {
    private final static String TAG = EventQueueConsumer.class.getCanonicalName();
    private static final boolean printDebugLogs = false;

    /**
     * Static, so every consumer instance shares it, and tearDown on any instance clears it for all
     * of them.
     */
    private static EventQueue _queue = null;
    private Context context = null;
    private int _block_size = 5;

    /**
     * Counts consecutive consume attempts made without internet; it returns to zero once a
     * connection is found. Once it reaches the maximum, the observer is no longer re-armed, so
     * timed retries stop until some other caller consumes.
     */
    private int _no_network_attempts = 0;
    private final int _no_network_max_attempts = BuildConfig.QUEUE_NO_NETWORK_MAX_ATTEMPTS;

    private IEventQueueCallback callback = null;
    /**
     * True while a block is in flight, from just before the post until a response handler
     * finishes.
     */
    private AtomicBoolean is_retry_running = new AtomicBoolean(false);
    /**
     * Start time of the current send, read only by getElapsed for log lines.
     */
    private long chronometer = 0;

    private NewtonConnector connector = null;
    private NewtonUtils newtonUtils = null;

    EventQueueConsumer(EventQueue queue, Context context, NewtonConnector connector, NewtonUtils utils) {
        Log.v(TAG, "INIT");

        this.context = context;
        _queue = queue;
        this.connector = connector;
        this.newtonUtils = utils;

        // When the queue's timeout fires, a default-size, non-forced block is attempted.
        getQueue().setCallback(new QueueAgeObserver.IQueAgeObserver() {
            @Override
            public void onTimeoutEvent() {
                consume_1_block();
            }
        });
    }

    /**
     * Later consume calls log and return, and in-flight responses find no queue and only clear the
     * running flag.
     */
    void tearDown() {
        Log.v(TAG, "tearDown()");

        setCallback(null);
        _queue = null;
    }

    private EventQueue getQueue() {
        return _queue;
    }

    private int getQueueSize() {
        return (getQueue() == null) ? 0 : getQueue().getQueueSize();
    }

    void setCallback(IEventQueueCallback callback) {
        this.callback = callback;
    }

    void setBlockSize(int size) {
        _block_size = size;
    }

    int getBlockSize() {
        return _block_size;
    }

    boolean isEngineRunning() {
        return is_retry_running.get();
    }

    synchronized void consume_1_block() {
        consume_1_block(getBlockSize(), false);
    }

    /**
     * Checks run in a fixed order: element count, queue, network, running flag, then the block
     * threshold unless forcedMode skips it.
     */
    synchronized void consume_1_block(int elements, boolean forcedMode) {
        // Rejected before any other check, and reported to the callback as a failed block.
        if (elements < 1) {
            Log.e(TAG, "consume_1_block: invalid elements! [" + elements + "]");
            is_retry_running.set(false);

            if (callback != null) {
                callback.onBlockConsumed(false);
            }
            return;
        }

        if (getQueue() == null) {
            Log.e(TAG, "consume_1_block: queue not initialized");
            return;
        }

        // Example with a maximum of 3: the first and second offline calls re-arm the observer, and
        // the third only logs, so the timer stops.
        if (!newtonUtils.hasInternetConnection()) {

            _no_network_attempts++;
            Log.w(TAG, "consume_1_block: WARN: no internet connection available. Number of attempts/Attempts Max Number="
                    + _no_network_attempts + "/" + _no_network_max_attempts);

            is_retry_running.set(false);
            if (callback != null) {
                callback.onBlockConsumed(false);
            }

            if (_no_network_attempts < _no_network_max_attempts) {
                getQueue().setObserver();

            } else {
                Log.w(TAG, "consume_1_block: WARN: no internet connection available. Max attempts reached!");
            }

            return;
        }

        // reset internet connectivity attempts counter
        _no_network_attempts = 0;

        // This check comes after the network check, so a call made during a send still resets the
        // offline counter, but it sends nothing and gives no callback.
        if (isEngineRunning()) {
            Log.v(TAG, "consume_1_block: engine already running, delaying job.");

            return;
        }

        if (!forcedMode) {
            if (!should_consume()) {
                return;
            }

        } else {
            Log.v(TAG, "consume_1_block: forcedMode");
        }

        // The flag is raised before the block is read, so a second caller entering afterwards
        // stops at the running check.
        is_retry_running.set(true);
        chronometer = System.currentTimeMillis();

        String logstr = String.format(Locale.getDefault(), "consume_1_block: m_block size: %d, queue size: %d, elements: %d",
                getBlockSize(), getQueueSize(), elements);

        Log.v(TAG, logstr);

        // never exceed max elements accepted by server
        if (elements > BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED) {
            // For example, if the cap were 20, a request for 50 sends 20 and the rest wait for a
            // later block.
            elements = BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED;
        }

        // The events are deleted from the queue only in reset_block, after the server answers.
        List<JSONObject> eventsToSend = getQueue().get_block(elements);

        if (eventsToSend.size() > 0) {
            Log.v(TAG, "consume_1_block: sendEvent request sent, waiting for callback..");

            consume_block(eventsToSend);
        } else {
            // An empty read clears the flag without notifying the callback.
            is_retry_running.set(false);
            Log.w(TAG, "consume_1_block: events list is empty");
        }
    }

    /**
     * The lock covers only building and dispatching the request; the handlers run later and take
     * the lock again inside the block handlers.
     */
    private synchronized void consume_block(final List<JSONObject> block) {
        JSONArray array = new JSONArray(block);

        connector.sendAsyncPost(NewtonEndpointType.EVENTS_TRACK_BULK, array, new IConnectorCallback() {
            @Override
            public void onSuccess(NewtonServerResponse response) {
                if (response instanceof NewtonServerJsonResponse) {
                    Log.w(TAG, ((NewtonServerJsonResponse) response).getResponseBody().toString());
                }

                consume_1_block_on_success(block);

                // The block has already been purged at this point; a 205 additionally asks the
                // callback for a token refresh.
                if (response.getCode() == 205) {
                    if (callback != null) {
                        callback.onRefreshTokenRequired();
                        return;
                    }
                }
            }

            @Override
            public void onFailure(NewtonError error) {
                // Defaults to retry, so any error that is not a NewtonServerError, as well as 408,
                // 5xx and codes up to 300, increments retry counters. For example, 404 discards
                // the block and 503 keeps it.
                boolean doReset = true;

                if (error instanceof NewtonServerError) {
                    long status_code = ((NewtonServerError) error).getStatusCode();

                    Log.e(TAG, "onFailure: " + status_code);

                    // statuses 301-499 other than 408 are not retried: the block is discarded as consumed
                    if ((status_code > 300 && status_code < 500) && (status_code != 408)) {
                        doReset = false;
                        consume_1_block_on_success(block);
                    }

                } else {
                    Log.e(TAG, "onFailure: " + error.getMessage());
                }

                if (doReset) {
                    consume_1_block_on_failed(block);
                }
            }
        });
    }

    /**
     * With purgeQueue it deletes each event by its creation_date string; otherwise it bumps that
     * event's retry counter. An event without that key makes the result false, but the loop still
     * handles the remaining events.
     */
    private synchronized boolean reset_block(List<JSONObject> block, boolean purgeQueue) {
        boolean ret = true;

        if (purgeQueue) {
            for (JSONObject event : block) {
                try {
                    getQueue().remove(event.getString("creation_date"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
        } else {
            for (JSONObject event : block) {
                try {
                    getQueue().incrementRetryCounter(event.getString("creation_date"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
        }

        return ret;
    }

    private long getElapsed() {
        return  System.currentTimeMillis() - chronometer;
    }

    /**
     * The nested synchronized on the same monitor is reentrant and adds no further locking.
     */
    private void consume_1_block_on_success(List<JSONObject> block) {
        synchronized (this) {
            String logstr = String.format(Locale.getDefault(), "consume_1_block_on_success: block size: %d queue size: %d, elapsed: %d Ms.",
                    getBlockSize(), getQueueSize(), getElapsed());

            Log.v(TAG, logstr);

            synchronized (this) {
                // After tearDown() the response finds no queue: the block's rows stay in the
                // database for the next consumer.
                if (getQueue() == null) {
                    is_retry_running.set(false);
                    return;
                }

                // The observer is stopped and not re-armed here, so the next send comes from a new
                // add, an explicit call or a later arming.
                getQueue().stopObserver();
                boolean ret = reset_block(block, true);
                is_retry_running.set(false);

                if (ret) {
                    if (callback != null) {
                        callback.onBlockConsumed(true);
                    }

                } else {
                    Log.e(TAG, "reset block failed");

                    if (callback != null) {
                        callback.onBlockConsumed(false);
                    }
                }
            }
        }
    }

    /**
     * Keeps the events queued, makes sure a timer is running so the block is retried on timeout,
     * and reports failure.
     */
    private void consume_1_block_on_failed(List<JSONObject> block) {
        synchronized (this) {
            String logstr = String.format(Locale.getDefault(), "consume_1_block_on_failed: block size: %d queue size: %d, elapsed: %d Ms.",
                    getBlockSize(), getQueueSize(), getElapsed());

            Log.w(TAG, logstr);

            synchronized (this) {
                if (getQueue() == null) {
                    is_retry_running.set(false);
                    return;
                }

                // Arms the observer only when it is not already active, so a running countdown
                // keeps its deadline.
                if (!getQueue().hasObserverActive()) {
                    getQueue().setObserver();
                }

                reset_block(block, false);
                is_retry_running.set(false);

                if (callback != null) {
                    callback.onBlockConsumed(false);
                }
            }
        }
    }

    /**
     * For example, with a block size of 5, five queued events return true and four return false.
     */
    private boolean hasBlockAvailable() {
        boolean ret = (getQueueSize() >= getBlockSize());
        String logstr = String.format(Locale.getDefault(), "hasBlockAvailable(): ret=%s", "" + ret);

        Log.v(TAG, logstr);

        return ret;
    }

    /**
     * Expired data lets a partial block go out. For example, two old events with a block size of 5
     * still trigger a send of whatever get_block returns.
     */
    private boolean should_consume() {
        boolean ret = (hasBlockAvailable() || getQueue().isQueueDataExpired());
        String logstr = String.format(Locale.getDefault(), "should_consume(): ret=%s", "" + ret);

        Log.v(TAG, logstr);

        return ret;
    }

}
