/* Stand-in for GeckoView's GeckoSessionSettings: it keeps the settings that the app gives. */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;

    private boolean mAllowJavascript = true;
    private int mUserAgentMode;
    private boolean mSuspendMediaWhenInactive;
    private String mUserAgentOverride;

    public boolean getAllowJavascript() {
        return mAllowJavascript;
    }

    public int getUserAgentMode() {
        return mUserAgentMode;
    }

    public boolean getSuspendMediaWhenInactive() {
        return mSuspendMediaWhenInactive;
    }

    public String getUserAgentOverride() {
        return mUserAgentOverride;
    }

    public static class Builder {
        private final GeckoSessionSettings mSettings = new GeckoSessionSettings();

        public Builder allowJavascript(boolean flag) {
            mSettings.mAllowJavascript = flag;
            return this;
        }

        public Builder userAgentMode(int mode) {
            mSettings.mUserAgentMode = mode;
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean flag) {
            mSettings.mSuspendMediaWhenInactive = flag;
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
