/*
 * Stores the Application itself in a static field when the process starts, so that static callers
 * can reach resources and services; getContext returns null before onCreate runs.
 */
package com.mivorio.dev794332.app950522;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the static helpers that are called without one
 * (NetworkChecker, AudioCacheMap's cache directory, AdConsent).
 */
public class MivorioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
