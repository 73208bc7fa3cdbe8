/* Stand-in for GeckoView's GeckoSessionSettings. It keeps the user agent that the app gives; the
 * stand-in engine runs no scripts and plays no media, so the other settings change nothing. */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;

    private String mUserAgentOverride;

    public String getUserAgentOverride() {
        return mUserAgentOverride;
    }

    public static class Builder {
        private final GeckoSessionSettings mSettings = new GeckoSessionSettings();

        public Builder allowJavascript(boolean flag) {
            return this;
        }

        public Builder userAgentMode(int mode) {
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean flag) {
            return this;
        }

        public Builder userAgentOverride(String agent) {
            mSettings.mUserAgentOverride = agent;
            return this;
        }

        public GeckoSessionSettings build() {
            return mSettings;
        }
    }
}
