/*
 * Launches the app's start screen under Robolectric and walks from screen to screen. start builds
 * each activity from the intent that opened it, and print dumps that activity. A polling loop then
 * waits for the next recorded activity start. The chain stops when no start is recorded within a
 * quiet window, which is read from the host.seconds system property in seconds and defaults to 8.
 */
package com.elrevik.chatapp.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: starts the manifest's launcher activity as a phone does, runs its main looper while its tasks
 * run, follows the screens it opens and prints each one (activity, title, texts). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Converts seconds to milliseconds: the default 8 gives 8000, so each screen has eight
        // seconds to open another before the run ends.
        long quiet = Long.getLong("host.seconds", 8) * 1000;
        Intent next = launch;
        while (next != null) {
            // setup drives the activity through create, start and resume, so its layout exists
            // before print reads it. The class named in the intent must be an Activity, or
            // asSubclass throws.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            print(activity);
            next = null;
            // Each pass idles the main looper so that posted work runs, then sleeps 50 ms. It ends
            // early as soon as an activity start has been recorded.
            for (long end = System.currentTimeMillis() + quiet; next == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    private static void print(Activity activity) {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Only an EditText with a hint gets the bracketed hint, so an empty input field still
            // appears in the dump through its hint.
            String hint = text instanceof EditText && text.getHint() != null ? " [" + text.getHint() + "]" : "";
            if (text.getText().length() > 0 || !hint.isEmpty()) {
                System.out.println("   " + text.getText() + hint);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
