/*
 * Tests the message channel between the built-in web extension and the app, playing Gecko's side
 * and the extension's side here. The setup installs the built-in extension, takes the session's
 * message delegate for the native app "browser" and connects it to a fake port. Connecting is
 * expected to register the app's PortDelegate through setDelegate, so replies posted back are
 * collected in posted. OCR requests are rendered text sent as a PNG data URL, and their replies
 * arrive only after the main looper runs.
 */
package com.gartabex.gartabex_android_wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.gartabex.gartabex_android_wrapper.Helpers.GeckoViewHelper;

/** The built-in extension's messages, with Gecko's and the extension's part played here. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    private WebExtension.MessageDelegate delegate;
    private WebExtension.PortDelegate portDelegate;
    /**
     * Every message the app posts to the port, in order; an empty list means nothing was sent
     * back.
     */
    private final List<JSONObject> posted = new ArrayList<>();

    /** The extension's end of the native port "browser". */
    private final WebExtension.Port port = new WebExtension.Port() {
        @Override
        public void postMessage(JSONObject message) {
            posted.add(message);
        }

        @Override
        public void setDelegate(WebExtension.PortDelegate delegate) {
            portDelegate = delegate;
        }
    };

    @Before
    public void connect() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GeckoSession session = TestSupport.session(activity);
        // valueOf waits for the GeckoResult, so the extension is installed before its message
        // delegate is looked up by the native app name "browser".
        final WebExtension extension = TestSupport.valueOf(GeckoViewHelper.getOrCreate(new GeckoRuntimeSettings.Builder())
                .getWebExtensionController().ensureBuiltIn("resource://android/assets/messaging/", "gartabex@gartabex.io"));
        delegate = session.getWebExtensionController().getMessageDelegate(extension, "browser");
        // Connecting is expected to call setDelegate on the port, which fills portDelegate;
        // without that the requests below have nowhere to go.
        delegate.onConnect(port);
    }

    private void requestOcr(String... lines) throws Exception {
        // Black text, 48 points, on white, 900 pixels wide, with 90 pixels per line. For example,
        // two lines give a 300-pixel-high image with baselines at y = 100 and y = 190, and no
        // lines give a blank 120-pixel strip.
        final BufferedImage image = new BufferedImage(900, 120 + 90 * lines.length, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 40, 100 + 90 * i);
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // runtimeId is the id the reply is expected to echo back as uuid.
        portDelegate.onPortMessage(new JSONObject().put("type", "ocr").put("runtimeId", "request-1")
                .put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())), port);
    }

    @Test
    public void ocrLinesGoBackOverThePort() throws Exception {
        requestOcr("Invoice 4711", "Total 250 EUR");
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one reply. The uuid appears both at the top level and inside detail.value, and
        // words is a JSON array stored as a string, holding one recognised line per entry in
        // drawing order.
        assertEquals(1, posted.size());
        final JSONObject message = posted.get(0);
        assertEquals("ocr", message.getString("type"));
        assertEquals("request-1", message.getString("uuid"));
        final JSONObject value = message.getJSONObject("json").getJSONObject("detail").getJSONObject("value");
        assertEquals("request-1", value.getString("uuid"));
        final JSONArray words = new JSONArray(value.getString("words"));
        assertEquals(2, words.length());
        assertEquals("Invoice 4711", words.getString(0));
        assertEquals("Total 250 EUR", words.getString(1));
    }

    @Test
    public void imageWithoutTextShowsNoResults() throws Exception {
        // A blank image with no text yields no reply on the port; a toast is shown instead.
        requestOcr();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.isEmpty());
        assertEquals("No text found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsForAPortThatDisconnectedAreDropped() throws Exception {
        requestOcr("Invoice 4711");
        // Disconnecting before the looper runs means the finished recognition has no port to
        // answer, so nothing is posted.
        portDelegate.onDisconnect(port);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.isEmpty());
    }

    @Test
    public void webAppManifestIsLogged() throws Exception {
        final JSONObject message = new JSONObject().put("type", "WPAManifest")
                .put("manifest", new JSONObject().put("name", "Portal"));
        // Manifest messages get no reply (null) and are logged under the "GartaBex Messages" tag
        // as compact JSON.
        assertNull(delegate.onMessage("browser", message, null));
        assertTrue(ShadowLog.getLogsForTag("GartaBex Messages").stream()
                .anyMatch(log -> log.msg.equals("Found WPA manifest: {\"name\":\"Portal\"}")));
    }
}
