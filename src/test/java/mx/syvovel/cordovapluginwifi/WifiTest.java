/*
 * Robolectric tests that drive the Wifi plugin through a real Cordova PluginManager, built from
 * the app's config.xml, and check the PluginResults it sends. A dynamic proxy stands in for the
 * web view: it records each result in order and hands the plugin the activity, preferences and
 * manager. Each test seeds the shadowed WifiManager with saved networks and runs actions through
 * execute, which drains the main looper. Where the plugin waits for a link,
 * systemJoinsTheEnabledNetwork fakes the system joining the network. assertResults then compares
 * every result sent, by position, with a "STATUS: message" string.
 */
package mx.syvovel.cordovapluginwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Results in the order the web view received them; assertResults matches them by index, so a
     * test's expected list must follow that order.
     */
    private final List<PluginResult> results = new ArrayList<>();
    /**
     * The shadowed system WifiManager that the tests seed with networks and inspect after each
     * action.
     */
    private final WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    private PluginManager pluginManager;

    /**
     * The plugin as the JS bridge reaches it: Cordova reads the app's config.xml, and its plugin
     * manager runs each call on the plugin that the feature names. The web view receives the
     * results that the CallbackContext sends.
     */
    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // The proxy answers only these four methods, and every other call returns null; Java
        // throws NullPointerException if a method with a primitive return type gets that null from
        // the handler.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "sendPluginResult":
                    results.add((PluginResult) args[0]);
                    return null;
                case "getContext":
                    return activity;
                case "getPreferences":
                    return parser.getPreferences();
                case "getPluginManager":
                    // The field is read when the plugin asks for it, so the lambda sees the
                    // manager assigned after the proxy is built.
                    return pluginManager;
                default:
                    return null;
            }
        });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        pluginManager.init();
    }

    private void execute(String action, String... args) throws Exception {
        // The callback id is "Wifi" plus the count of results so far, so a call that sends nothing
        // shares its id with the next one: init, then add, both use Wifi0. The arguments go as a
        // JSON array string, e.g. ["Beefi","secret123"].
        pluginManager.exec("Wifi", action, "Wifi" + results.size(), new JSONArray(args).toString());
        // Runs whatever the plugin posted to the main thread, so results sent from there are
        // recorded before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the system does after the network was enabled: it joins it and reports the link.
     */
    private void systemJoinsTheEnabledNetwork() {
        // Needs the plugin to have enabled a network first; otherwise there is no last enabled
        // pair, and reading enabled.first throws.
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Saved SSIDs carry surrounding quotes, which are stripped here: a stored "Beefi" becomes
        // Beefi in the connection info.
        shadowOf(info).setSSID(shadowOf(wifiManager).getWifiConfiguration(enabled.first).SSID.replace("\"", ""));
        shadowOf(info).setNetworkId(enabled.first);
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Advances the main looper clock one second, so any delayed work that checks the link runs
        // against the now-connected state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void configure(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        // Quotes the name as the plugin stores it, which the add test checks ("\"Beefi\"").
        configuration.SSID = "\"" + ssid + "\"";
        wifiManager.addNetwork(configuration);
    }

    private void assertResults(String... expected) {
        assertEquals(expected.length, results.size());
        for (int i = 0; i < expected.length; i++) {
            // Splits at the first ": " only, so "OK: Conectado" gives status OK and message
            // Conectado, and a message may itself contain ": ".
            String[] statusAndMessage = expected[i].split(": ", 2);
            // getStatus returns the status as an int, so the expected name is turned into its
            // ordinal.
            assertEquals(PluginResult.Status.valueOf(statusAndMessage[0]).ordinal(), results.get(i).getStatus());
            assertEquals(statusAndMessage[1], results.get(i).getStrMessage());
        }
    }

    @Test
    public void initThenAddConfiguresTheNetworkAndAnswersFromConnect() throws Exception {
        execute("init", "Beefi", "secret123");
        // init answers nothing; it only stores the network and password for later actions.
        assertResults();
        execute("add");
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Beefi\"", added.SSID);
        assertEquals("\"secret123\"", added.preSharedKey);
        systemJoinsTheEnabledNetwork();
        // add sends no result of its own; the single "Conectado" comes from the connect step once
        // the system has joined.
        assertResults("OK: Conectado");
    }

    @Test
    public void connectToAnUnconfiguredNetworkIsNotFound() throws Exception {
        configure("Other");
        execute("init", "Beefi", "secret123");
        // Only "Other" is saved, so connect fails with the not-found error.
        execute("connect");
        assertResults("ERROR: No se pudo encontrar la red para conectarse");
    }

    @Test
    public void disconnectRemovesTheSavedNetwork() throws Exception {
        configure("Beefi");
        execute("init", "Beefi", "secret123");
        execute("disconnect");
        assertResults("OK: Desconectado");
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void detectIsTrueOnlyWhileConnectedToThatNetwork() throws Exception {
        configure("Beefi");
        execute("init", "Beefi", "secret123");
        execute("connect");
        execute("detect");
        systemJoinsTheEnabledNetwork();
        execute("detect");
        execute("init", "Other", "secret123");
        execute("detect");
        // The first detect answers false before connect's "Conectado" arrives, because connect
        // answers only after the join. Re-running init with another SSID makes detect false even
        // though the link is unchanged.
        assertResults("OK: false", "OK: Conectado", "OK: true", "OK: false");
    }

    @Test
    public void actionsBeforeInitAreErrorsAndUnknownActionsAreInvalid() throws Exception {
        execute("add");
        execute("connect");
        execute("disconnect");
        execute("detect");
        execute("init", "Beefi", "secret123");
        execute("scan");
        String noInit = "ERROR: Falta init con la red y la contraseña";
        // Each of the four actions fails before init, while the unknown "scan" after init gets
        // INVALID_ACTION instead.
        assertResults(noInit, noInit, noInit, noInit, "INVALID_ACTION: Invalid action");
    }

    @Test
    public void addingAConfiguredNetworkGoesStraightToConnect() throws Exception {
        configure("Beefi");
        execute("init", "Beefi", "secret123");
        execute("add");
        // The count stays at one, so add reuses the saved "Beefi" rather than adding a duplicate.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        systemJoinsTheEnabledNetwork();
        assertResults("OK: Conectado");
    }
}
