/*
 * Hosts one GeckoView browser session that opens a configured start page and connects it to
 * Android. It builds a custom user agent from the app version and device type, and installs a
 * built-in messaging WebExtension whose port carries OCR requests in and OCR results back out.
 * Prompt, content, permission and navigation callbacks from Gecko go to delegate objects. Android
 * answers arrive in onActivityResult and onRequestPermissionsResult, which route them by request
 * code to the file picker prompt, to pending GeckoResult futures, to the permission delegate or to
 * queued downloads. The session is active only between onStart and onStop, and its last reported
 * state is saved in the instance Bundle so a recreated activity can restore the page.
 */
package com.gartabex.gartabex_android_wrapper;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gartabex.gartabex_android_wrapper.Delegates.GartaBexContentDelegate;
import com.gartabex.gartabex_android_wrapper.Delegates.GartaBexNavigationDelegate;
import com.gartabex.gartabex_android_wrapper.Helpers.DeveloperMenuHelper;
import com.gartabex.gartabex_android_wrapper.Helpers.GeckoViewHelper;
import com.gartabex.gartabex_android_wrapper.Helpers.OCRHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebResponse;

public class MainActivity extends AppCompatActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the last session state and onCreate reads
     * it back.
     */
    private static final String BUNDLE_KEY = "gecko";

    final String LOG_TAG = "GartaBex";

    private GeckoSession geckoSession;
    private GeckoRuntime geckoRuntime;
    private GeckoView geckoView;
    /**
     * Latest state reported by the progress delegate; it stays null until Gecko reports one, and a
     * saved null makes onCreate load the start page instead of restoring.
     */
    private GeckoSession.SessionState mState;

    /**
     * Set when the user rejects a notification prompt and cleared when one is granted; while it is
     * set, new notification requests are rejected without a prompt. It lives on the activity
     * instance, so a recreated activity starts with it false.
     */
    private boolean mShowNotificationsRejected;
    /**
     * Page URIs the user has granted persistent storage, matched by exact string; a later request
     * from the same URI string is granted without asking again.
     */
    private ArrayList<String> mAcceptedPersistentStorage = new ArrayList<>();

    private DeveloperMenuHelper developerMenuHelper = new DeveloperMenuHelper(this);

    /// port corresponding to the browser.runtime
    private WebExtension.Port mPort;

    /**
     * Kept as fields because onRequestPermissionsResult, onActivityResult and the permission
     * delegate later reach the same instances that were registered on the session.
     */
    private GartaBexPermissionDelegate permission;
    private GartaBexGeckoViewPrompt prompt;
    private GartaBexContentDelegate content;

    /**
     * Fixed request codes for this activity's own Android requests; they stay below 100, so they
     * do not collide with codes handed out from mNextActivityResultCode.
     */
    private final int REQUEST_FILE_PICKER = 10;
    private final int REQUEST_PERMISSIONS = 20;
    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 30;
    SharedPreferences sp;

    /**
     * Next request code for an intent sender that Gecko asks to start; each launch takes the
     * current value and increments it, so the first two launches get 100 and 101.
     */
    private int mNextActivityResultCode = 100;
    /**
     * Futures waiting for activities started on Gecko's behalf, keyed by request code;
     * onActivityResult removes the entry and completes the future.
     */
    private HashMap<Integer, GeckoResult<Intent>> mPendingActivityResult = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The Config preferences supply the start URL under "url" and receive the version name
        // written here on each create.
        sp = getSharedPreferences("Config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("versionName", "2.8");
        editor.apply();

        geckoView = findViewById(R.id.geckoview);
        Button homeButton = findViewById(R.id.HomeButton);

        // Start page for the first load and for the home button; the default applies when no "url"
        // has been stored.
        String site_url = sp.getString("url", "https://portal.example");
        String appVersion;
        try {
            // The package's own versionName goes into the user agent; if the lookup fails, the
            // literal "undefined" is used.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "undefined";
        }
        // The user agent is the fixed Firefox string, then the version name, then the device type,
        // then a suffix added below with no separator. For example, version "3.1" on a tablet
        // gives "... Firefox/121.0 | 3.1 | TabletGartaBexAndroidApp".
        String user_agent = "Mozilla/5.0 (Android 14; Mobile; rv:121.0) Gecko/121.0 Firefox/121.0" + " | "  + appVersion +  " | ";

        // The device type both ends the variable part of the user agent and decides whether the
        // home button stays visible.
        String deviceType = getDeviceType();
        Log.i(LOG_TAG, "Device type: " + deviceType);

        user_agent += deviceType;

        // Only the first device type from getDeviceType keeps the home button; for "Tablet" and
        // "Mobile" it is removed from the layout.
        if (!(deviceType.equals("Realwear"))){
            homeButton.setVisibility(View.GONE);
        }
        // The home button loads the start page again.
        homeButton.setOnClickListener(v -> geckoSession.loadUri(site_url));

        // JavaScript is on, the mobile user agent mode is combined with the custom override
        // string, and media is suspended while the session is inactive, which ties in with the
        // setActive calls in onStart and onStop.
        GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder()
                .allowJavascript(true)
                .userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE)
                .suspendMediaWhenInactive(true)
                .userAgentOverride(user_agent + "GartaBexAndroidApp");

        geckoSession = new GeckoSession(builder.build());

        if (geckoRuntime == null) {
            final GeckoRuntimeSettings.Builder runtimeSettingsBuilder = new GeckoRuntimeSettings.Builder();
            runtimeSettingsBuilder.javaScriptEnabled(true);
            runtimeSettingsBuilder.remoteDebuggingEnabled(true);
            runtimeSettingsBuilder.consoleOutput(true);
            runtimeSettingsBuilder.debugLogging(true);

            // The builder configured above, with JavaScript, remote debugging and console and
            // debug logging enabled, is handed to GeckoViewHelper.getOrCreate, which returns the
            // runtime the session opens on.
            geckoRuntime = GeckoViewHelper.getOrCreate(runtimeSettingsBuilder);

            // When Gecko needs an activity launched, the request gets a fresh request code and a
            // pending future, and onActivityResult later completes or fails that future; if the
            // intent sender cannot be started, the future fails at once with the send exception.
            geckoRuntime.setActivityDelegate(activity -> {
                final GeckoResult<Intent> result = new GeckoResult<>();
                try {
                    final int requestCode = mNextActivityResultCode++;
                    mPendingActivityResult.put(requestCode, result);
                    startIntentSenderForResult(activity.getIntentSender(),
                            requestCode, null, 0, 0, 0);
                } catch (final IntentSender.SendIntentException e) {
                    result.completeExceptionally(e);
                }
                return result;
            });
            //
            // Message delegate for the built-in messaging extension.
            //
            // This extension enables communication between the Android application and Gecko
            // WebExtension.
            //
            WebExtension.MessageDelegate webExtensionMessageDelegate = new WebExtension.MessageDelegate() {

                // Called when the extension opens a port; the new port replaces any earlier one
                // and gets portDelegate, so onOCRFinish replies on the most recent connection.
                @Override
                public void onConnect(@NonNull WebExtension.Port port) {
                    mPort = port;
                    mPort.setDelegate(portDelegate);
                }

                // One-off messages are only logged: a JSON object whose "type" is "WPAManifest"
                // has its manifest logged, a JSONException from reading it is logged as an error,
                // and returning null sends no reply.
                @Nullable
                @Override
                public GeckoResult<Object> onMessage(@NonNull final String nativeApp,
                                                     @NonNull final Object message,
                                                     @NonNull final WebExtension.MessageSender sender) {
                    Log.d("GartaBex Messages", "Message Delegate function call");

                    if (message instanceof JSONObject) {
                        JSONObject jsonMessage = (JSONObject) message;
                        try {
                            if (jsonMessage.has("type") && "WPAManifest".equals(jsonMessage.getString("type"))) {
                                Log.d("GartaBex Messages", "Found WPA manifest: " + jsonMessage.getJSONObject("manifest"));
                            }
                        } catch (JSONException e) {
                            Log.e("GartaBex Messages", "Invalid manifest", e);
                        }
                    }

                    return null;
                }
            };
            // Install the built-in messaging extension and attach the message delegate
            geckoRuntime.getWebExtensionController()
                    .ensureBuiltIn("resource://android/assets/messaging/",
                            "gartabex@gartabex.io")
                    .accept(extension -> {
                        // The message delegate is attached to this session only after the install
                        // succeeds, under the native app name "browser" that the extension targets
                        // when it connects or sends messages.
                        Log.i("GartaBex Messages", "Extension installed: " + extension);
                        geckoSession.getWebExtensionController().setMessageDelegate(extension,
                                webExtensionMessageDelegate, "browser");
                    }, e -> Log.e("GartaBex Messages", "Error registering WebExtension", e));
        }
        // The prompt carries the file picker code, so onActivityResult can recognize its result
        // and hand it back through onFileCallbackResult.
        prompt = new GartaBexGeckoViewPrompt(this);
        prompt.filePickerRequestCode = REQUEST_FILE_PICKER;
        geckoSession.setPromptDelegate(prompt);

        // Downloads that need write access ask for it with REQUEST_WRITE_EXTERNAL_STORAGE; a grant
        // for that code leads to continueDownloads.
        content = new GartaBexContentDelegate(this);
        content.androidReadWritePermissionRequestCode = REQUEST_WRITE_EXTERNAL_STORAGE;
        geckoSession.setContentDelegate(content);

        // Page and Android permission requests go through the inner delegate below, which asks the
        // system for runtime permissions with REQUEST_PERMISSIONS.
        permission = new GartaBexPermissionDelegate();
        permission.androidPermissionRequestCode = REQUEST_PERMISSIONS;
        geckoSession.setPermissionDelegate(permission);

        geckoSession.setNavigationDelegate(new GartaBexNavigationDelegate(this));

        // Each state Gecko reports is kept, so onSaveInstanceState can store the most recent one.
        geckoSession.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState sessionState) {
                mState = sessionState;
            }
        });

        // The session is opened on the runtime before the view takes it and before any load or
        // restore, so those calls run on an open session.
        geckoSession.open(geckoRuntime);

        geckoView.setSession(geckoSession);
        geckoView.setSaveEnabled(true);
        geckoSession.setActive(true);
        // Restore the state if it is there
        if (savedInstanceState == null || savedInstanceState.getParcelable(BUNDLE_KEY) == null) {
            // With no saved Bundle, or with a Bundle whose state is null because Gecko never
            // reported one, the start page loads fresh.
            geckoSession.loadUri(site_url);
        } else {
            // mState is set from the Bundle too, so a save before Gecko reports a new state writes
            // the restored state again instead of null.
            mState = savedInstanceState.getParcelable(BUNDLE_KEY);
            geckoSession.restoreState(mState);
        }

        // Sets the recent-apps entry's label, icon and colour once the session is set up.
        changeTaskIcon();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session that onStop deactivated is active again once the activity shows.
        geckoSession.setActive(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Deactivating lets Gecko suspend media while the activity is not visible; onStart
        // reverses it.
        geckoSession.setActive(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores whatever state the progress delegate reported last; a null here is read in
        // onCreate as nothing to restore.
        outState.putParcelable(BUNDLE_KEY, mState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch below assigns results exactly once; null is passed on when nothing usable
        // came back or the result code was not RESULT_OK.
        final Uri[] results;

        if (requestCode == REQUEST_FILE_PICKER) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+, we can get the real file path from the URI
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (GartaBexGeckoViewPrompt.mCameraPhotoPath != null) {
                            // When both are set, the camera path set by the prompt takes
                            // precedence over the camera URI.
                            results = new Uri[]{Uri.parse(GartaBexGeckoViewPrompt.mCameraPhotoPath)};
                        } else if (GartaBexGeckoViewPrompt.mCameraPhotoUri != null) {
                            results = new Uri[]{GartaBexGeckoViewPrompt.mCameraPhotoUri};
                        } else {
                            results = null;
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            // FileUtils resolves the content URI to a file path, which is passed
                            // on as a file: URI; for example, a resolved path /sdcard/a.jpg
                            // becomes file:/sdcard/a.jpg.
                            String path = FileUtils.getPath(this, data.getData());
                            File fileSelected = new File(path);
                            dataString = "file:" + fileSelected.getAbsolutePath();
                            results = new Uri[] { Uri.parse(dataString) };
                        } else if (GartaBexGeckoViewPrompt.mCameraPhotoUri != null) {
                            results = new Uri[] { GartaBexGeckoViewPrompt.mCameraPhotoUri };
                        } else {
                            results = null;
                        }
                    }
                } else {
                    results = null;
                    Log.e(LOG_TAG, "Error with resultCode " + resultCode);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (GartaBexGeckoViewPrompt.mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(GartaBexGeckoViewPrompt.mCameraPhotoPath)};
                    } else {
                        results = null;
                    }
                } else {
                    String dataString = data.getDataString();

                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                    } else {
                        results = null;
                    }
                }
            } else {
                results = null;
                Log.e(LOG_TAG, "Error with resultCode " + resultCode);
            }
            // The prompt is called for every file picker result, including a null one, so its
            // pending request always gets an answer.
            prompt.onFileCallbackResult(results);
        }
        else if (mPendingActivityResult.containsKey(requestCode)) {
            // The entry is removed before the future is completed, so each future completes at
            // most once; any result code other than RESULT_OK fails it.
            final GeckoResult<Intent> result = mPendingActivityResult.remove(requestCode);
            if (resultCode == Activity.RESULT_OK && result != null) {
                result.complete(data);
            } else if (result != null) {
                result.completeExceptionally(new RuntimeException("Unknown error"));
            }
        }
        else{
            // Request codes this activity does not own go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // Answers to permission requests made for Gecko go back to the permission delegate's
        // stored callback.
        if(requestCode == REQUEST_PERMISSIONS) {
            permission.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Queued downloads resume only when the first requested permission is granted; a
            // denial falls through to the superclass and leaves the queue as it is.
            continueDownloads();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers Gecko's permission requests. Android-level requests ask the system and complete the
     * stored callback later, and page-level requests are shown through the prompt delegate, with
     * remembered answers for notifications and persistent storage.
     */
    private class GartaBexPermissionDelegate implements GeckoSession.PermissionDelegate {
        /**
         * Callback of the Android permission request in flight; a second request made before the
         * answer arrives replaces it.
         */
        private Callback mCallback;
        public int androidPermissionRequestCode = REQUEST_PERMISSIONS;
        public void onRequestPermissionsResult(final String[] permissions,
                                                final int[] grantResults) {
            // The callback is cleared before it is completed, so a late or repeated result for the
            // same code does nothing.
            final Callback callback = mCallback;
            if (callback == null) {
                return;
            }
            mCallback = null;

            // Every requested permission must be granted, and one denial rejects the whole
            // request; an empty grantResults array reaches grant.
            for (final int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    callback.reject();
                    return;
                }
            }
            callback.grant();
        }

        @Override
        public void onAndroidPermissionsRequest(@NonNull final GeckoSession session,
                                                 final @Nullable String[] permissions,
                                                 @NonNull final Callback callback) {
            // On API 23 and later the system dialog is shown, and the answer comes back through
            // onRequestPermissionsResult under androidPermissionRequestCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCallback = callback;
                requestPermissions(permissions, androidPermissionRequestCode);

            } else {
                // requestPermissions was introduced in API 23.
                // For lower API versions, permissions are all granted at installation time.
                callback.grant();
            }
        }

        /**
         * Picks a localized title for each page permission type or answers at once: autoplay is
         * granted, unknown types are rejected, and remembered notification or storage answers skip
         * the prompt.
         */
        public void onContentPermissionRequest(@NonNull final GeckoSession session,
                                               @NonNull final String uri,
                                               final int type,
                                               @NonNull Callback callback) {
            int title;
            if (type == PermissionDelegate.PERMISSION_GEOLOCATION) {
                title = R.string.request_geolocation;
            } else if (PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION == type) {
                if (mShowNotificationsRejected) {
                    Log.w(LOG_TAG, "Desktop notifications already denied by user.");
                    callback.reject();
                    return;
                } else {
                    // The wrapper records the user's answer in mShowNotificationsRejected before
                    // passing it on.
                    callback = new GartaBexNotificationCallback(callback);
                    title = R.string.request_notification;
                }
            } else if (PermissionDelegate.PERMISSION_PERSISTENT_STORAGE == type) {
                if (mAcceptedPersistentStorage.contains(uri)) {
                    Log.w(LOG_TAG, "Persistent Storage for " + uri + " already granted by user.");
                    callback.grant();
                    return;
                } else {
                    // The wrapper adds this URI to the granted list only when the user grants.
                    callback = new GartaBexPersistentStorageCallback(callback, uri);
                    title = R.string.request_storage;
                }
            } else if (PermissionDelegate.PERMISSION_XR == type) {
                title = R.string.request_xr;
            } else if (PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE == type || PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE == type) {
                Log.d(LOG_TAG, "Granting autoplay request");
                callback.grant();
                return;
            } else if (PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS == type) {
                title = R.string.request_media_key_system_access;
            } else {
                Log.w(LOG_TAG, "Unknown permission: " + type);
                callback.reject();
                return;
            }
            // The title resource is formatted with the authority part of the page URI, its host
            // with any port, so the prompt names the site asking.
            String title_string = getString(title, Uri.parse(uri).getAuthority());
            prompt.onPermissionPrompt(session, title_string, callback);
        }

        @Override
        public void onMediaPermissionRequest(
                @NonNull final GeckoSession session, @NonNull final String uri,
                @Nullable final MediaSource[] video, @Nullable final MediaSource[] audio,
                @NonNull final MediaCallback callback) {

            // Because && binds tighter than ||, a request is rejected without a prompt only when
            // it asks for a kind of media whose Android permission is missing; a video-only
            // request needs only the camera permission.
            if (audio != null && ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.RECORD_AUDIO)  != PackageManager.PERMISSION_GRANTED ||
                    video != null && ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                callback.reject();
                return;
            }

            // With the needed Android permissions in place, the prompt delegate receives the
            // sources and the callback to complete.
            prompt.onMediaPrompt(session, video, audio, callback);
        }

        class GartaBexPersistentStorageCallback implements Callback {
            private final Callback mCallback;
            private final String mUri;

            GartaBexPersistentStorageCallback(final Callback callback, final String uri) {
                mCallback = callback;
                mUri = uri;
            }

            @Override
            public void reject() {
                mCallback.reject();
            }

            @Override
            public void grant() {
                // Recorded before forwarding, so any later request from this URI is granted
                // without a prompt.
                mAcceptedPersistentStorage.add(mUri);
                mCallback.grant();
            }
        }

        class GartaBexNotificationCallback implements Callback {
            private final Callback mCallback;

            GartaBexNotificationCallback(final Callback callback) {
                mCallback = callback;
            }

            @Override
            public void reject() {
                // Stays set until a later grant clears it; while set, onContentPermissionRequest
                // rejects notification requests without prompting.
                mShowNotificationsRejected = true;
                mCallback.reject();
            }

            @Override
            public void grant() {
                mShowNotificationsRejected = false;
                mCallback.grant();
            }
        }
    }

    /**
     * A fresh queue is swapped in before retrying, so anything added to the queue while the loop
     * runs goes into the new list rather than the one being iterated.
     */
    private void continueDownloads() {
        LinkedList<WebResponse> buffer = content.mPendingDownloads;
        content.mPendingDownloads = new LinkedList<>();
        for (WebResponse pendingDownload : buffer) {
            content.downloadFile(pendingDownload);
        }
    }

    /**
     * Handles messages arriving on the extension port; each message is read as a JSON object with
     * a "type", and "ocr" messages also carry "runtimeId" and "image" strings.
     */
    private WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
        @Override
        public void onPortMessage(@NonNull Object message, @NonNull WebExtension.Port port) {
            Log.d("PortDelegate", "Received message from WebExtension: " + message);
            try {
                String type;

                JSONObject json_msg = (JSONObject) message;
                type = json_msg.getString("type");

                switch (type) {
                    case "ocr":
                        // The port that sent the OCR request becomes the reply port that
                        // onOCRFinish posts to.
                        mPort = port;
                        String runtimeId = json_msg.getString("runtimeId");
                        String imageData = json_msg.getString("image");

                        // Each request gets its own OCRHelper holding the runtimeId; onOCRFinish
                        // sends results under that same identifier as "uuid".
                        OCRHelper ocrHelper = new OCRHelper(MainActivity.this, runtimeId);
                        ocrHelper.startProcessImage(imageData);
                        break;
                    default:
                        // Messages of any other type are only logged and get no reply.
                        Log.e(LOG_TAG, "Client doesn't send message type");

                }
            } catch (IOException | JSONException e) {
                // A JSON error or an I/O failure from starting OCR is logged and then rethrown as
                // an unchecked exception.
                Log.e(LOG_TAG, e.toString());
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onDisconnect(@NonNull WebExtension.Port port) {
            // Only the current port is cleared, so an older port disconnecting does not drop a
            // newer connection.
            if (port == mPort) {
                mPort = null;
            }
        }
    };

    /**
     * The reply carries "type" "ocr", the runtimeId as "uuid" and the results under "json", for
     * example a runtimeId r1 gives {"type":"ocr","uuid":"r1","json":{...}}.
     */
    public void onOCRFinish(final String runtimeId, final JSONObject results) throws JSONException {
        // Send the OCR results for runtimeId back to the WebExtension
           JSONObject jsonMessage = new JSONObject();
           jsonMessage.put("type", "ocr");
           jsonMessage.put("uuid", runtimeId);
           jsonMessage.put("json", results);

           // The port is gone when the page disconnected while OCR ran; the results are dropped.
           if (mPort != null) {
               mPort.postMessage(jsonMessage); // Send json results to WebExtension
           }
    }

    /**
     * Decodes the logo and passes it, with the app name and the theme's resolved primary colour,
     * to the task description shown in the recent-apps list.
     */
    private void changeTaskIcon() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.nextpluslogo);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;
        setTaskDescription(new ActivityManager.TaskDescription(getResources().getString(R.string.app_name), icon, color));
        icon.recycle();
    }

    /**
     * Two build identifiers map to the first device type; otherwise the screen layout size
     * decides, with large and extra-large counting as "Tablet" and smaller or undefined sizes as
     * "Mobile".
     */
    private String getDeviceType() {
        if (Build.PRODUCT.contains("HMT-1") || Build.MODEL.contentEquals("T1100G")) {
            return "Realwear";
        } else {
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "Tablet" : "Mobile";
        }
    }

    @Override
    public void onBackPressed() {
        // The developer menu helper sees each back press first, then the session goes back; the
        // superclass is not called, so back moves through page history instead of closing the
        // activity.
        DeveloperMenuHelper.onBackPressed();
        geckoSession.goBack();
    }
}
