/*
 * Holds the shared helpers for the shell tests under Robolectric. It exposes the application and
 * its settings store, and turns the service-start requests recorded by the shadow application into
 * real service instances. It also advances the main looper's clock while polling a condition,
 * starts MainActivity through its whole lifecycle, and reports which activity another one
 * launched, checking that the manifest resolves it. click and find let tests drive views and
 * locate the first view of a given class in a tree.
 */
package com.gn.droidoptimizer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.settings.Preferences;
import com.gn.codebase.settings.AppSettings;
import com.gn.droidoptimizer.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part for the shell tests: runs the services the app started, lets the clock and the
 * app's worker threads move on, and finds views.
 */
final class ShellHost {

    private ShellHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Preferences prefs() {
        return AppSettings.store.getPreferences();
    }

    /** Each service the app asked for is created and given its start command, as a phone does. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty. Services started while the loop runs join the same queue and are run
        // too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The service class is loaded by name from the intent's component, so each intent must
            // carry an explicit component.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create comes before startCommand, the same order the system uses for a newly started
            // service.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Idles the main looper while worker threads run, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Each round moves the looper clock forward 100 ms so delayed posts come due; 500
            // rounds cover 50 seconds of looper time. The 10 ms sleep gives real worker threads
            // wall time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** The main screen, as the splash starts it. */
    static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The class of the next activity the given one started; the manifest must declare it. */
    static String opened(Activity activity) {
        // Idling first lets posted work, such as a click handler's startActivity, run before the
        // queue of started activities is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // resolveActivity returns null when no manifest entry matches the intent, and the
        // assertion then reports it.
        assertNotNull("not in the manifest: " + intent, app().getPackageManager().resolveActivity(intent, 0));
        return intent.getComponent().getClassName();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Checks the root before its children, depth first in child order, so the first instance
        // met is returned, or null if there is none.
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
