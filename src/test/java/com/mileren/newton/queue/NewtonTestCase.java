package com.mileren.newton.queue;

import com.mileren.backend.BackendStandIn;
import com.mileren.newton.Newton;

import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts the manifest's App, and so Newton, before each test; the backend stand-in
 * listens where the manifest's newton_url points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewtonTestCase {
    public static final String SUBSCRIBER = "3930000001", PIN = "1234";
    protected static final BackendStandIn backend = start();

    private static BackendStandIn start() {
        BackendStandIn server = new BackendStandIn(18765, "com.mileren.kim", "kim-secret", Map.of(SUBSCRIBER, PIN));
        try {
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    @Before
    public void resetQueueObserver() {
        // The main looper's posts die with each test, the observer's static flag does not.
        new QueueAgeObserver(null).tearDown();
        backend.setOutage(0);
    }

    protected static Newton newton() throws Exception {
        return Newton.getSharedInstance();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
