/*
 * Checks that the test application starts Newton at launch, and that a later Kim.with call
 * replaces the shared Newton instance rather than reusing it.
 */
package com.mileren.kim.client;

import com.docomodigital.Kim;
import com.mileren.newton.Newton;
import com.mileren.newton.queue.NewtonTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends NewtonTestCase {

    @Test
    public void appStartsNewtonThroughKim() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The instance created when the application launched, kept for comparison after Kim.with.
        Newton started = Newton.getSharedInstance();

        // the start's push registration reaches the backend stand-in
        idle(100);
        // Waits up to 10000 ms for at least one request body on the push registration path.
        assertNotNull(backend.await("/push/register", 1, 10000));

        Kim.with(RuntimeEnvironment.getApplication(), BuildConfig.appId);
        // Kim.with must build a fresh shared instance, so the earlier reference no longer matches.
        assertNotSame(started, Newton.getSharedInstance());
    }
}
