package com.mivorio.dev794332.app950522;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * The app under Robolectric, which keeps static state between tests: each test starts with a new
 * LocalBroadcastManager, as a new process would, so no receiver of an earlier test hears it.
 */
public class TestMivorioApplication extends MivorioApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
