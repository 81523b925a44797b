/*
 * Runs Bluetooth LE scanning on Android and turns each advertisement into a ProximiioBLEDevice
 * stored per MAC address, matching it to a ProximiioInput from the service's filters and reporting
 * FOUND, UPDATED and LOST events to the service and the API. Scanning begins once the location
 * permission callback succeeds with Bluetooth usable, or when Bluetooth turns on after that. It
 * stops when Bluetooth turns off or destroy is called. A repeating scanRunnable on the shared
 * Handler hands the recent samples in scanDevices to service.evaluateDevices, prunes or clears
 * them, and restarts or reschedules the scan. Foreground, stillness, forced mode and a run of
 * empty cycles choose between normal and power-save timings, and a change of mode is applied by
 * restarting the scan.
 */
package io.prinedex.proximiiolibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Most fields are set only by the constructor when running on API 18 or later with the BLE feature
 * present, so most package-visible methods repeat that check before touching them.
 */
class ProximiioBLEScan {
    private static final String TAG = "ProximiioBLEScan";

    private Context context;
    private ProximiioNetwork proximiioNetwork;
    private Handler handler;
    @Nullable
    private BluetoothAdapter bluetoothAdapter;
    private ProximiioDatabase proximiioDatabase;
    private ProximiioLocationPermissions locationPermissions;

    private boolean supportsBLE;

    /**
     * Holds every device seen while scanning, keyed by MAC, including devices without an input and
     * Eddystones not yet pairable. Entries leave through destroyDevice, a type upgrade or destroy.
     */
    private HashMap<String, ProximiioBLEDevice> devices;
    /**
     * Devices to evaluate, each with the System.nanoTime of its latest sample. Only registered
     * devices of an enabled type that have a real distance are added, in event. On API 21+ entries
     * older than buffer ms are pruned; below that the map is cleared at the end of each window.
     */
    private HashMap<ProximiioBLEDevice, Long> scanDevices;

    /**
     * On API 24+ startBluetoothScan schedules maxScanCycleRunnable after this many ms, which stops
     * and restarts a scan that has run that long.
     */
    private static final long MAX_SCAN_CYCLE = 30 * 60 * 1000; // 30 min
    /**
     * startBluetoothScan defers any start that comes sooner than this many ms after the last
     * successful start, rescheduling it for the remainder.
     */
    private static final long MIN_SCAN_CYCLE = 6 * 1000; // 6 seconds
    /**
     * Delay in ms before retrying after a failed start or a scan failure callback.
     */
    private static final int RETRY_SCAN = 5 * 1000; // 5 seconds

    private static final int BLE_SCAN = 4000; // 4 seconds
    private static final int BLE_PAUSE = 2000; // 2 seconds
    /**
     * 4000 + 2000 + 12000 = 18000 ms, passed as the device timeout to foundDevice and update in
     * normal mode.
     */
    private static final int BLE_TIMEOUT = BLE_SCAN + BLE_PAUSE + 12000; // 18 seconds
    /**
     * A sample whose updateDelta exceeds this many ms yields UPDATED; a sooner one yields
     * RE_UPDATED, which sends no broadcast.
     */
    private static final int BLE_VALID = 4000;
    /**
     * 4000 + 2000 = 6000 ms, the oldest sample age removeOldSamples keeps in normal mode.
     */
    private static final int BLE_BUFFER = BLE_SCAN + BLE_PAUSE;
    private static final int BLE_EVALUATION_INTERVAL = 4000;
    /**
     * Set when a power-save change should take effect at the next scanRunnable run. That run stops
     * and restarts the API 21+ scan with the new scan mode, then clears the flag.
     */
    private boolean queuedPowerSave;
    /**
     * This field and the five below hold the timings in force. setPowerSaveTimings copies them
     * from the normal or power-save constants whenever powerSave changes.
     */
    private int scanDuration;
    private int scanInterval;
    private int deviceValid;
    private int deviceTimeout;
    private int buffer;
    private int evaluationInterval;

    private static final int BLE_POWER_SAVE_SCAN = 4000; // 4 seconds
    private static final int BLE_POWER_SAVE_PAUSE = 12000; // 12 seconds
    /**
     * 4000 + 12000 + 16000 = 32000 ms device timeout in power save.
     */
    private static final int BLE_POWER_SAVE_TIMEOUT = BLE_POWER_SAVE_SCAN + BLE_POWER_SAVE_PAUSE + 16000; // 32 seconds
    private static final int BLE_POWER_SAVE_VALID = 4000;
    private static final int BLE_POWER_SAVE_BUFFER = 8000;
    private static final int BLE_POWER_SAVE_EVALUATION_INTERVAL = 8000;

    /**
     * Number of consecutive empty evaluation cycles, counted outside power save, before emptyScan
     * is set and the current device is cleared.
     */
    private static final int POWER_SAVE_CYCLES_TRIGGER = 10;

    private boolean emptyScan;
    private int blePowerSaveCounter;

    private boolean scanning;
    private boolean powerSave;
    private boolean forced;
    private boolean deviceStill;
    private boolean foreground;

    /**
     * Becomes true when the location permission callback succeeds. The Bluetooth-on receiver
     * starts scanning only once it is set.
     */
    private boolean permissions;
    /**
     * True while a Bluetooth request made through apiUI is outstanding, so requestedProximiio does
     * not ask again until bluetoothRequestResult clears it.
     */
    private boolean askedForBluetooth;

    private BluetoothAdapter.LeScanCallback scanCallback;
    private ScanCallback scanCallbackV21;
    @Nullable
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * System.nanoTime of the last successful scan start, used to enforce MIN_SCAN_CYCLE.
     */
    private long scanTimestamp;

    /**
     * The runnables are kept as fields so Handler.removeCallbacks can cancel the exact instances
     * that were posted.
     */
    private Runnable bluetoothScanRunnable;
    private Runnable scanRunnable;
    private Runnable halfScanRunnable;
    private Runnable maxScanCycleRunnable;

    private ProximiioService service;
    private ProximiioServiceAPI api;

    private ProximiioLocationPermissions.LocationCallback locationCallback;

    /**
     * Gives the input to the first device, in the map's iteration order, that has no input yet and
     * matches the input's device filter. The break means at most one device is attached per call.
     */
    void inputAdded(ProximiioInput input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            for (ProximiioBLEDevice device : this.devices.values()) {
                if (device.getInput() != null) {
                    continue;
                }

                if (input.getDeviceFilter().equals(device)) {
                    device.setInput(input);
                    break;
                }
            }
        }
    }

    /**
     * Removal detaches the input from whichever device holds it, even if that device still matches
     * the filter.
     */
    void inputRemoved(ProximiioInput input) {
        inputChanged(input, true);
    }


    boolean inputChanged(ProximiioInput input) {
        return inputChanged(input, false);
    }

    /**
     * Looks up the device holding this exact input by reference. Unless this is a removal, a
     * filter that still matches leaves the device as it is and returns false. Otherwise the device
     * gets a LOST event with INPUT_REMOVED, loses its input, and true is returned. When no device
     * holds the input and this is not a removal, inputAdded tries to attach it to a free matching
     * device, and false is still returned.
     */
    private boolean inputChanged(ProximiioInput input, boolean remove) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            for (ProximiioBLEDevice device : this.devices.values()) {
                if (device.getInput() != input) {
                    continue;
                }

                if (!remove && input.getDeviceFilter().equals(device)) {
                    return false;
                }

                // The event must come before setInput(null). event treats the device as registered
                // only while it has an input, and only registered devices are removed from
                // scanDevices and passed to service.lostDevice.
                event(device, eventType.LOST, ProximiioBLEDevice.LostReason.INPUT_REMOVED);

                device.setInput(null);
                return true;
            }

            if (!remove) {
                inputAdded(input);
            }
        }

        return false;
    }

    /**
     * Tears down in order. The permission callback and Bluetooth receiver go first, so neither can
     * set scanning again. Then the running scan is stopped, each device gets a SCAN_STOP LOST
     * event, which skips the geofence exit check, and finally every pending Handler post is
     * dropped.
     */
    void destroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            locationPermissions.removeCallback(locationCallback);
            context.unregisterReceiver(bluetoothReceiver);

            if (scanning) {
                stopAdapters();
            }

            for (ProximiioBLEDevice device : this.devices.values()) {
                event(device, eventType.LOST, ProximiioBLEDevice.LostReason.SCAN_STOP);
                device.destroy();
            }
            this.devices.clear();

            this.scanning = false;
            // removeCallbacksAndMessages(null) drops every pending runnable on this Handler,
            // including scanRunnable and maxScanCycleRunnable, which stopAdapters leaves in place.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * On API 23+, asks the UI to request Bluetooth when it is neither on nor turning on.
     * askedForBluetooth takes apiUI's return value, so a false result lets the next call ask
     * again.
     */
    void requestedProximiio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!getBluetoothOK() && !this.askedForBluetooth) {
                askedForBluetooth = api.apiUI(ProximiioAPI.API_UI.REQUEST_BLUETOOTH);
            }
        }
    }

    void bluetoothRequestResult() {
        this.askedForBluetooth = false;
    }

    /**
     * Each of the three setters stores its flag and re-derives power save, which may restart the
     * scan at once or queue the change for the next cycle.
     */
    void setForced(boolean force) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.forced = force;
            updatePowerSave();
        }
    }

    void setForeground(boolean foreground) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.foreground = foreground;
            updatePowerSave();
        }
    }

    void setDeviceStill(boolean still) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            this.deviceStill = still;
            updatePowerSave();
        }
    }

    ProximiioBLEScan(final ProximiioService service, Context context, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions locationPermissions, ProximiioDatabase proximiioDatabase, ProximiioServiceAPI api, boolean foreground) {
        // Setup happens only on API 18+ when the package manager reports the BLE feature.
        // Otherwise supportsBLE stays false and the other fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.supportsBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (supportsBLE) {
                this.context = context;
                this.proximiioNetwork = proximiioNetwork;
                this.handler = new Handler();
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                this.devices = new HashMap<>();
                this.scanDevices = new HashMap<>();
                this.service = service;
                this.locationPermissions = locationPermissions;
                this.proximiioDatabase = proximiioDatabase;
                this.api = api;
                this.foreground = foreground;
                // The counter starts full, so ten empty cycles are needed before emptyScan turns
                // power save on.
                this.blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;

                // powerSave is still false here, so the normal timings are loaded.
                setPowerSaveTimings();

                // The pre-API-21 callback posts onto the Handler, so scanResult runs on the
                // Handler's thread.
                this.scanCallback = (BluetoothDevice device, int rssi, final byte[] scanRecord) -> handler.post(() -> {
                    scanResult(device, rssi, scanRecord);
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.scanCallbackV21 = new ScanCallback() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            final ScanRecord record = result.getScanRecord();

                            // Results without a scan record are dropped, because scanResult needs
                            // the raw advertisement bytes.
                            if (record != null) {
                                scanResult(result.getDevice(), result.getRssi(), record.getBytes());
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // Stops the scan, logs, and retries the whole start after RETRY_SCAN
                            // ms.
                            stopBluetoothScan();
                            delayBluetoothScan();
                        }
                    };
                }

                this.bluetoothScanRunnable = this::startBluetoothScan;

                // One evaluation cycle. On API 21+ it is posted every evaluationInterval ms while
                // one scan keeps running. Below API 21 it ends a scan window of scanDuration ms
                // and schedules the next start after scanInterval ms.
                this.scanRunnable = new Runnable() {
                    @Override
                    @SuppressLint("NewApi")
                    public void run() {

                        // Example: in normal mode on API 21+, with cycles every 4000 ms, ten empty
                        // cycles in a row (about 40 s) take the counter from 10 to 0, set
                        // emptyScan and clear the current device. A single non-empty cycle resets
                        // the counter to 10 and clears emptyScan.
                        if (scanDevices.isEmpty()) {
                            // In power save the counter is left alone, and emptyScan keeps its
                            // value until a cycle sees a sample.
                            if (!powerSave) {
                                blePowerSaveCounter--;

                                if (blePowerSaveCounter <= 0) {
                                    emptyScan = true;
                                    service.clearCurrentDevice();
                                }
                            }
                        } else {
                            emptyScan = false;
                            blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
                        }

                        // Passing fromScan as true makes any mode change only set queuedPowerSave,
                        // so the restart happens further down in this run rather than inside
                        // setPowerSave.
                        updatePowerSave(true);

                        // Below API 21 every window ends with the scan stopped. On 21+ the scan is
                        // stopped only when a mode change is queued, so it can restart with the
                        // other scan mode.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter != null) {
                            bluetoothAdapter.stopLeScan(scanCallback);
                        } else if (queuedPowerSave) {
                            stopBluetoothScan();
                        }

                        // Pruning before evaluation means only samples younger than buffer ms
                        // reach evaluateDevices.
                        removeOldSamples();

                        service.evaluateDevices(scanDevices.keySet(), false);

                        // Below API 21 every window starts with an empty sample set.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            scanDevices.clear();

                        for (ProximiioBLEDevice bleDevice : devices.values()) {
                            bleDevice.clearAccuracies();
                        }

                        // The cycle is rescheduled only while scanning is true, so Bluetooth
                        // turning off or destroy ends the chain. On API 21+ a queued change
                        // restarts the scan, and startBluetoothScan posts this runnable again
                        // itself; otherwise the runnable reposts itself. Below 21 the next window
                        // starts after the pause, which is 2000 ms normally or 12000 ms in power
                        // save.
                        if (scanning) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (queuedPowerSave) {
                                    startBluetoothScan();
                                } else {
                                    handler.postDelayed(this, evaluationInterval);
                                }
                            } else {
                                delayBluetoothScan(scanInterval);
                            }
                        }

                        // The flag is cleared on every run, so a queued change is applied at most
                        // once.
                        queuedPowerSave = false;
                    }
                };

                // Mid-window evaluation, posted only below API 21, with true passed as the second
                // argument.
                this.halfScanRunnable = () -> service.evaluateDevices(scanDevices.keySet(), true);

                // stopBluetoothScan cancels the pending scanRunnable and startBluetoothScan
                // reposts it. MIN_SCAN_CYCLE causes no delay here, because this only runs
                // MAX_SCAN_CYCLE after the latest successful start.
                this.maxScanCycleRunnable = () -> {
                    stopBluetoothScan();
                    startBluetoothScan();
                };

                // Runs after the fields it reads are set. On API 23+ it may ask for Bluetooth
                // straight away.
                requestedProximiio();

                this.locationCallback = new ProximiioLocationPermissions.LocationCallback() {
                    @Override
                    public void locationRequestSuccess() {
                        // Scanning starts here only if it is not already running and
                        // getBluetoothOK holds; otherwise the STATE_ON broadcast starts it later.
                        permissions = true;

                        if (!scanning && getBluetoothOK()) {
                            scanning = true;
                            startBluetoothScan();
                        }
                    }

                    @Nullable
                    @Override
                    public LocationRequest getLocationRequest() {
                        // On API 23+ a low-power location request is returned; below that none is
                        // returned.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_LOW_POWER);
                        }
                        return null;
                    }

                    @Override
                    public boolean needsBluetooth() {
                        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
                    }
                };

                this.locationPermissions.addCallback(locationCallback);

                this.bluetoothReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();

                        // Only adapter state changes are handled. A missing state extra reads as
                        // -1 and matches no case.
                        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                            switch (state) {
                                // Starting needs permissions from the location callback. The start
                                // goes through delayBluetoothScan, so it replaces any pending
                                // start, and MIN_SCAN_CYCLE still applies.
                                case BluetoothAdapter.STATE_ON:
                                    if (!scanning && permissions) {
                                        scanning = true;

                                        delayBluetoothScan(150);
                                    }
                                    break;
                                case BluetoothAdapter.STATE_OFF:
                                case BluetoothAdapter.STATE_TURNING_OFF:
                                    // scanning is cleared before stopping, so scanResult,
                                    // startBluetoothScan and the scanRunnable chain all stop
                                    // acting. Devices stay in the map.
                                    scanning = false;
                                    stopBluetoothScan();
                                    break;
                            }
                        }
                    }
                };
                this.context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }
    }

    /**
     * Only API 21+ keeps samples across cycles, so only there are they aged. Example: in normal
     * mode buffer is 6000, so a sample 7000 ms old (a difference of 7e9 ns divided by 1e6) is
     * removed, while one 5000 ms old stays.
     */
    private void removeOldSamples() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //removing old samples - filtering
            Iterator<Map.Entry<ProximiioBLEDevice, Long>> it = this.scanDevices.entrySet().iterator();
            Map.Entry<ProximiioBLEDevice, Long> entry;

            long nanoTime = System.nanoTime();
            while (it.hasNext()) {
                entry = it.next();

                if (entry.getValue() != null) {
                    if (((nanoTime - entry.getValue()) / 1000000) > buffer) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * RE_UPDATED marks a sample that arrives within deviceValid ms of the last FOUND or UPDATED.
     * It still refreshes scanDevices but sends no broadcast.
     */
    private enum eventType {
        FOUND,
        UPDATED,
        LOST,
        RE_UPDATED
    }

    /**
     * Each advertisement is parsed into a fresh device object and compared with the one stored
     * under its MAC. A new MAC, or a generic device now parsed as a specific type, replaces the
     * entry and gets FOUND if it is pairable. An existing pairable device merges the sample and
     * gets UPDATED or RE_UPDATED. A stored device that was not pairable merges the sample and gets
     * FOUND once it passes canPair.
     */
    private void scanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (this.scanning) {
            ProximiioBLEDevice existingDevice = this.devices.get(device.getAddress());
            ProximiioBLEDevice bleDevice = ProximiioBLEDevice.getDevice(device, rssi, scanRecord);
            boolean typeMismatch = fixIncorrectTypes(existingDevice, bleDevice);

            if (existingDevice == null || typeMismatch) {
                this.devices.put(bleDevice.getMAC(), bleDevice);
                if (canPair(bleDevice)) {
                    foundDevice(bleDevice);
                }
            } else {
                if (canPair(existingDevice)) {
                    existingDevice.update(bleDevice, deviceTimeout);

                    // Example: in normal mode deviceValid is 4000. An updateDelta of 5000 gives
                    // UPDATED and resets the time, while one of 3000 gives RE_UPDATED.
                    if (existingDevice.updateDelta() > deviceValid) {
                        existingDevice.updateTime();
                        event(existingDevice, eventType.UPDATED);
                    } else {
                        event(existingDevice, eventType.RE_UPDATED);
                    }
                } else {
                    existingDevice.update(bleDevice, deviceTimeout);
                    if (canPair(existingDevice)) {
                        foundDevice(existingDevice);
                    }
                }
            }
        }
    }

    /**
     * Only an upgrade from GENERIC_BLE to a specific type counts. The old device is destroyed with
     * a LOST event, so the caller can store the new one and send FOUND. A specific type followed
     * by a generic sample keeps the existing device.
     */
    private boolean fixIncorrectTypes(@Nullable ProximiioBLEDevice existing, ProximiioBLEDevice bleDevice) {
        if (existing != null && existing.getType() == ProximiioInput.InputType.GENERIC_BLE && bleDevice.getType() != ProximiioInput.InputType.GENERIC_BLE) {
            destroyDevice(existing);

            return true;
        }

        return false;
    }

    /**
     * Eddystones are pairable only once they have FEATURE_UID; every other type is always
     * pairable.
     */
    private boolean canPair(ProximiioBLEDevice device) {
        return device.getType() != ProximiioInput.InputType.EDDYSTONE || ((ProximiioEddystone) device).hasFeature(ProximiioEddystone.FEATURE_UID);
    }

    /**
     * The FOUND event can attach an input through inputForDevice. The device is then handed a
     * runnable that destroys it, with deviceTimeout (18000 ms normally, 32000 ms in power save) as
     * the delay argument.
     */
    private void foundDevice(ProximiioBLEDevice device) {
        device.updateTime();
        event(device, eventType.FOUND);
        device.setRunnable(() -> destroyDevice(device), deviceTimeout);
    }

    /**
     * LOST is sent with the default TIMED_OUT reason while the device still has its input and
     * type. Only then is the entry removed and the device destroyed.
     */
    private void destroyDevice(ProximiioBLEDevice device) {
        event(device, eventType.LOST);

        this.devices.remove(device.getMAC());
        device.destroy();
    }

    private void updatePowerSave() {
        updatePowerSave(false);
    }

    /**
     * Power save is on unless forced, whenever the device is still, the app is in the background
     * or emptyScan is set. Example: forced false, foreground true, still false and emptyScan true
     * give true.
     */
    private void updatePowerSave(boolean fromScan) {
        this.setPowerSave(!this.forced && (this.deviceStill || !this.foreground || this.emptyScan), fromScan);
    }

    /**
     * Only a change does anything. The timings switch at once. Entering power save, or any change
     * that comes from the scan cycle, is queued for the next scanRunnable run. Leaving power save
     * from a setter restarts the scan immediately with the low-latency mode and shorter timings.
     */
    private void setPowerSave(boolean powerSave, boolean fromScan) {
        if (this.powerSave != powerSave) {
            this.powerSave = powerSave;

            setPowerSaveTimings();

            if (powerSave || fromScan) {
                this.queuedPowerSave = true;
            } else {
                stopBluetoothScan();
                startBluetoothScan();
                this.queuedPowerSave = false;
            }
        }
    }

    private void setPowerSaveTimings() {
        if (this.powerSave) {
            this.scanDuration = BLE_POWER_SAVE_SCAN;
            this.scanInterval = BLE_POWER_SAVE_PAUSE;
            this.deviceTimeout = BLE_POWER_SAVE_TIMEOUT;
            this.deviceValid = BLE_POWER_SAVE_VALID;
            this.evaluationInterval = BLE_POWER_SAVE_EVALUATION_INTERVAL;
            this.buffer = BLE_POWER_SAVE_BUFFER;
        } else {
            this.scanDuration = BLE_SCAN;
            this.scanInterval = BLE_PAUSE;
            this.deviceTimeout = BLE_TIMEOUT;
            this.deviceValid = BLE_VALID;
            this.evaluationInterval = BLE_EVALUATION_INTERVAL;
            this.buffer = BLE_BUFFER;
        }
    }

    /**
     * After an application change, each device whose type the new application does not enable gets
     * LOST with APPLICATION_CHANGE. That reason sends no lost broadcast and the devices stay in
     * the map. Registered ones still go through the geofence check and service.lostDevice.
     */
    void setApplication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && supportsBLE) {
            for (ProximiioBLEDevice device : this.devices.values()) {
                if (!enabledType(device)) {
                    event(device, eventType.LOST, ProximiioBLEDevice.LostReason.APPLICATION_CHANGE);
                }
            }
        }
    }

    /**
     * Also true when BLE is unsupported or no adapter exists. In those cases no Bluetooth request
     * is made, and the permission callback still starts scanning.
     */
    private boolean getBluetoothOK() {
        return !this.supportsBLE || this.bluetoothAdapter == null || this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON;
    }

    /**
     * Does nothing unless scanning is true. Example: a start 2000 ms after the previous one gives
     * an elapsed time of 2000, below 6000, so it is rescheduled 4000 ms later.
     */
    private void startBluetoothScan() {
        if (!this.scanning || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        long elapsed = (System.nanoTime() - this.scanTimestamp) / 1000000;

        if (elapsed < MIN_SCAN_CYCLE) {
            delayBluetoothScan(MIN_SCAN_CYCLE - elapsed);
            return;
        }

        // The adapter, and on API 21+ the LE scanner, are fetched lazily when missing, and the
        // scanner is kept once obtained. Without a scanner the start is retried after RETRY_SCAN
        // ms.
        if (this.bluetoothAdapter == null)
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (this.bluetoothAdapter != null && this.supportsBLE && this.bluetoothLeScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.bluetoothLeScanner == null) {
                delayBluetoothScan();
                return;
            }

            // Uses low-power scan mode in power save and low-latency otherwise, so a mode change
            // needs a restart to apply.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(this.powerSave ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            try {
                ArrayList<ScanFilter> filters = null;
                // On API 27+ a list holding one filter built with no criteria is passed instead of
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    filters = new ArrayList<>(1);
                    final ScanFilter filter = new ScanFilter.Builder().build();
                    filters.add(filter);
                }
                this.bluetoothLeScanner.startScan(filters, settings, this.scanCallbackV21);
            } catch (IllegalStateException e) {
                delayBluetoothScan();
                return;
            }
        } else {
            // Below API 21 a false return from startLeScan also counts as a failed start.
            if (this.bluetoothAdapter == null || !this.bluetoothAdapter.startLeScan(this.scanCallback)) {
                delayBluetoothScan();
                return;
            }
        }

        // The timestamp is recorded only after a successful start, so failed attempts do not push
        // back MIN_SCAN_CYCLE.
        this.scanTimestamp = System.nanoTime();

        // Re-arms the long restart so it fires MAX_SCAN_CYCLE after the latest start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.handler.removeCallbacks(this.maxScanCycleRunnable);
            this.handler.postDelayed(this.maxScanCycleRunnable, MAX_SCAN_CYCLE);
        }

        // On API 21+ the first evaluation follows after evaluationInterval ms. Below 21 the window
        // ends after scanDuration ms, with a mid-window evaluation at half of it, for example 2000
        // ms into a 4000 ms window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.handler.postDelayed(this.scanRunnable, evaluationInterval);
        } else {
            this.handler.postDelayed(this.scanRunnable, scanDuration);
            this.handler.postDelayed(this.halfScanRunnable, (long) (scanDuration * 0.5f));
        }
    }

    /**
     * Removing first keeps at most one pending start on the Handler.
     */
    private void delayBluetoothScan(long delay) {
        this.handler.removeCallbacks(this.bluetoothScanRunnable);
        this.handler.postDelayed(this.bluetoothScanRunnable, delay);
    }

    /**
     * Logs the failure and retries after RETRY_SCAN ms.
     */
    private void delayBluetoothScan() {
        Log.e(TAG, "Error starting Bluetooth scan!");
        delayBluetoothScan(RETRY_SCAN);
    }

    /**
     * Cancels the pending start, the evaluation and the half evaluation, but not
     * maxScanCycleRunnable. It leaves scanning unchanged, so callers decide whether a start
     * follows. Below API 21 the samples of the ended window are dropped.
     */
    private void stopBluetoothScan() {
        this.handler.removeCallbacks(this.bluetoothScanRunnable);
        this.handler.removeCallbacks(this.scanRunnable);
        this.handler.removeCallbacks(this.halfScanRunnable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.scanDevices.clear();
        }

        stopAdapters();
    }

    /**
     * The stop is best effort: an IllegalStateException from either stop call is ignored.
     */
    private void stopAdapters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (this.bluetoothLeScanner != null) {
                        this.bluetoothLeScanner.stopScan(this.scanCallbackV21);
                    }
                } else {
                    if (this.bluetoothAdapter != null) {
                        this.bluetoothAdapter.stopLeScan(this.scanCallback);
                    }
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Events without an explicit reason carry TIMED_OUT, which matters only for LOST.
     */
    private void event(ProximiioBLEDevice device, eventType event) {
        event(device, event, ProximiioBLEDevice.LostReason.TIMED_OUT);
    }

    /**
     * A FOUND event for a device without an input tries to attach one from the service filters.
     * For registered devices, any event other than LOST records a sample in scanDevices when the
     * type is enabled and the device has a distance. A LOST event finishes the device with the
     * service. Every event except RE_UPDATED is then broadcast, including for unregistered
     * devices, together with the registered flag.
     */
    private void event(ProximiioBLEDevice device, eventType event, ProximiioBLEDevice.LostReason reason) {
        boolean registered = device.getInput() != null;

        if (event == eventType.FOUND && !registered) {
            device.setInput(inputForDevice(device));
            registered = device.getInput() != null;
        }

        if (registered) {
            if (event != eventType.LOST && enabledType(device)) {
                if (device.actuallyHasDistance()) {
                    scanDevices.put(device, System.nanoTime());
                }
            }

            if (device.getType() == ProximiioInput.InputType.EDDYSTONE) {
                ProximiioEddystone eddystone = (ProximiioEddystone) device;
                // Telemetry goes out at most once per Eddystone instance, and only when it has
                // received a TLM frame.
                if (eddystone.hasFeature(ProximiioEddystone.FEATURE_TLM) && !eddystone.hasSentTelemetry()) {
                    eddystone.sentTelemetry();
                    proximiioNetwork.telemetry(eddystone);
                }
            }

            if (event == eventType.LOST) {
                // Only INPUT_REMOVED drops the sample at once. Other lost devices age out of
                // scanDevices or are cleared with the window.
                if (reason == ProximiioBLEDevice.LostReason.INPUT_REMOVED) {
                    this.scanDevices.remove(device);
                }

                // SCAN_STOP comes from destroy, where geofence exits are not evaluated.
                if (reason != ProximiioBLEDevice.LostReason.SCAN_STOP) {
                    checkGeofences(device);
                }

                service.lostDevice(device);
            }
        }

        if (event != eventType.RE_UPDATED) {
            sendDeviceMessage(device, event, reason, registered);
        }
    }

    /**
     * FOUND and UPDATED send the found action. LOST sends the lost action except for the
     * APPLICATION_CHANGE and INPUT_REMOVED reasons. RE_UPDATED never reaches here.
     */
    private void sendDeviceMessage(ProximiioBLEDevice device, eventType event, ProximiioBLEDevice.LostReason reason, boolean registered) {
        if (event == eventType.FOUND || event == eventType.UPDATED) {
            api.api(ProximiioAPI.ACTION_FOUND_DEVICE, device, registered);
        } else {
            if (reason != ProximiioBLEDevice.LostReason.APPLICATION_CHANGE &&
                    reason != ProximiioBLEDevice.LostReason.INPUT_REMOVED) {
                api.api(ProximiioAPI.ACTION_LOST_DEVICE, device, registered);
            }
        }
    }

    /**
     * Returns false when there is no current application. && binds tighter than ||, so each line
     * pairs a type with its flag. A generic BLE device counts as enabled when either Eddystones or
     * iBeacons are enabled.
     */
    private boolean enabledType(ProximiioBLEDevice device) {
        ProximiioApplication application = service.getCurrentApplication();
        return application != null &&
                (device.getType() == ProximiioInput.InputType.EDDYSTONE && application.isEddystones() ||
                        device.getType() == ProximiioInput.InputType.IBEACON && application.isIBeacons() ||
                        device.getType() == ProximiioInput.InputType.GENERIC_BLE && (application.isEddystones() || application.isIBeacons()));
    }

    /**
     * Returns the first input, in service.getFilters order, whose device filter matches; returns
     * null when none does.
     */
    @Nullable
    private ProximiioInput inputForDevice(ProximiioBLEDevice device) {
        for (ProximiioInput input : service.getFilters()) {
            if (input.getDeviceFilter().equals(device)) {
                return input;
            }
        }

        return null;
    }

    /**
     * When the lost device was the last one holding an input, exits every entered geofence. The
     * check is skipped without an application, or when native positioning or the application's
     * other positioning flag is set.
     */
    private void checkGeofences(ProximiioBLEDevice device) {
        ProximiioApplication application = service.getCurrentApplication();

        if (application == null || application.isNativePositioning() || application.isIndoorAtlas()) {
            return;
        }

        // allLost stays true when no other device in the map has an input. The lost device itself
        // is skipped because it may still be stored.
        boolean allLost = true;

        for (ProximiioBLEDevice bleDevice : this.devices.values()) {
            if (bleDevice != device && bleDevice.getInput() != null) {
                allLost = false;
                break;
            }
        }

        if (allLost) {
            ArrayList<ProximiioGeofence> geofencesEntered = service.getGeofencesEntered();

            // Iterates from the end so remove(i) does not shift entries not yet visited.
            for (int i=geofencesEntered.size() - 1; i >= 0; i--) {
                ProximiioGeofence geofence = geofencesEntered.get(i);
                ProximiioInput input = device.getInput();

                if (input != null) {
                    // The exit is a BEACON event built from the input's coordinates and the
                    // device's distance. The returned dwell time goes out with the exit broadcast.
                    Long dwellTime = service.geofenceEvent(input.getLat(), input.getLon(), device.getDistance(), geofence, device.getInput(), null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.BEACON);
                    api.api(ProximiioAPI.ACTION_GEOFENCE_EXIT, geofence, dwellTime);
                    geofencesEntered.remove(i);
                } else {
                    Log.e(TAG, "Registered device didn't have an input! WTF!");
                }

                // Each geofence is marked not entered through the database, whether or not its
                // exit event could be sent.
                geofence.setEntered(false, proximiioDatabase);
            }
        }
    }

    /**
     * Registered in the constructor for adapter state changes and unregistered in destroy.
     */
    private BroadcastReceiver bluetoothReceiver;
}
