package mx.syvovel.cordovapluginwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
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
    private final List<PluginResult> results = new ArrayList<>();
    private final WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    private Wifi plugin;
    private CordovaWebView webView;

    /**
     * The plugin inside Cordova's own classes: its interface over an activity, and a web view that
     * receives the results the CallbackContext sends.
     */
    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendPluginResult")) {
                results.add((PluginResult) args[0]);
            }
            return null;
        });
        plugin = new Wifi();
        plugin.privateInitialize("Wifi", new CordovaInterfaceImpl(activity), webView, new CordovaPreferences());
    }

    private boolean execute(String action, String... args) throws Exception {
        boolean handled = plugin.execute(action, new JSONArray(args), new CallbackContext("Wifi" + results.size(), webView));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * What the system does after the network was enabled: it joins it and reports the link.
     */
    private void systemJoinsTheEnabledNetwork() {
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(shadowOf(wifiManager).getWifiConfiguration(enabled.first).SSID.replace("\"", ""));
        shadowOf(info).setNetworkId(enabled.first);
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void configure(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        wifiManager.addNetwork(configuration);
    }

    private void assertResults(String... expected) {
        assertEquals(expected.length, results.size());
        for (int i = 0; i < expected.length; i++) {
            String[] statusAndMessage = expected[i].split(": ", 2);
            assertEquals(PluginResult.Status.valueOf(statusAndMessage[0]).ordinal(), results.get(i).getStatus());
            assertEquals(statusAndMessage[1], results.get(i).getStrMessage());
        }
    }

    @Test
    public void initThenAddConfiguresTheNetworkAndAnswersFromConnect() throws Exception {
        assertTrue(execute("init", "Beefi", "secret123"));
        assertResults();
        assertTrue(execute("add"));
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Beefi\"", added.SSID);
        assertEquals("\"secret123\"", added.preSharedKey);
        systemJoinsTheEnabledNetwork();
        assertResults("OK: Conectado");
    }

    @Test
    public void connectJoinsAConfiguredNetwork() throws Exception {
        configure("Beefi");
        execute("init", "Beefi", "secret123");
        execute("connect");
        systemJoinsTheEnabledNetwork();
        assertResults("OK: Conectado");
    }

    @Test
    public void connectToAnUnconfiguredNetworkIsNotFound() throws Exception {
        configure("Other");
        execute("init", "Beefi", "secret123");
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
        execute("detect");
        execute("connect");
        systemJoinsTheEnabledNetwork();
        execute("detect");
        execute("init", "Other", "secret123");
        execute("detect");
        assertResults("OK: false", "OK: Conectado", "OK: true", "OK: false");
    }

    @Test
    public void actionsBeforeInitSendNothingAndUnknownActionsAreNotHandled() throws Exception {
        assertTrue(execute("add"));
        assertTrue(execute("connect"));
        assertTrue(execute("disconnect"));
        assertTrue(execute("detect"));
        assertResults();
        execute("init", "Beefi", "secret123");
        assertFalse(execute("scan"));
        assertResults();
    }

    @Test
    public void addingAConfiguredNetworkGoesStraightToConnect() throws Exception {
        configure("Beefi");
        execute("init", "Beefi", "secret123");
        execute("add");
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        systemJoinsTheEnabledNetwork();
        assertResults("OK: Conectado");
    }
}
