/*
 * Keeps one created instance per Service class, shared by the constructor, service and pump. The
 * constructor registers AudioService's binder with the shadow application, so it must run before
 * anything binds that service. pump alternates between draining the main looper and delivering the
 * next started intent to its cached instance, so work posted by one step can start the next
 * service.
 */
package com.valtavel.ssalmy;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests and the start command what Android does for the app and Robolectric leaves
 * out: it creates the services the app starts or binds, hands each started intent to its
 * service, runs an IntentService's work on the calling thread, and runs the main looper until
 * nothing is left to do.
 */
final class AndroidHost {

    /**
     * One instance per class, so repeated intents reach the same object and its state carries over
     * between them.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    AndroidHost() {
        // The screens bind the player; its binder is handed over the way the system would.
        AudioService player = service(AudioService.class);
        ComponentName name = new ComponentName(app(), AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, player.onBind(new Intent(app(), AudioService.class)));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            ServiceController<T> controller = Robolectric.buildService(type);
            service = controller.create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs started services and the main looper until both are idle. */
    void pump() {
        ShadowApplication shadowApp = shadowOf(app());
        // At most 200 rounds, which bounds services that keep starting one another; pump then
        // returns even if intents remain.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Service service = service((Class<? extends Service>) type);
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so reflection calls it; the work runs
                    // synchronously here, not on an IntentService worker thread.
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (Exception e) {
                // Reflection and service failures are rethrown unchecked so the calling test fails
                // at this point.
                throw new RuntimeException(e);
            }
        }
    }
}
