/*
 * Stand-in for GeckoView's GeckoSession. It renders and fetches nothing. It keeps what the app hands
 * it (settings, delegates, the loaded URIs with their history) and reports each history change to
 * the progress delegate as a SessionState, as Gecko does. A run plays Gecko's part by calling the
 * delegates that the app set.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    private final GeckoSessionSettings mSettings;
    private final WebExtension.SessionController mWebExtensionController = new WebExtension.SessionController();
    private PromptDelegate mPromptDelegate;
    private ContentDelegate mContentDelegate;
    private PermissionDelegate mPermissionDelegate;
    private NavigationDelegate mNavigationDelegate;
    private ProgressDelegate mProgressDelegate;
    private List<String> mHistory = new ArrayList<>();
    private int mIndex = -1;
    private boolean mActive;

    public GeckoSession(GeckoSessionSettings settings) {
        mSettings = settings;
    }

    public GeckoSessionSettings getSettings() {
        return mSettings;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return mWebExtensionController;
    }

    /**
     * The stand-in engine has nothing to start for a session, nor to suspend when it is inactive; it
     * only keeps the active flag.
     */
    public void open(GeckoRuntime runtime) {
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Drops any forward entries past the current one, appends and reports the new state at once;
     * GeckoView loads in its engine and reports state later.
     */
    public void loadUri(String uri) {
        mHistory = new ArrayList<>(mHistory.subList(0, mIndex + 1));
        mHistory.add(uri);
        mIndex++;
        reportState();
    }

    public void goBack() {
        if (mIndex > 0) {
            mIndex--;
            reportState();
        }
    }

    public void restoreState(SessionState state) {
        mHistory = new ArrayList<>(state.mUris);
        mIndex = state.mIndex;
        reportState();
    }

    private void reportState() {
        if (mProgressDelegate != null) {
            mProgressDelegate.onSessionStateChange(this, new SessionState(mHistory, mIndex));
        }
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        mPromptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return mPromptDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        mContentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return mContentDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        mPermissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return mPermissionDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        mNavigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return mNavigationDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        mProgressDelegate = delegate;
    }

    /** The session's history: its URIs and which one is showing. */
    public static class SessionState extends AbstractList<HistoryDelegate.HistoryItem>
            implements HistoryDelegate.HistoryList, Parcelable {
        private final ArrayList<String> mUris;
        private final int mIndex;

        private SessionState(List<String> uris, int index) {
            mUris = new ArrayList<>(uris);
            mIndex = index;
        }

        @Override
        public HistoryDelegate.HistoryItem get(int index) {
            final String uri = mUris.get(index);
            return () -> uri;
        }

        @Override
        public int size() {
            return mUris.size();
        }

        @Override
        public int getCurrentIndex() {
            return mIndex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(mUris);
            dest.writeInt(mIndex);
        }

        public static final Creator<SessionState> CREATOR = new Creator<SessionState>() {
            @Override
            public SessionState createFromParcel(Parcel source) {
                return new SessionState(source.createStringArrayList(), source.readInt());
            }

            @Override
            public SessionState[] newArray(int size) {
                return new SessionState[size];
            }
        };
    }

    public interface HistoryDelegate {
        interface HistoryItem {
            String getUri();
        }

        interface HistoryList extends List<HistoryItem> {
            int getCurrentIndex();
        }
    }

    public interface ProgressDelegate {
        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }
    }

    public interface ContentDelegate {
        default void onFocusRequest(GeckoSession session) {
        }

        default void onExternalResponse(GeckoSession session, WebResponse response) {
        }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            protected LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;
        int PERMISSION_PERSISTENT_STORAGE = 2;
        int PERMISSION_XR = 3;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;

        interface Callback {
            void grant();

            void reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        class MediaSource {
            public final String id;

            protected MediaSource(String id) {
                this.id = id;
            }
        }

        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);

        void onContentPermissionRequest(GeckoSession session, String uri, int type, Callback callback);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                      MediaSource[] audio, MediaCallback callback);
    }

    public interface PromptDelegate {
        class PromptResponse {
            private PromptResponse() {
            }
        }

        /** A page's file input. A run's subclass sees what the app answers. */
        class FilePrompt {
            public interface Type {
                int SINGLE = 1;
                int MULTIPLE = 2;
            }

            public final int type;
            public final String[] mimeTypes;

            protected FilePrompt(int type, String[] mimeTypes) {
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            /**
             * Ignores both arguments and returns an empty response, whereas GeckoView passes the
             * chosen URIs back to the page's file input.
             */
            public PromptResponse confirm(Context context, Uri[] uris) {
                return new PromptResponse();
            }

            public PromptResponse dismiss() {
                return new PromptResponse();
            }
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }
    }
}
