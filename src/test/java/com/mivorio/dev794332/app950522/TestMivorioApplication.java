/*
 * Robolectric calls beforeTest ahead of each test and afterTest after it, and this application
 * uses both hooks. beforeTest drops the LocalBroadcastManager singleton and resets static fields
 * of the listed app classes by reflection. afterTest empties the receiver tables of whatever
 * manager the test left behind.
 */
package com.mivorio.dev794332.app950522;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

/**
 * The app under Robolectric, which keeps static state between tests: each test starts as a new
 * process would, with a new LocalBroadcastManager and the app's own static state cleared, so
 * nothing of an earlier test is heard or reused.
 */
public class TestMivorioApplication extends MivorioApplication implements TestLifecycleApplication {

    /**
     * The classes whose static fields are reset. Any new app class that keeps static state must be
     * added here, or its state carries into the next test.
     */
    private static final Class<?>[] STATEFUL = {
            AdConsent.class, InterstitialHelperBase.class, AudioService.class, AudioCacheService.class,
            Audio509777_PlaylistManager.class, Audio509779_PlaylistManager.class, Audio509780_PlaylistManager.class,
            Audio509782_PlaylistManager.class, Audio509784_PlaylistManager.class };

    @Override
    public void beforeTest(java.lang.reflect.Method method) {
        // Nulling the singleton makes the next getInstance build a fresh manager, so receivers
        // registered in an earlier test stay with the old one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        try {
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    // A static final field cannot be reassigned, so only its contents are reset,
                    // and only when it holds a Map. Final lists and other final objects keep their
                    // state.
                    if (Modifier.isFinal(field.getModifiers())) {
                        if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear();
                    } else if (field.getType() == WeakReference.class) {
                        // A WeakReference field gets an empty reference rather than null, so
                        // calling get() on it still works and returns null.
                        field.set(null, new WeakReference<>(null));
                    } else if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** A manager's worker still running after the test finds no receiver to reach. */
    @Override
    public void afterTest(java.lang.reflect.Method method) {
        // mInstance is null when nothing in the test asked for a manager, and then there is
        // nothing to clear.
        LocalBroadcastManager manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (manager == null) return;
        Map<?, ?> receivers = ReflectionHelpers.getField(manager, "mReceivers");
        // Locking on mReceivers, the lock the manager itself uses when registering and sending,
        // keeps a broadcast being dispatched from seeing half-cleared tables.
        synchronized (receivers) {
            receivers.clear();
            ((Map<?, ?>) ReflectionHelpers.getField(manager, "mActions")).clear();
            ((List<?>) ReflectionHelpers.getField(manager, "mPendingBroadcasts")).clear();
        }
    }
}
