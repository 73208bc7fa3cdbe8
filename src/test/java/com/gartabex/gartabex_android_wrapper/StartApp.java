/*
 * Follows the app from its launcher activity to the screen that loads the address and prints each
 * step. open() turns a started intent into a running activity by loading the class its component
 * names. start() fills the form only when the launched screen has the address field, so a launch
 * that skips the form goes straight to printing the loaded URI and user agent.
 */
package com.gartabex.gartabex_android_wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command, not a test: mvn -q test -Dtest=StartApp [-Daddress=URL]. It starts the portal
 * stand-in, launches the manifest's launcher activity with Robolectric as the device, types the
 * address (by default the stand-in's), presses Go, waits for the status check, follows the activity
 * that opens and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Loads the component's class by name; asSubclass throws ClassCastException if it is not an
     * Activity, and passing the intent lets the new activity read its extras.
     */
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        System.out.println("Screen: " + type.getSimpleName());
        return controller;
    }

    @Test
    public void start() throws Exception {
        try (TestSupport.Portal portal = new TestSupport.Portal()) {
            // -Daddress overrides the default, which is the portal's own address.
            final String address = System.getProperty("address", portal.url);
            final Context context = RuntimeEnvironment.getApplication();
            ActivityController<? extends Activity> screen = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            final EditText field = screen.get().findViewById(R.id.editTextURL);
            // A null field means the launched screen is not the form, so the typing and Go steps
            // are skipped.
            if (field != null) {
                // Cleared so the wait below only sees the start caused by Go.
                shadowOf(screen.get()).clearNextStartedActivities();
                field.setText(address);
                System.out.println("Typed: " + address);
                System.out.println("Address that will be used: " + ((TextView) screen.get().findViewById(R.id.url)).getText());
                screen.get().findViewById(R.id.goButton).performClick();
                // Captured in a final local for the lambda, because screen is reassigned below.
                final Activity form = screen.get();
                TestSupport.await(() -> field.getError() != null || shadowOf(form).peekNextStartedActivity() != null);
                if (field.getError() != null) {
                    System.out.println("Error: " + field.getError());
                    // Returning leaves the try block, which closes the portal process.
                    return;
                }
                screen = open(shadowOf(form).getNextStartedActivity());
            }
            System.out.println("Address loaded in GeckoView: " + TestSupport.loadedUri(screen));
            System.out.println("User agent: " + TestSupport.session(screen.get()).getSettings().getUserAgentOverride());
        }
    }
}
