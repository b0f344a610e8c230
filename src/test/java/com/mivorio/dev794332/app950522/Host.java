/*
 * Keeps one ServiceController per service class in static maps and resets them whenever
 * Robolectric hands out a new Application, so each test starts with no instances. service and
 * bindable create instances on demand. runStartedServices drains the intents Robolectric recorded,
 * runs onStartCommand on each with a rising start id, then destroys unbound services that stopped
 * themselves. waitFor alternates that draining with idling the main looper, which is how tests let
 * asynchronous work move forward.
 */
package com.mivorio.dev794332.app950522;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric, which records started and bound services but
 * runs none: one instance of each service class gets the intents the app starts it with, and the
 * app's bindService calls for the given intents connect to it.
 */
final class Host {

    private static Application application;
    /**
     * One controller per service class; destroying a service removes its entry, so the next use
     * creates a fresh instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id of the last intent handed to each class, compared against the id given to
     * stopSelf(id).
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Classes made bindable; stopIfStopped never destroys these, as a bound Android service stays
     * alive after stopSelf.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    /** Robolectric lists a bind among the started services too; these intents are only bound. */
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Shared by all classes and never reset, so start ids only grow during a run and never repeat
     * across classes.
     */
    private static int startId;

    private Host() {}

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Compared by identity, since Robolectric builds a new Application for each test.
        if (app != application) {
            // A new test: the instances of the last one are gone with its application.
            application = app;
            services.clear();
            lastStartIds.clear();
            bound.clear();
            bindIntents.clear();
        }
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            // create() runs onCreate once; start commands come later, through runStartedServices.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    static <T extends Service> T service(Class<T> type) {
        return controller(type).get();
    }

    /** Destroys the service's instance; the next intent or bind creates a new one. */
    static void destroy(Class<? extends Service> type) {
        controller(type).destroy();
        services.remove(type);
    }

    /** Makes the app's bindService with this intent connect to the service's one instance. */
    static void bindable(Intent intent) {
        bound.add(serviceClass(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
        Service service = service(serviceClass(intent));
        // The binder comes from onBind on the single instance, so every bindService with this
        // intent connects to that binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Intents must be explicit: the class is loaded by the name in the intent's component.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands each intent the app started a service with to that service, and destroys an unbound
     * service that stopped itself: by stopSelf(), or by stopSelf(id) with its latest start id.
     */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // This bind was already connected by bindable; running it as a start would also call
            // onStartCommand for it.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            Class<? extends Service> type = serviceClass(intent);
            ServiceController<? extends Service> controller = controller(type);
            ShadowService shadow = shadowOf(controller.get());
            // Clears the shadow's stop record before each start, so a stop seen afterwards belongs
            // to this start or a later one.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            lastStartIds.put(type, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
            stopIfStopped(type);
        }
        // A second sweep catches services that stopped themselves since their last start command,
        // for example during looper work between rounds.
        for (Class<?> type : new ArrayList<>(services.keySet())) stopIfStopped(type);
    }

    private static void stopIfStopped(Class<?> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null || bound.contains(type)) return;
        ShadowService shadow = shadowOf(controller.get());
        if (!shadow.isStoppedBySelf()) return;
        int id = shadow.getStopSelfId();
        // -1 means stopSelf() with no id, and an id equal to the last start means no newer start
        // is pending, so the service goes. An older id, say 3 after a start with 5, leaves it
        // running and clears the flag.
        if (id == -1 || id == lastStartIds.get(type)) {
            controller.destroy();
            services.remove(type);
        } else {
            ReflectionHelpers.setField(shadow, "selfStopped", false);
        }
    }

    /** Runs started services and the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Services and the looper run once before the first check, so even a condition that is
        // already true lets pending work run; tests pass () -> true for exactly that.
        long end = System.currentTimeMillis() + 10000;
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Sleeps 5 ms per round so that work on background threads can progress before the
                // condition is checked again.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
