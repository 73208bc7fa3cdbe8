/* Stand-in for GeckoView's WebResponse: a response that Gecko hands to the app, such as a download. */
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebResponse {
    public final String uri;
    public final Map<String, String> headers;
    public final InputStream body;

    private WebResponse(Builder builder) {
        uri = builder.mUri;
        headers = builder.mHeaders;
        body = builder.mBody;
    }

    public static class Builder {
        private final String mUri;
        private final Map<String, String> mHeaders = new HashMap<>();
        private InputStream mBody;

        public Builder(String uri) {
            mUri = uri;
        }

        public Builder addHeader(String key, String value) {
            // A second addHeader with the same key replaces the earlier value in this stub,
            // whereas GeckoView's addHeader appends to it.
            mHeaders.put(key, value);
            return this;
        }

        public Builder body(InputStream body) {
            mBody = body;
            return this;
        }

        public WebResponse build() {
            return new WebResponse(this);
        }
    }
}
