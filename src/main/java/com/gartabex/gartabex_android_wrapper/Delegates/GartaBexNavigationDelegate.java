/*
 * Decides, for each page load in a GeckoView session, whether Gecko opens the URI itself or hands
 * it to Android. onLoadRequest parses the URI and allows it when its scheme is in GECKO_SCHEMES.
 * For any other scheme it starts an ACTION_VIEW activity for the URI and denies the load, so Gecko
 * never navigates there itself.
 */
package com.gartabex.gartabex_android_wrapper.Delegates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/**
 * GeckoView navigation delegate. Gecko loads web URIs itself; any other scheme (tel:, mailto:,
 * another app's link) is handed to Android.
 */
public class GartaBexNavigationDelegate implements GeckoSession.NavigationDelegate {
    final String LOGTAG = "GartaBex";
    /**
     * Matched exactly against Uri.getScheme(), so a URI with no scheme, or a scheme written in
     * another case such as "HTTPS", is not in this list and goes to Android.
     */
    private static final List<String> GECKO_SCHEMES =
            Arrays.asList("http", "https", "about", "data", "blob", "file", "resource");

    private Activity activity;

    public GartaBexNavigationDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public GeckoResult<AllowOrDeny> onLoadRequest(@NonNull GeckoSession session,
                                                  @NonNull LoadRequest request) {
        final Uri uri = Uri.parse(request.uri);
        if (GECKO_SCHEMES.contains(uri.getScheme())) {
            return GeckoResult.fromValue(AllowOrDeny.ALLOW);
        }
        try {
            // The activity is started from the stored Activity rather than from the session, so
            // the chosen app opens on top of this activity's task.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no app handles the URI the load is still denied below, so the page stays where
            // it was and nothing else happens.
            Log.i(LOGTAG, String.valueOf(e.getStackTrace()));
        }
        return GeckoResult.fromValue(AllowOrDeny.DENY);
    }
}
