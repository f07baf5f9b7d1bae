package com.zenlatix.hor;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: every intent the app starts with startService
 * or startForegroundService is handed to the service it names (one running instance per class, as
 * Android keeps it), an IntentService's worker runs the intent to its end, AsyncTasks run at once,
 * and the main looper is idled so that local broadcasts arrive.
 */
final class AndroidHost {
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    AndroidHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running instance of a service class, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Hands one intent to its service, runs it through, and idles the main looper. */
    void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, ++startId);
            finishWork(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets an IntentService's worker finish what it was given, then idles the main looper. */
    void finishWork(Service service) {
        Looper worker = workerLooper(service);
        if (worker != null) {
            shadowOf(worker).idle();
        }
        idle();
    }

    /** An IntentService's worker looper, or null for another service. */
    static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers every started service intent, and those they start in turn; returns how many. */
    int deliverStarted() {
        int count = 0;
        idle();
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            start(next);
            count++;
        }
        return count;
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
