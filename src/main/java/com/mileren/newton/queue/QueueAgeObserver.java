package com.mileren.newton.queue;

import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class QueueAgeObserver {
    private static String TAG = QueueAgeObserver.class.getCanonicalName();
    /**
     * Static, so one active observer blocks every other instance from arming.
     */
    private static AtomicBoolean is_active = new AtomicBoolean(false);
    /**
     * The runnable of the latest arming: an older one, still posted after a stop, does nothing.
     */
    private static Runnable armed = null;

    private IQueAgeObserver callback = null;

    interface IQueAgeObserver {
        void onTimeoutEvent();
    }

    QueueAgeObserver(IQueAgeObserver callback) {
        Log.v(TAG, "INIT");

        this.callback = callback;
    }

    void tearDown() {
        Log.v(TAG, "tearDown()");

        callback = null;
        is_active.set(false);
    }

    /**
     * Ignored while already active. The callback runs on the main thread after timeout ms.
     * Stopping does not cancel the posted runnable; it only makes the runnable do nothing if the
     * flag is still false, or a later arming has replaced it, when it runs.
     */
    void setObserver(long timeout) {
        Log.v(TAG, "setObserver() --- timeout: " + timeout);

        if (isRunning()) {
            Log.w(TAG, "WARN! Observer looks already running!");
            return;
        }

        is_active.set(true);

        armed = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "run() --- is_active=" + isRunning());

                if (isRunning() && armed == this) {
                    // The flag is cleared before the callback runs so that the callback can arm a
                    // new timeout.
                    stopObserver();

                    if (callback != null) {
                        callback.onTimeoutEvent();
                    }
                }
            }
        };
        new Handler(Looper.getMainLooper()).postDelayed(armed, timeout);
    }

    void stopObserver() {
        Log.v(TAG, "stopObserver()");

        is_active.set(false);
    }

    boolean isRunning() {
        return is_active.get();
    }
}
