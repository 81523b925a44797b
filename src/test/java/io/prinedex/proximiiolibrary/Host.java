package io.prinedex.proximiiolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part under Robolectric, and no more: the service is built and its binder registered
 * for bindService before ProximiioAPI is constructed, the start intent that ProximiioAPI asked
 * for is delivered, and the sticky connectivity broadcast is sent as the system would.
 */
class Host {
    static {
        // The stand-in cloud server sets prinedex.api before the SDK's network classes read it.
        Cloud.server.getURL();
    }

    final Application app = context();
    boolean online = true;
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
        begin(options, listener);
        idle();
        return api;
    }

    /**
     * Starts the service and constructs ProximiioAPI; the binding arrives when the main looper
     * runs next.
     */
    ProximiioAPI begin(ProximiioOptions options, ProximiioListener listener) {
        controller = Robolectric.buildService(ProximiioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), controller.get().onBind(null));
        network(online);
        api = new ProximiioAPI("app", app, options);
        api.setListener(listener);
        Intent startIntent = shadowOf(app).getNextStartedService();
        controller.withIntent(startIntent).startCommand(0, 1);
        return api;
    }

    /**
     * Another client of the running service: ProximiioAPI asks for the start again and binds.
     */
    ProximiioAPI attach(ProximiioListener listener) {
        api = new ProximiioAPI("other", app, null);
        api.setListener(listener);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        return api;
    }

    /**
     * An app's receiver for some of the SDK's actions, as if its manifest declared it. The SDK
     * looks for such receivers when its service is created.
     */
    static void declareReceiver(BroadcastReceiver receiver, String... actions) {
        Application app = context();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        ComponentName component = new ComponentName(app, receiver.getClass());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(component, filter);
        app.registerReceiver(receiver, filter);
    }

    /**
     * The network comes or goes, and the system tells with its sticky broadcast.
     */
    static void network(boolean online) {
        Application app = context();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * A device with Bluetooth LE, its adapter on or off, and the location permission granted.
     */
    static void bluetooth(boolean on) {
        Application app = context();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    ProximiioService service() {
        return controller.get();
    }

    /**
     * Stops the service the way the system would after its clients went away.
     */
    void stop() {
        api.destroy();
        controller.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for replies from the network, running the main looper meanwhile.
     */
    static void await(BooleanSupplier condition) {
        await(condition, Duration.ZERO);
    }

    /**
     * Also moves the clock on, for work that the SDK delays, such as its fetch of a changed object
     * after a random delay of up to 30 s.
     */
    static void awaitAdvancing(BooleanSupplier condition) {
        await(condition, Duration.ofMillis(100));
    }

    /**
     * Lets background work that the test does not wait on finish.
     */
    static void settle() {
        for (int i = 0; i < 50; i++) {
            idle();
            sleep();
        }
    }

    private static void await(BooleanSupplier condition, Duration step) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("Timed out waiting");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
