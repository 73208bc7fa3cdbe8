/*
 * Robolectric tests that drive MainActivity through its GeckoSession's delegates and check the
 * results a page or the user would see. Each test first stores a start address in the "Config"
 * preferences and then builds the activity with launch(). It then calls delegate methods directly
 * and feeds results back through the activity's onActivityResult and onRequestPermissionsResult.
 * Callbacks given to Gecko append to the shared answers list, so most tests end by comparing that
 * list with the expected answers in order. Dialogs are answered through ShadowAlertDialog, and
 * System.exit from the developer menu is intercepted so the JVM keeps running.
 */
package com.gartabex.gartabex_android_wrapper;

import static com.gartabex.gartabex_android_wrapper.TestSupport.loadedUri;
import static com.gartabex.gartabex_android_wrapper.TestSupport.session;
import static com.gartabex.gartabex_android_wrapper.TestSupport.valueOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.gartabex.gartabex_android_wrapper.Helpers.GeckoViewHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected user agent prefix; each test appends a device-class suffix such as "Mobile" or
     * "Tablet" plus the app name and compares with getUserAgentOverride().
     */
    private static final String AGENT = "Mozilla/5.0 (Android 14; Mobile; rv:121.0) Gecko/121.0 Firefox/121.0 | 2.8 | ";
    /**
     * Short forms for the grant results passed to onRequestPermissionsResult, so a result like {G,
     * D} reads as one grant followed by one denial.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GeckoSession session;

    /** What Gecko is told: the answers to its callbacks and prompts, in order. */
    private final List<String> answers = new ArrayList<>();

    /**
     * Permission callback handed to the delegate under test; each grant or reject is appended to
     * answers, so a test can check both the outcome and the order of outcomes.
     */
    private final PermissionDelegate.Callback callback = new PermissionDelegate.Callback() {
        @Override
        public void grant() {
            answers.add("grant");
        }

        @Override
        public void reject() {
            answers.add("reject");
        }
    };

    /**
     * Records the ids of the sources that were granted, or "null" where none was given; for
     * example, granting camera0 and mic0 adds "grant camera0 mic0".
     */
    private final PermissionDelegate.MediaCallback mediaCallback = new PermissionDelegate.MediaCallback() {
        @Override
        public void grant(MediaSource video, MediaSource audio) {
            answers.add("grant " + (video == null ? null : video.id) + " " + (audio == null ? null : audio.id));
        }

        @Override
        public void reject() {
            answers.add("reject");
        }
    };

    private class Prompt extends FilePrompt {
        Prompt() {
            super(Type.MULTIPLE, new String[]{"image/*"});
        }

        @Override
        public PromptResponse confirm(Context context, Uri[] uris) {
            answers.add("files " + uris[0]);
            return super.confirm(context, uris);
        }

        @Override
        public PromptResponse dismiss() {
            answers.add("dismiss");
            return super.dismiss();
        }
    }

    /**
     * The same preferences file the activity reads its address from; writes use commit() so the
     * value is on disk before launch() builds the activity.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so the session exists and
        // has been told to load the stored address before any assertion runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        session = session(activity);
    }

    @Before
    public void storeAddress() {
        // Every test starts from this address unless it clears or overwrites it first.
        config().edit().putString("url", "https://portal.test.example/start").commit();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void idle() {
        // Runs pending main-looper tasks, such as dialog button handlers and delegate work posted
        // to the looper, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog that is showing with its positive or negative button. */
    private static String answerDialog(int button) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final String title = shadowOf(dialog).getTitle().toString();
        // Clicking the button runs its listener, which calls grant or reject on the callback; the
        // idle afterwards lets posted dismissal work finish so the next dialog becomes the latest.
        dialog.getButton(button).performClick();
        idle();
        return title;
    }

    @Test
    public void loadsStoredAddressWithPhoneAgentAndNamesTheTask() {
        launch();
        assertEquals("https://portal.test.example/start", loadedUri(controller));
        assertEquals(AGENT + "MobileGartaBexAndroidApp", session.getSettings().getUserAgentOverride());
        // On a plain phone the home button stays hidden; the realwear test below shows the case
        // where it appears.
        assertEquals(View.GONE, activity.findViewById(R.id.HomeButton).getVisibility());
        // The task description is read reflectively from the activity's field, because the test
        // checks the label the activity set for its task in the recents list.
        final ActivityManager.TaskDescription task = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("GartaBex", task.getLabel());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsTablet() {
        launch();
        assertEquals(AGENT + "TabletGartaBexAndroidApp", session.getSettings().getUserAgentOverride());
    }

    @Test
    public void realwearShowsHomeWhichLoadsTheStartAddress() {
        ShadowBuild.setProduct("HMT-1");
        config().edit().clear().commit();
        launch();
        assertEquals(AGENT + "RealwearGartaBexAndroidApp", session.getSettings().getUserAgentOverride());
        session.loadUri("https://portal.example/elsewhere");
        final View home = activity.findViewById(R.id.HomeButton);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        assertEquals("https://portal.example", loadedUri(controller));
    }

    @Test
    public void androidPermissionRequestIsGrantedOnlyWhenAllAre() {
        launch();
        final String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        session.getPermissionDelegate().onAndroidPermissionsRequest(session, asked, callback);
        // The Android permission dialog is expected under request code 20, and results must come
        // back under the same code to reach the pending callback.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(20, asked, new int[]{G, G});
        // A fresh activity gets a fresh request, so the second result {G, D} answers only the
        // second callback: one denial among the two permissions is enough for reject.
        launch();
        session.getPermissionDelegate().onAndroidPermissionsRequest(session, asked, callback);
        activity.onRequestPermissionsResult(20, asked, new int[]{G, D});
        assertEquals(List.of("grant", "reject"), answers);
    }

    @Test
    public void contentPermissionsArePromptedAndRemembered() {
        launch();
        final PermissionDelegate delegate = session.getPermissionDelegate();
        delegate.onContentPermissionRequest(session, "https://maps.example/here", PermissionDelegate.PERMISSION_GEOLOCATION, callback);
        // The dialog title names only the host of the requesting URI, here "maps.example", not the
        // full address.
        assertEquals("Share your location with maps.example?", answerDialog(AlertDialog.BUTTON_POSITIVE));

        delegate.onContentPermissionRequest(session, "https://news.example/", PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION, callback);
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        // Number of dialogs shown after the notification denial; the repeat request at the next
        // step is expected to be answered from memory without a new dialog.
        final int dialogs = ShadowAlertDialog.getShownDialogs().size();
        delegate.onContentPermissionRequest(session, "https://news.example/", PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION, callback);

        delegate.onContentPermissionRequest(session, "https://files.example/", PermissionDelegate.PERMISSION_PERSISTENT_STORAGE, callback);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        final int storageDialogs = ShadowAlertDialog.getShownDialogs().size();
        delegate.onContentPermissionRequest(session, "https://files.example/", PermissionDelegate.PERMISSION_PERSISTENT_STORAGE, callback);
        delegate.onContentPermissionRequest(session, "https://files.example/", PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE, callback);
        // A permission type outside those above; the expected answers show it is rejected without
        // a dialog.
        delegate.onContentPermissionRequest(session, "https://files.example/", 99, callback);

        // Between the two counts only the storage prompt appeared. After it, the repeated storage
        // request, the autoplay request and the unknown type show no dialog at all. The seven
        // answers follow the seven requests: two dialog answers, a remembered reject, a dialog
        // grant, a remembered grant, autoplay granted outright, and the unknown type rejected.
        assertEquals(dialogs + 1, storageDialogs);
        assertEquals(storageDialogs, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(List.of("grant", "reject", "reject", "grant", "grant", "grant", "reject"), answers);
    }

    @Test
    public void mediaNeedsTheAndroidPermissionThenThePrompt() {
        launch();
        final MediaSource[] video = {new MediaSource("camera0") {}, new MediaSource("camera1") {}};
        final MediaSource[] audio = {new MediaSource("mic0") {}};
        // Without the Android camera and audio permissions the page request is rejected before any
        // prompt is shown.
        session.getPermissionDelegate().onMediaPermissionRequest(session, "https://meet.example/", video, audio, mediaCallback);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        session.getPermissionDelegate().onMediaPermissionRequest(session, "https://meet.example/", video, audio, mediaCallback);
        // With both permissions held the prompt appears, and Allow grants only the first source of
        // each array: camera0 and mic0, not camera1.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // With no video array and Deny pressed, the answer is a plain reject.
        session.getPermissionDelegate().onMediaPermissionRequest(session, "https://meet.example/", null, audio, mediaCallback);
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("reject", "grant camera0 mic0", "reject"), answers);
    }

    @Test
    public void fileInputReturnsPickedFileCameraPhotoOrNothing() {
        launch();
        final GeckoResult<PromptResponse> picked = session.getPromptDelegate().onFilePrompt(session, new Prompt());
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is expected under request code 10; receiveResult below routes the result
        // back through the activity's onActivityResult under that code.
        assertEquals(10, request.requestCode);
        final Intent chooser = request.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"image/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A document of the external storage provider with document id "primary:Download/a.pdf",
        // so the answer is the file under external storage, given as a file: URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.pdf")));
        assertNotNull(valueOf(picked));

        session.getPromptDelegate().onFilePrompt(session, new Prompt());
        final Intent camera = ((Intent[]) shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        final Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data means the camera was used, so the prompt is confirmed with the
        // output URI that was put into the camera intent.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        session.getPromptDelegate().onFilePrompt(session, new Prompt());
        // A cancelled chooser dismisses the prompt; dismiss is the third entry in answers.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        // The first answer shows the content URI resolved to a file path with a "file:" prefix,
        // not the content URI itself.
        assertEquals(List.of("files file:" + Environment.getExternalStorageDirectory() + "/Download/a.pdf",
                "files " + photo, "dismiss"), answers);
    }

    private File download(String uri, String disposition) {
        // The response body is the URI's own bytes, so reading the saved file back and comparing
        // it with the URI shows which download it came from.
        WebResponse.Builder response = new WebResponse.Builder(uri).body(new ByteArrayInputStream(uri.getBytes()));
        if (disposition != null) {
            response.addHeader("Content-Disposition", disposition);
        }
        session.getContentDelegate().onExternalResponse(session, response.build());
        // The app-specific downloads folder, where downloads are expected to land on the SDK level
        // this test runs at.
        return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void downloadsAreSavedUnderTheirNamesAndOpened() throws Exception {
        launch();
        final File folder = download("https://portal.example/get?id=1", "attachment; filename=\"report 1.pdf\"");
        // The quoted filename from Content-Disposition is used, with its space kept
        // percent-encoded, and the saved file is then opened with ACTION_VIEW.
        assertEquals("https://portal.example/get?id=1", new String(Files.readAllBytes(new File(folder, "report%201.pdf").toPath())));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // With no Content-Disposition header, the last path segment of the URI ("data.csv")
        // becomes the file name.
        download("https://portal.example/files/data.csv", null);
        assertTrue(new File(folder, "data.csv").exists());

        // A filename that climbs out of the folder must not create a file in its parent; the user
        // is shown the download error toast instead.
        download("https://portal.example/x", "attachment; filename=\"../escape.txt\"");
        assertFalse(new File(folder.getParentFile(), "escape.txt").exists());
        assertEquals("NPA-1003 Download error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWaitsForTheStoragePermissionBeforeQ() {
        launch();
        // SDK_INT is lowered only after launch, so setup ran on the default level and only the
        // download takes the pre-Q path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        download("https://portal.example/files/later.txt", null);
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Before Q the download goes to the public Downloads folder, waits for
        // WRITE_EXTERNAL_STORAGE under request code 30, and has not been written yet.
        assertEquals(30, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(folder, "later.txt").exists());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the granted result under code 30 resumes the pending download, so the file
        // now exists.
        activity.onRequestPermissionsResult(30, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{G});
        assertTrue(new File(folder, "later.txt").exists());
    }

    @Test
    public void geckoActivityResultsCompleteOrFail() {
        launch();
        final PendingIntent pending = PendingIntent.getActivity(activity, 0, new Intent("gecko.test"), PendingIntent.FLAG_IMMUTABLE);
        // Starting the PendingIntent is expected to go through the activity as an intent sender
        // request, whose request code is read back and used to deliver the result.
        final GeckoResult<Intent> done = GeckoViewHelper.getOrCreate(new GeckoRuntimeSettings.Builder())
                .getActivityDelegate().onStartActivityForResult(pending);
        final Intent data = new Intent("answer");
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, data);
        // RESULT_OK completes the GeckoResult with the very Intent that was delivered, not a copy.
        assertSame(data, valueOf(done));

        final GeckoResult<Intent> failed = GeckoViewHelper.getOrCreate(new GeckoRuntimeSettings.Builder())
                .getActivityDelegate().onStartActivityForResult(pending);
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled result completes the GeckoResult with an error whose message is "Unknown
        // error"; accept() records the message in answers.
        failed.accept(value -> answers.add("value"), error -> answers.add(error.getMessage()));
        assertEquals(List.of("Unknown error"), answers);
    }

    @Test
    public void backGoesBackAndStateSurvivesRecreation() {
        launch();
        session.loadUri("https://portal.test.example/next");
        // Recreating gives a new activity and a new session, yet the page loaded before is
        // restored.
        controller.recreate();
        assertNotSame(session, session(controller.get()));
        assertEquals("https://portal.test.example/next", loadedUri(controller));
        // Back is expected to go back in the session's history to the start address rather than
        // finish the activity.
        controller.get().onBackPressed();
        assertEquals("https://portal.test.example/start", loadedUri(controller));
        // Runs the looper tasks due within the next three seconds, so delayed work posted by the
        // back press runs inside this test.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    }

    @Test
    public void sessionIsInactiveWhileHiddenAndActiveOnReturn() {
        launch();
        controller.pause().stop();
        // mActive is read reflectively from the session: it is expected to be false once the
        // activity is stopped and true again after it resumes.
        assertEquals(false, ReflectionHelpers.getField(session, "mActive"));
        controller.restart().resume();
        assertEquals(true, ReflectionHelpers.getField(session, "mActive"));
    }

    @Test
    public void linksGeckoCannotOpenGoToAndroid() {
        launch();
        final GeckoSession.NavigationDelegate navigation = session.getNavigationDelegate();
        // https is opened by Gecko itself, so no Android activity is started.
        assertEquals(AllowOrDeny.ALLOW, valueOf(navigation.onLoadRequest(session, new LoadRequest("https://portal.example/a") {})));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // tel: is denied to Gecko and handed to Android as ACTION_VIEW with the unchanged URI.
        assertEquals(AllowOrDeny.DENY, valueOf(navigation.onLoadRequest(session, new LoadRequest("tel:+15550100") {})));
        final Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    /** Runs a developer menu choice; System.exit is caught here, so the test's JVM lives on. */
    private List<Integer> choose(int option) {
        final List<Integer> exits = new ArrayList<>();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // checkPermission is left empty so that every other check passes, including removing this
        // manager in finally. checkExit records the status and throws, so System.exit returns to
        // this method instead of stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Item index 0 is "Clear Data & Cache", 1 is "Change Next Plus Server URL" and 2 is
            // "Close".
            shadowOf(menu).clickOnItem(option);
        } catch (SecurityException e) {
            // The exit that the menu asked for.
        } finally {
            // Restored in finally so a failing click cannot leave the exit check installed for
            // later tests.
            System.setSecurityManager(null);
        }
        return exits;
    }

    private void pressBack(int times) {
        for (int i = 0; i < times; i++) {
            activity.onBackPressed();
        }
    }

    @Test
    public void tenBackPressesWithinTwoSecondsOpenTheDeveloperMenu() {
        // With this flag set, the second menu choice is expected to reset it to false along with
        // the address.
        config().edit().putBoolean("GartaBexURLSet", true).commit();
        launch();
        pressBack(9);
        // Waiting three seconds after nine presses lets the two-second window run out, so the next
        // nine presses start a new count and no menu appears yet.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        pressBack(9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tenth press inside one window opens the developer menu.
        pressBack(1);
        assertEquals(List.of("Clear Data & Cache", "Change Next Plus Server URL", "Close"),
                List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream().map(String::valueOf).toList());

        // Close exits nothing and keeps the stored address.
        assertEquals(List.of(), choose(2));
        assertEquals("https://portal.test.example/start", config().getString("url", null));
        pressBack(10);
        // Changing the server address clears the stored address and the flag, then exits with
        // status 0.
        assertEquals(List.of(0), choose(1));
        assertEquals("", config().getString("url", null));
        assertFalse(config().getBoolean("GartaBexURLSet", true));
    }

    @Test
    public void clearDataClearsTheAddressAndExits() {
        launch();
        pressBack(10);
        // Clearing data also empties the stored address and exits with status 0, even though the
        // flag was never set in this test.
        assertEquals(List.of(0), choose(0));
        assertEquals("", config().getString("url", null));
    }
}
