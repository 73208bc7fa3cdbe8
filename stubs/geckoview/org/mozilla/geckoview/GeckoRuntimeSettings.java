/* Stand-in for GeckoView's GeckoRuntimeSettings: it keeps the settings that the app gives. */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    private boolean mJavaScriptEnabled;
    private boolean mRemoteDebuggingEnabled;
    private boolean mConsoleOutput;
    private boolean mDebugLogging;

    public boolean getJavaScriptEnabled() {
        return mJavaScriptEnabled;
    }

    public boolean getRemoteDebuggingEnabled() {
        return mRemoteDebuggingEnabled;
    }

    public boolean getConsoleOutputEnabled() {
        return mConsoleOutput;
    }

    public boolean getDebugLogging() {
        return mDebugLogging;
    }

    public static class Builder {
        private final GeckoRuntimeSettings mSettings = new GeckoRuntimeSettings();

        public Builder javaScriptEnabled(boolean flag) {
            mSettings.mJavaScriptEnabled = flag;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            mSettings.mRemoteDebuggingEnabled = enabled;
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            mSettings.mConsoleOutput = enabled;
            return this;
        }

        public Builder debugLogging(boolean enabled) {
            mSettings.mDebugLogging = enabled;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return mSettings;
        }
    }
}
