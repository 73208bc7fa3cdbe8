/*
 * Stand-in for GeckoView's GeckoRuntime. It starts no engine; it keeps the app's activity delegate
 * and its controllers, so that a run can play Gecko's part through them.
 */
package org.mozilla.geckoview;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GeckoRuntime {
    public interface ActivityDelegate {
        GeckoResult<Intent> onStartActivityForResult(PendingIntent intent);
    }

    private final WebExtensionController mWebExtensionController = new WebExtensionController();
    private final StorageController mStorageController = new StorageController();
    private ActivityDelegate mActivityDelegate;

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime();
    }

    public void setActivityDelegate(ActivityDelegate delegate) {
        mActivityDelegate = delegate;
    }

    public ActivityDelegate getActivityDelegate() {
        return mActivityDelegate;
    }

    public WebExtensionController getWebExtensionController() {
        return mWebExtensionController;
    }

    public StorageController getStorageController() {
        return mStorageController;
    }
}
