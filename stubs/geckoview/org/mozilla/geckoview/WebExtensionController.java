/* Stand-in for GeckoView's WebExtensionController: a built-in extension is installed once per id,
 * and asking again gives the same extension. */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> mBuiltIn = new HashMap<>();

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension extension = mBuiltIn.get(id);
        if (extension == null) {
            extension = new WebExtension(uri, id);
            mBuiltIn.put(id, extension);
        }
        return GeckoResult.fromValue(extension);
    }
}
