package io.prinedex.proximiiolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, and no more: the service is built and its binder registered
 * for bindService before ProximiioAPI is constructed, the start intent that ProximiioAPI asked
 * for is delivered, and the sticky connectivity broadcast is sent as the system would.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ProximiioService> controller;
    ProximiioAPI api;

    /**
     * Robolectric keeps static fields from one test to the next, and ProximiioStorage caches its
     * preferences and values in them.
     */
    static void resetStorage() throws IllegalAccessException {
        for (Field field : ProximiioStorage.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    ProximiioAPI start(ProximiioOptions options, ProximiioListener listener) {
        controller = Robolectric.buildService(ProximiioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), controller.get().onBind(null));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        api = new ProximiioAPI("app", app, options);
        api.setListener(listener);
        Intent startIntent = shadowOf(app).getNextStartedService();
        controller.withIntent(startIntent).startCommand(0, 1);
        idle();
        return api;
    }

    ProximiioService service() {
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
