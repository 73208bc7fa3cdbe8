/*
 * Shared test helpers: a local portal process, a wait that drives the main looper, and readers of
 * the GeckoView session. Portal reserves a free port, starts a separate Java process on it and
 * blocks until the port accepts connections, so url is usable as soon as the constructor returns.
 * await is what lets asynchronous work posted to the main looper finish inside a Robolectric test.
 * loadedUri and valueOf read results synchronously and depend on the geckoview classes on the
 * classpath: saved state under "gecko" and results whose listeners run at once.
 */
package com.gartabex.gartabex_android_wrapper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.android.controller.ActivityController;

/** What the tests and the start command share: the portal stand-in, waiting, and Gecko's view. */
final class TestSupport {
    private TestSupport() {
    }

    /** The portal stand-in, run as its own process on a free port of 127.0.0.1. */
    static final class Portal implements AutoCloseable {
        final String url;
        private final Process process;

        Portal() throws Exception {
            final int port;
            // Binding port 0 makes the OS pick a free port; the socket is closed at once so the
            // child process can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs the current JVM's java binary on the file named by portal.source, passing the
            // port and the portal.keystore path; both system properties must be set, and the
            // child's output and errors go to the keystore path plus ".log".
            process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    System.getProperty("portal.source"), String.valueOf(port), System.getProperty("portal.keystore"))
                    .redirectErrorStream(true).redirectOutput(new File(System.getProperty("portal.keystore") + ".log")).start();
            url = "https://127.0.0.1:" + port;
            final long end = System.currentTimeMillis() + 60_000;
            // Polls every 100 ms with a 200 ms connect timeout until the port accepts a
            // connection, which shows the process is listening.
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                    return;
                } catch (IOException e) {
                    // Gives up as soon as the process has exited, or after 60 seconds, destroying
                    // it before throwing.
                    if (!process.isAlive() || System.currentTimeMillis() > end) {
                        close();
                        throw new IOException("the portal stand-in did not start", e);
                    }
                    Thread.sleep(100);
                }
            }
        }

        @Override
        public void close() {
            // Requests termination without waiting for the process to exit.
            process.destroy();
        }
    }

    /** Runs the main looper until the condition holds, for up to 60 seconds. */
    static void await(BooleanSupplier condition) {
        // On timeout fail() throws, so the loop ends with an AssertionError; an interrupted sleep
        // is turned into an AssertionError as well.
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs every task already posted to the main looper, which is where callbacks back to
            // the activity arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static GeckoSession session(Activity activity) {
        // Returns null if no session has been set on the view.
        return ((GeckoView) activity.findViewById(R.id.geckoview)).getSession();
    }

    /** The URI that the activity's session shows, from the state that the activity saves. */
    static String loadedUri(ActivityController<? extends Activity> controller) {
        final Bundle bundle = new Bundle();
        // Runs the activity's onSaveInstanceState, which is expected to put the session state
        // under "gecko"; a missing entry makes the next line throw NullPointerException.
        controller.saveInstanceState(bundle);
        final GeckoSession.SessionState state = bundle.getParcelable("gecko");
        // Picks the history entry at the current index, which is the page showing, not the newest
        // one.
        return state.get(state.getCurrentIndex()).getUri();
    }

    static <T> T valueOf(GeckoResult<T> result) {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // With this GeckoResult, listeners on an already completed result run inside accept, so
        // the references are filled before the checks below; a result still pending leaves both
        // empty and null is returned.
        result.accept(value::set, error::set);
        if (error.get() != null) {
            throw new AssertionError("the result failed", error.get());
        }
        return value.get();
    }
}
