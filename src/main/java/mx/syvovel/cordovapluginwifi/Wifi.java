/*
 * Cordova bridge that lets JavaScript pick one WPA2 network with init, then add, connect to,
 * remove or check it through a WiseFy instance. execute dispatches on the action name, and every
 * action except init first passes isValidData, which needs the WiseFy instance and both stored
 * values. add goes on to connect once the network is added, or when WiseFy reports it already
 * configured, so the caller gets connect's result. SSID and Pass are shared by all later calls
 * until the next init replaces them.
 */
package mx.syvovel.cordovapluginwifi;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;

import com.isupatches.wisefy.WiseFy;
import com.isupatches.wisefy.callbacks.AddNetworkCallbacks;
import com.isupatches.wisefy.callbacks.ConnectToNetworkCallbacks;
import com.isupatches.wisefy.callbacks.RemoveNetworkCallbacks;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that adds, connects to, removes and detects a WPA2 Wi-Fi network through WiseFy.
 */
public class Wifi extends CordovaPlugin {
    /**
     * Built only by the first init whose two arguments are non-null; later inits keep this
     * instance and only replace SSID and Pass.
     */
    private WiseFy wisefy;

    private Activity activity;
    private CallbackContext context;

    /**
     * Network name used by every action after init, kept until another init overwrites it.
     */
    private String SSID;
    private String Pass;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.activity = this.cordova.getActivity();
        // Replaced on every call. add, connect and disconnect hand their callbacks the context of
        // their own call, so a pending operation answers its own caller.
        this.context = callbackContext;

        // Unknown actions return false. Known actions return true; when isValidData fails, it
        // sends the error.
        switch (action){
            case ACTION_INIT:
                // getString throws JSONException when an argument is missing, and execute lets it
                // propagate to Cordova.
                this.SSID = args.getString(0);
                this.Pass = args.getString(1);

                // A non-null instance is never rebuilt, so a repeated init only swaps the stored
                // credentials.
                if (wisefy == null && this.SSID != null && this.Pass != null) {
                    wisefy = new WiseFy.Brains(activity)
                            .logging(true)
                            .getSmarts();
                }

            break;
            case ACTION_ADD:
                if (this.isValidData()) {
                    this.add(callbackContext);
                }
            break;
            case ACTION_CONNECT:
                if (this.isValidData()) {
                    this.connect(callbackContext);
                }
            break;
            case ACTION_DISCONNECT:
                if (this.isValidData()) {
                    this.disconnect(callbackContext);
                }
            break;
            case ACTION_DETECT:
                if (this.isValidData()) {
                    // Unlike the other actions, detect answers at once through the stored context
                    // rather than from a WiseFy callback.
                    this.detect();
                }
            break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Every action other than init needs a prior init that set both values. Without one, the
     * caller gets an error.
     */
    private boolean isValidData(){
        boolean valid = wisefy !=  null && this.SSID != null && this.Pass != null;
        if (!valid) {
            this.context.error("Falta init con la red y la contraseña");
        }
        return valid;
    }

    /**
     * Adds the stored network as WPA2 and passes the same callback context to connect on either
     * success path, so one caller receives the final connection outcome.
     */
    private void add(final CallbackContext context){
        wisefy.addWPA2Network(this.SSID, this.Pass, new AddNetworkCallbacks() {
            @Override
            public void failureAddingNetwork(int result) {
                context.error("No se pudo agregar a la red");
            }

            @Override
            public void networkAdded(int networkId, WifiConfiguration wifiConfiguration) {
                // Adding a configuration does not join the network, so a connection attempt
                // follows right away.
                connect(context);
            }

            @Override
            public void wisefyFailure(int error) {
                // -1002: the network is already configured, so just connect to it
                if(error == -1002){
                    connect(context);
                }else{
                    context.error("Error de agregado de wisefy/add -> "+error);
                }
            }
        });
    }

    private void connect(final CallbackContext context){        
        // Each callback below ends the call with success or an error message, so JavaScript learns
        // whichever outcome WiseFy reports.
        wisefy.connectToNetwork(this.SSID, 20000, new ConnectToNetworkCallbacks() {
            @Override
            public void connectedToNetwork() {
                context.success("Conectado");
            }

            @Override
            public void failureConnectingToNetwork() {
                context.error("No se pudo conectar a la red");
            }

            @Override
            public void networkNotFoundToConnectTo() {
                context.error("No se pudo encontrar la red para conectarse");
            }

            @Override
            public void wisefyFailure(int error) {
                context.error("Error de conexión de wisefy/connect -> "+error);
            }
        });
    }

    private void disconnect(final CallbackContext context){
        // Disconnecting is done by removing the network by SSID, and success is reported as
        // Desconectado.
        wisefy.removeNetwork(SSID, new RemoveNetworkCallbacks() {
            @Override
            public void failureRemovingNetwork() {
                context.error("No se pudo eliminar la red");
            }

            @Override
            public void networkNotFoundToRemove() {
                context.error("No se pudo encontrar la red para desconectarse");
            }

            @Override
            public void networkRemoved() {
                context.success("Desconectado");
            }

            @Override
            public void wisefyFailure(int error) {
                context.error("Error de desconexión de wisefy/disconnect -> "+error);
            }
        });
    }

    private void detect(){
        String status = "false";

        // Both checks must hold: the device is on the stored SSID and on Wi-Fi at all. The answer
        // is the string true or false, not a boolean.
        if(wisefy.isDeviceConnectedToSSID(SSID) && wisefy.isDeviceConnectedToWifiNetwork()) {
            status = "true";
        }

        this.context.success(status);
    }

	/**
	 * Action names matched in execute; they must equal the strings the JavaScript side sends.
	 */
	private static final String ACTION_INIT = "init";
	private static final String ACTION_ADD = "add";
	private static final String ACTION_CONNECT = "connect";
	private static final String ACTION_DISCONNECT = "disconnect";
	private static final String ACTION_DETECT = "detect";
}
