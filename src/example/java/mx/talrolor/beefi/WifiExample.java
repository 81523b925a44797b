/*
 * Runs the Cordova plugin that config.xml maps to the feature Wifi through a real PluginManager
 * under Robolectric, and prints every result. The parsed config supplies the plugin entries and
 * preferences, and a dynamic proxy acting as the CordovaWebView prints each plugin result. call()
 * executes init, add, detect and disconnect in turn. Between add and detect,
 * systemJoinsTheEnabledNetwork sets the shadow Wi-Fi and connectivity state to show the network
 * the plugin enabled as joined.
 */
package mx.talrolor.beefi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Wi-Fi plugin as Cordova's bridge runs it, under Robolectric:
 * mvn -q -Pexample test -Dtest=WifiExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiExample {
    /**
     * Initialized with the test instance, after Robolectric has set up the application; the plugin
     * and systemJoinsTheEnabledNetwork use the same system service.
     */
    private final WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    /**
     * A field rather than a local, because the proxy's getPluginManager answer reads it, and it is
     * assigned only after the proxy exists.
     */
    private PluginManager pluginManager;

    @Test
    public void run() throws Exception {
        // The bridge's part: Cordova reads the app's config.xml, and its plugin manager runs each
        // call on the plugin that the feature Wifi names. The results go to the web view.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Only the four named methods get an answer; every other method called on the web view
        // returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "sendPluginResult":
                    PluginResult result = (PluginResult) args[0];
                    // args[1] is the callback id, which call() sets to the action name, so each
                    // printed line names its call; StatusMessages is indexed by the result's
                    // status number.
                    System.out.println("[wifi] " + args[1] + " -> " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getStrMessage());
                    return null;
                case "getContext":
                    return activity;
                case "getPreferences":
                    return parser.getPreferences();
                case "getPluginManager":
                    return pluginManager;
                default:
                    return null;
            }
        });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        pluginManager.init();

        // The two arguments are the network name and its password, which the add call then relies
        // on.
        call("init", "Beefi", "secret123");
        call("add");
        systemJoinsTheEnabledNetwork();
        call("detect");
        call("disconnect");
    }

    private void call(String action, String... args) throws Exception {
        System.out.println("[wifi] exec Wifi." + action);
        // The action name doubles as the callback id, and the arguments travel as a JSON array
        // string, e.g. ["Net","pw"].
        pluginManager.exec("Wifi", action, action, new JSONArray(args).toString());
        // Runs whatever the plugin posted to the main looper, so each call's result prints before
        // the next call starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's part: after the network is enabled, the system joins it.
     */
    private void systemJoinsTheEnabledNetwork() {
        // Must follow add: first is the network id that the plugin passed to enableNetwork.
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The stored configuration keeps the SSID in quotes; they are stripped, so "\"Net\""
        // becomes Net.
        shadowOf(info).setSSID(shadowOf(wifiManager).getWifiConfiguration(enabled.first).SSID.replace("\"", ""));
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Advances the looper clock by one second, so delayed checks in the plugin can see the
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
