/*
 * Stand-in for GeckoView's WebExtension. No extension runs here: a run plays the extension's part
 * by connecting a Port to the message delegate that the app set, and by sending it messages.
 */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebExtension {
    public final String location;
    public final String id;

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /**
     * The native end of a connection that the extension opened. No extension runs here: a run's
     * subclass plays the extension's end, taking the app's messages and delivering the extension's.
     */
    public static class Port {
        protected Port() {
        }

        public void postMessage(JSONObject message) {
        }

        public void setDelegate(PortDelegate delegate) {
        }
    }

    public static class MessageSender {
        protected MessageSender() {
        }
    }

    /** The message delegates of one session, by extension and native app name. */
    public static class SessionController {
        private final Map<String, MessageDelegate> mMessageDelegates = new HashMap<>();

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            mMessageDelegates.put(extension.id + "/" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return mMessageDelegates.get(extension.id + "/" + nativeApp);
        }
    }
}
