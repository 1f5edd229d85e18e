/*
 * Drives Android's service lifecycle and main looper for tests, since nothing else does under
 * Robolectric. step sleeps in real time, advances the main looper's clock by the same amount,
 * applies queued service stops and starts, and idles again. runUntil and idle repeat step in 20 ms
 * slices, so the app's background threads and main-thread messages make progress together.
 * Controllers are kept per service class, and start ids are tracked so that stopSelf(startId)
 * behaves as it does on a device.
 */
package com.velvovia.vpn.testing;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves to the test: started services are created and
 * run, stopped ones destroyed, and the main looper runs with its clock following real time, so the
 * app's threads, handlers and broadcasts meet as they would on a device.
 */
public final class Host {
    /**
     * One controller per service class name, so a repeated start reaches the live instance, as on
     * Android.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The latest start id for each class, which a stopSelf id must equal before the service is
     * destroyed.
     */
    private static final Map<String, Integer> startIds = new HashMap<>();
    /**
     * One counter for all classes, never reset, so the first id is 1 and ids never repeat.
     */
    private static int lastStartId;
    /**
     * The application that the current controllers belong to; when it changes, the controllers are
     * dropped.
     */
    private static Application app;

    private Host() {
    }

    /**
     * The condition is checked only after a step, so a condition that is already true still costs
     * one 20 ms step. The timeout is wall-clock time: 5000 ms is about 250 checks.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step(20);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /**
     * Always runs for the whole span with no early exit; 200 ms is about 10 steps.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step(20);
        }
    }

    public static void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(application());
        Intent intent;
        // Stops are applied before starts, so a stop followed by a restart in the same step ends
        // with a fresh instance.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent());
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
        // Iterates over a copy because matching entries are removed from services inside the loop.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(services).entrySet()) {
            ShadowService service = shadowOf(entry.getValue().get());
            // As on Android, stopSelf(startId) stops the service only when no later start came.
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == startIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents with no explicit component are ignored, because no class can be resolved from
        // them.
        if (component == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        try {
            if (controller == null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(cls, intent).create();
                services.put(component.getClassName(), controller);
            }
            startIds.put(component.getClassName(), ++lastStartId);
            // Each start records the new id before onStartCommand runs with flags 0.
            controller.withIntent(intent).startCommand(0, lastStartId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void destroy(ComponentName component) {
        // A null or unknown component does nothing.
        ServiceController<? extends Service> controller = component == null ? null : services.remove(component.getClassName());
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Application application() {
        // The check compares object identity, so a new test's application clears the old
        // controllers.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
        }
        return app;
    }

    private static void step(long ms) {
        try {
            // The real sleep lets the app's own threads run; an interrupt is restored rather than
            // swallowed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliverStartedServices();
        // The second idle runs messages posted by onStartCommand or onDestroy during this step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
