/*
 * Verifies Newton's crash reporting: an uncaught Throwable is posted to the backend's /crash path
 * with package, app id and stack trace, and is then passed to the handler that was in place before
 * Newton started. Both an Exception and an Error are exercised, and the original default handler
 * is restored afterwards.
 */
package com.mileren.newton;

import com.mileren.newton.queue.NewtonTestCase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends NewtonTestCase {

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // This recorder is installed before restartApp, so the handler Newton sets up at start
        // finds it as the one to hand crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            restartApp();
            // Counting earlier reports lets await wait for exactly one more, whatever previous
            // starts sent.
            int reports = backend.bodies("/crash").size();
            Exception crash = new IllegalStateException("boom");
            // The handler called here is whatever Newton left as the default, not the recorder
            // installed above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            JSONObject report = new JSONObject(backend.await("/crash", reports + 1, 10000));
            assertEquals("com.mileren.kim.client", report.getString("pkg"));
            // extra_info is expected to carry the client app's id.
            assertEquals(com.mileren.kim.client.BuildConfig.appId, report.getString("extra_info"));
            assertTrue(report.getString("stacktrace").startsWith("java.lang.IllegalStateException: boom"));

            // an Error is reported and handed on too
            Error error = new OutOfMemoryError("heap");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            report = new JSONObject(backend.await("/crash", reports + 2, 10000));
            assertTrue(report.getString("stacktrace").startsWith("java.lang.OutOfMemoryError: heap"));
            // Both throwables must arrive at the recorder in order, each only after its report was
            // sent.
            assertEquals(List.of(crash, error), handedOn);
        } finally {
            // Restoring the handler keeps the recorder from catching crashes in later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
