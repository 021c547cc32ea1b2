/*
 * Wires an SQLite-backed EventQueue to a producer that writes events and a consumer that sends
 * them through the connector. Each add is followed by an attempt to consume one block. The
 * consumer then reports back through onBlockConsumed, which keeps requesting further blocks while
 * cleanup succeeds and rows remain. A token problem reported by the consumer is turned into a
 * REFRESH_TOKEN notification for listeners.
 */
package com.mileren.newton.queue;

import android.content.Context;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.Log;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.topic.NewtonNotificationEventEnriched;
import com.mileren.newton.topic.NewtonNotificationEventType;
import com.mileren.newton.topic.NewtonNotificationException;
import com.mileren.newton.topic.NewtonNotificationManager;

/**
 * Joins the queue, its producer and its consumer: events go in through add and leave in blocks.
 */
public class EventQueueManager implements IEventQueueCallback {
    private static final String TAG = EventQueueManager.class.getCanonicalName();

    private EventQueue m_queue = null;
    private EventQueueProducer m_producer = null;
    private EventQueueConsumer m_consumer = null;
    private NewtonConnector m_connector = null;

    public EventQueueManager(Context context, NewtonConnector connector, NewtonUtils utils) {
        m_connector = connector;
        m_queue = new EventQueue(context);
        // The validity time is set before the producer and consumer are created, so both see the
        // configured value from their first use.
        m_queue.setQueueValidityTime(BuildConfig.QUEUE_VALIDITY_TIME);
        m_producer = new EventQueueProducer(m_queue);
        m_consumer = new EventQueueConsumer(m_queue, context, connector, utils);
        // Registering this manager as the callback closes the loop that lets onBlockConsumed drive
        // further sending.
        m_consumer.setCallback(this);
    }

    public void add(BaseEvent event, IBasicResponse callback) {
        m_producer.add(event, callback);
        // The producer writes first, so the consume attempt can see the new event.
        m_consumer.consume_1_block();
    }

    public NewtonConnector getConnector() {
        return m_connector;
    }

    @Override
    public void onBlockConsumed(boolean cleanup) {
        Log.v(TAG, "onBlockConsumed: cleanup=" + cleanup);
        // Draining stops at the first block reported without cleanup, or once the queue is empty.
        // Later blocks wait for the next add.
        if (cleanup && !m_queue.isQueueEmpty())
            m_consumer.consume_1_block();
    }

    @Override
    public void onRefreshTokenRequired() {
        Log.v(TAG, "onRefreshTokenRequired");
        try {
            // The notification carries an empty SimpleObject. When publishing fails, the error is
            // only logged and the queue carries on.
            NewtonNotificationManager.instance().publish(new NewtonNotificationEventEnriched(NewtonNotificationEventType.REFRESH_TOKEN, new SimpleObject()));
        } catch (NewtonNotificationException e) {
            Log.e(TAG, "onRefreshTokenRequired: " + e.getMessage());
        }
    }
}
