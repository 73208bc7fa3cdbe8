/*
 * Drives SettingsActivity, the address form, under Robolectric and checks what it shows, stores
 * and starts. It covers the live preview of the typed address, the Go button's check against a
 * local portal process, the jump to MainActivity once an address is stored, the answer to denied
 * permissions and the barcode-scan path on RealWear devices. One portal process, started before
 * the first test and destroyed after the last, serves every test. Tests launch through form(),
 * then type and click through go(), and finally read the started intents and the "Config"
 * preferences.
 */
package com.gartabex.gartabex_android_wrapper;

import static com.gartabex.gartabex_android_wrapper.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The order matters: result arrays passed to onRequestPermissionsResult below line up index by
     * index with this list, so index 4 is ACCESS_FINE_LOCATION and index 5 is
     * MODIFY_AUDIO_SETTINGS.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};
    /**
     * Short aliases so each grant-result array reads as one row of six letters, one per
     * permission.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    private static TestSupport.Portal portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new TestSupport.Portal();
    }

    @AfterClass
    public static void stopPortal() {
        portal.close();
    }

    /**
     * The preferences file that the assertions expect the activity to write "url" and
     * "GartaBexURLSet" into.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE);
    }

    /** Launches the form; its permission request is answered later, or not at all. */
    private static SettingsActivity form() {
        // setup() runs the activity up to resumed, so the permission request made at launch has
        // already happened when the next line checks it.
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Expects all six permissions to be asked for in a single request.
        assertEquals(PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Drops whatever launch started, so later getNextStartedActivity calls see only what Go or
        // a result starts.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Reads the preview right after setText, so it expects the preview to be updated inside
     * setText itself, as a TextWatcher's callbacks are, with no looper idling.
     */
    private static String preview(SettingsActivity activity, String typed) {
        ((EditText) activity.findViewById(R.id.editTextURL)).setText(typed);
        return ((TextView) activity.findViewById(R.id.url)).getText().toString();
    }

    /** Types the address, presses Go and waits until an activity starts or the field shows an error. */
    private static CharSequence go(SettingsActivity activity, String typed) {
        preview(activity, typed);
        activity.findViewById(R.id.goButton).performClick();
        final EditText field = activity.findViewById(R.id.editTextURL);
        // await idles the main looper between polls, so work posted back to it after the status
        // check gets to run.
        await(() -> field.getError() != null || shadowOf(activity).peekNextStartedActivity() != null);
        // Null means the wait ended because an activity started rather than because of an error.
        return field.getError();
    }

    @Test
    public void formPreviewsTheAddressThatWillBeUsed() {
        final SettingsActivity activity = form();
        assertEquals("https://portal.example/x", preview(activity, "https://portal.example/x"));
        assertEquals("https://portal.example", preview(activity, "portal.example"));
        assertEquals("https://acme.workspace.example", preview(activity, "acme"));
        assertEquals("", preview(activity, ""));
    }

    @Test
    public void refusedAddressSetsInvalidErrorAndSendsNothing() {
        final SettingsActivity activity = form();
        // A scheme with no host is refused before anything is started or stored.
        assertEquals("Invalid server address", go(activity, "https://").toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(config().contains("url"));
    }

    @Test
    public void portalAnsweringStoresAddressAndOpensMain() {
        final SettingsActivity activity = form();
        // The portal's own address passes the check, so go() returns no error.
        assertNull(go(activity, portal.url));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(portal.url, config().getString("url", null));
        assertTrue(config().getBoolean("GartaBexURLSet", false));
    }

    @Test
    public void failedStatusShowsItsCodeAndStoresNothing() {
        final SettingsActivity activity = form();
        // The expected error text carries the status code of the failed check in parentheses, here
        // 404 for a path the portal does not serve.
        assertEquals("Invalid server address(404)", go(activity, portal.url + "/missing").toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(config().contains("url"));
    }

    @Test
    public void storedAddressGoesStraightToMain() {
        // Only the flag is set, with no "url"; commit() writes it synchronously so the activity
        // sees it at creation.
        config().edit().putBoolean("GartaBexURLSet", true).commit();
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A null field shows the form layout was never inflated on this path.
        assertNull(activity.findViewById(R.id.editTextURL));
    }

    @Test
    public void deniedPermissionOpensAppSettings() {
        final SettingsActivity activity = form();
        // 100 is the request code that the results below must carry.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Only the first five count: audio settings denied alone changes nothing.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{G, G, G, G, G, D});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Denying location, index 4, is expected to open the app's system details screen.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{G, G, G, G, D, G});
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void realwearScansTheAddressOncePermissionsAreGranted() {
        // This product name selects the scanner path; Robolectric resets ShadowBuild between
        // tests.
        ShadowBuild.setProduct("HMT-1");
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Pops the start-for-result with code 100 queued at launch, so the next pop below returns
        // what the grant triggers.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{G, G, G, G, G, G});
        final ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.realwear.barcodereader.intent.action.SCAN_BARCODE", scan.intent.getAction());
        // 666 is the request code the scan result is matched by.
        assertEquals(666, scan.requestCode);
        shadowOf(activity).clearNextStartedActivities();

        // A cancelled scan starts nothing.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A successful scan delivers the address in this extra, which is stored and leads straight
        // to MainActivity, with no Go press.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.realwear.barcodereader.intent.extra.RESULT", "https://scanned.example"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://scanned.example", config().getString("url", null));
    }

    @Test
    public void realwearWithPermissionsScansAtOnce() {
        // The model alone, with the product left as is, also selects the scanner path; with
        // permissions already granted the scan, code 666, is the first start-for-result.
        ShadowBuild.setModel("T1100G");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(666, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
