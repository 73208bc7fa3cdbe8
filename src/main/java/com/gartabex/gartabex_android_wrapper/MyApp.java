package com.gartabex.gartabex_android_wrapper;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for code that has no activity at hand, such as
 * GeckoViewHelper when it creates the shared GeckoRuntime.
 */
public class MyApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
