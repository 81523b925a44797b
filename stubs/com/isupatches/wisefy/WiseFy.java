/*
 * Stand-in for WiseFy's com.isupatches.wisefy.WiseFy (WiseFy is not served by the registry). It
 * hands on to the platform's WifiManager and ConnectivityManager. Callbacks run on the main
 * thread. Adding an SSID that is already configured fails with NETWORK_ALREADY_CONFIGURED;
 * connecting waits up to its timeout for the device to report that SSID.
 */
package com.isupatches.wisefy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.isupatches.wisefy.callbacks.AddNetworkCallbacks;
import com.isupatches.wisefy.callbacks.ConnectToNetworkCallbacks;
import com.isupatches.wisefy.callbacks.RemoveNetworkCallbacks;

import java.util.List;

/**
 * Posts each add, connect and remove call to a handler on the main looper and answers through the
 * callbacks given. SSIDs are compared after quote and unquote bring both sides to one quoted form,
 * so a configured SSID stored with quotes matches the same name passed without them. Connecting
 * enables the network it found, then checks every CONNECTION_POLL_INTERVAL until the device
 * reports that SSID or the timeout passes; a timeout of zero or less gets one check and then
 * fails.
 */
public class WiseFy {
    private static final int NETWORK_ALREADY_CONFIGURED = -1002;
    private static final long CONNECTION_POLL_INTERVAL = 1000;

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WiseFy(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static class Brains {
        private final Context context;

        public Brains(Context context) {
            this.context = context;
        }

        /**
         * The stand-in writes no log of its own, so this is accepted and not used.
         */
        public Brains logging(boolean logging) {
            return this;
        }

        public WiseFy getSmarts() {
            return new WiseFy(context);
        }
    }

    public void addWPA2Network(String ssid, String password, AddNetworkCallbacks callbacks) {
        handler.post(() -> {
            if (findNetwork(ssid) != null) {
                callbacks.wisefyFailure(NETWORK_ALREADY_CONFIGURED);
                return;
            }
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quote(ssid);
            configuration.preSharedKey = quote(password);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            int result = wifiManager.addNetwork(configuration);
            if (result == -1) {
                callbacks.failureAddingNetwork(result);
            } else {
                configuration.networkId = result;
                callbacks.networkAdded(result, configuration);
            }
        });
    }

    public void connectToNetwork(String ssid, int timeoutInMillis, ConnectToNetworkCallbacks callbacks) {
        handler.post(() -> {
            WifiConfiguration configuration = findNetwork(ssid);
            if (configuration == null) {
                callbacks.networkNotFoundToConnectTo();
                return;
            }
            wifiManager.enableNetwork(configuration.networkId, true);
            long deadline = SystemClock.uptimeMillis() + timeoutInMillis;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDeviceConnectedToSSID(ssid)) {
                        callbacks.connectedToNetwork();
                    } else if (SystemClock.uptimeMillis() >= deadline) {
                        callbacks.failureConnectingToNetwork();
                    } else {
                        handler.postDelayed(this, CONNECTION_POLL_INTERVAL);
                    }
                }
            });
        });
    }

    public void removeNetwork(String ssid, RemoveNetworkCallbacks callbacks) {
        handler.post(() -> {
            WifiConfiguration configuration = findNetwork(ssid);
            if (configuration == null) {
                callbacks.networkNotFoundToRemove();
            } else if (wifiManager.removeNetwork(configuration.networkId)) {
                callbacks.networkRemoved();
            } else {
                callbacks.failureRemovingNetwork();
            }
        });
    }

    public boolean isDeviceConnectedToSSID(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && quote(ssid).equals(quote(unquote(info.getSSID())));
    }

    @SuppressWarnings("deprecation")
    public boolean isDeviceConnectedToWifiNetwork() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private WifiConfiguration findNetwork(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (quote(ssid).equals(quote(unquote(configuration.SSID)))) {
                    return configuration;
                }
            }
        }
        return null;
    }

    private static String quote(String ssid) {
        return "\"" + ssid + "\"";
    }

    private static String unquote(String ssid) {
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
