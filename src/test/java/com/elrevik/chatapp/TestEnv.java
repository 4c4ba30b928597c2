package com.elrevik.chatapp;

import android.app.Activity;
import android.content.Intent;

import com.elrevik.chatapp.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend stand-in (started once, before the app reads its settings) and waiting. */
public final class TestEnv {

    public static final BackendServer BACKEND;

    static {
        // Port 0 lets the system pick a free port.
        BACKEND = BackendServer.start(0);
        // Set once, when the class loads, so the app sees it whenever it first reads its settings.
        System.setProperty("chatapp.baseUrl", BACKEND.baseUrl());
    }

    private TestEnv() {
    }

    /** Runs the main looper until the condition holds, while the app's background tasks go on. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Twenty-second deadline before the wait fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs the callbacks posted so far; the sleep gives background threads time to finish.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs what the last finished task posted before the condition held.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the app to start the next activity and returns its intent (permission requests are passed over). */
    public static Intent nextActivity() {
        final Intent[] next = new Intent[1];
        // Each check takes the started intent off the queue, so skipped permission requests are
        // gone for later calls.
        waitUntil("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    /** Waits for the next activity and brings it up as the system would. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = nextActivity();
        // Compares full class names; any other activity fails the test.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but " + intent.getComponent().getClassName() + " started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
