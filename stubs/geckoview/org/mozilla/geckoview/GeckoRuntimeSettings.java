/* Stand-in for GeckoView's GeckoRuntimeSettings. The stand-in engine runs no scripts and writes no
 * logs, so the settings that the app gives have nothing to change here. */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static class Builder {
        public Builder javaScriptEnabled(boolean flag) {
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public Builder debugLogging(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
