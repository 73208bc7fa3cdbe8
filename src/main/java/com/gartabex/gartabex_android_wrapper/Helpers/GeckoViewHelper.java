package com.gartabex.gartabex_android_wrapper.Helpers;

import com.gartabex.gartabex_android_wrapper.MyApp;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

public class GeckoViewHelper {

    private static GeckoRuntime geckoRuntime;

    /**
     * Returns the shared GeckoRuntime, creating it from the given settings on first use.
     *
     * @param builder runtime settings used when the runtime is created
     * @return Created or cached GeckoRuntime
     */
    public static GeckoRuntime getOrCreate(GeckoRuntimeSettings.Builder builder) {
        // Only the first caller's settings are used. Later builders are ignored and the cached
        // runtime is returned.
        if (geckoRuntime == null) {
            // Initializing the GeckoRuntime
            geckoRuntime = GeckoRuntime.create(MyApp.getContext(), builder.build());
        }

        return geckoRuntime;
    }

}
