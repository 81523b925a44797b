/*
 * Builds raw BLE advertisement bytes and feeds them to every scan callback registered on the
 * shadow LE scanner, then checks what the SDK makes of them against inputs stored in the cloud
 * account. The checks cover found and lost devices, positions from a single beacon or from
 * trilateration, a forced scanner, and uploaded telemetry. setUp turns Bluetooth on and takes the
 * id of the third object of DataTest's venue as the department for every input. BleRulesTest
 * reuses the static byte builders.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends CloudTest {
    static final String UUID_1 = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final String NAMESPACE = "EDD1EBEAC04E5DEFA017";
    static final String INSTANCE = "0123456789AB";

    private String department;

    /**
     * 9 header bytes, 16 UUID bytes, a 2-byte major, a 2-byte minor and 1 measured-power byte make
     * 30; ByteBuffer writes them big-endian.
     */
    static byte[] iBeacon(String uuid, int major, int minor, int measuredPower) {
        UUID id = UUID.fromString(uuid);
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) measuredPower).array();
    }

    /**
     * 13 header bytes, the last of them the tx power, then 10 namespace bytes, 6 instance bytes
     * and 2 zero bytes make 31.
     */
    static byte[] eddystoneUID(String namespace, String instance, int txPower) {
        ByteBuffer bytes = ByteBuffer.allocate(31).put(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) txPower});
        return bytes.put(hex(namespace)).put(hex(instance)).put(new byte[2]).array();
    }

    /**
     * 13 header bytes, then a 2-byte battery, a 2-byte temperature, a 4-byte count and a 4-byte
     * time make 25; the temperature is stored times 256, so 21 becomes 5376.
     */
    static byte[] eddystoneTLM(int batteryMillivolts, int temperature, int advertisements, int deciseconds) {
        return ByteBuffer.allocate(25).put(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 0x11, 0x16, (byte) 0xAA, (byte) 0xFE, 0x20, 0x00})
                .putShort((short) batteryMillivolts).putShort((short) (temperature * 256)).putInt(advertisements).putInt(deciseconds).array();
    }

    /**
     * The fourth byte is the name length plus one, so "tag" gives 4, inside an 8-byte buffer.
     */
    static byte[] named(String name) {
        return ByteBuffer.allocate(5 + name.length()).put(new byte[]{2, 1, 6, (byte) (name.length() + 1), 9}).put(name.getBytes()).array();
    }

    /**
     * Each pair of characters becomes one byte, so "0123456789AB" gives 6 bytes; a character that
     * is not hex throws NumberFormatException.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The result carries the current elapsed time and reaches each callback synchronously; with no
     * scanner started, nothing receives it.
     */
    static void advertise(String mac, int rssi, byte[] advertisement) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    static Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /**
     * Adds the marker into the filter object itself, and stores it as the input's data under the
     * setUp department.
     */
    private JSONObject input(String name, String type, double lat, double lng, JSONObject filter) throws Exception {
        filter.put("marker", new JSONObject().put("lat", lat).put("lng", lng));
        return account.create("inputs", new JSONObject().put("name", name).put("type", type).put("department_id", department).put("data", filter));
    }

    @Before
    public void setUp() throws Exception {
        Host.bluetooth(true);
        department = DataTest.venue(account)[2].getString("id");
    }

    @Test
    public void scannedBeaconsAreFoundPositionedReportTelemetryAndGetLost() throws Exception {
        input("Door", "iBeacon", 60.1702, 24.9402, new JSONObject().put("uuid", UUID_1).put("major", 1).put("minor", 2));
        input("Till", "Eddystone Beacon", 60.1703, 24.9403, new JSONObject().put("namespaceid", NAMESPACE).put("instanceid", INSTANCE));
        input("Tag", "Generic_BLE", 60.1704, 24.9404, new JSONObject().put("mac", "00:00:00:00:00:03").put("txPower", -59));
        login("Beacons", new JSONObject().put("ibeacons", true).put("eddystone", true).put("bleTrilateration", false));

        advertise("00:00:00:00:00:01", -75, iBeacon(UUID_1, 1, 2, -59));
        advertise("00:00:00:00:00:02", -60, eddystoneUID(NAMESPACE, INSTANCE, -20));
        advertise("00:00:00:00:00:03", -70, named("tag"));
        // Major 9 and minor 9 match no input, so this device is found with false.
        advertise("00:00:00:00:00:04", -80, iBeacon(UUID_1, 9, 9, -59));
        assertTrue(recorder.has("foundDevice 00:00:00:00:00:01 true"));
        assertTrue(recorder.has("foundDevice 00:00:00:00:00:02 true"));
        assertTrue(recorder.has("foundDevice 00:00:00:00:00:03 true"));
        assertTrue(recorder.has("foundDevice 00:00:00:00:00:04 false"));

        // Four seconds of looper time let positioning run; the position matches the Eddystone
        // input's latitude, and its -60 is the strongest RSSI sent. A department change is
        // expected to come just before the floor change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        double[] position = recorder.last("position");
        assertEquals(60.1703, position[0], 1e-9);
        assertEquals("changedFloor Ground", recorder.events.get(recorder.events.indexOf("changedDepartment Shoes") + 1));

        // Telemetry comes from the MAC that sent the UID frame, so it is tied to that beacon's
        // instance id.
        advertise("00:00:00:00:00:02", -60, eddystoneTLM(3000, 21, 1234, 5678));
        // After 20 s without advertisements, the devices at 01 and 04 are reported lost, each with
        // its matched flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(recorder.has("lostDevice 00:00:00:00:00:01 true"));
        assertTrue(recorder.has("lostDevice 00:00:00:00:00:04 false"));

        // 300 s of looper time pass before the upload is awaited; await polls until exactly one
        // telemetry record exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        Host.await(() -> Cloud.server.records(account.email, "telemetries").size() == 1);
        JSONObject telemetry = Cloud.server.records(account.email, "telemetries").get(0).getJSONObject("data");
        assertEquals(3000, telemetry.getInt("batteryvoltage"));
        assertEquals(21, telemetry.getDouble("temperature"), 0);
        // pdu holds the advertisement count that the frame carried.
        assertEquals(1234, telemetry.getLong("pdu"));
        assertEquals(INSTANCE, telemetry.getString("instance_id"));
    }

    @Test
    public void trilaterationWeighsThePointsBetweenEachPairOfBeaconsByTheNearerDistance() throws Exception {
        double[][] corners = {{60.1700, 24.9400}, {60.1700, 24.9402}, {60.17009, 24.9401}};
        int[] rssi = {-65, -75, -80};
        for (int i = 0; i < corners.length; i++) {
            input("Corner " + i, "iBeacon", corners[i][0], corners[i][1], new JSONObject().put("uuid", UUID_1).put("major", 2).put("minor", i));
        }
        login("Beacons", new JSONObject().put("ibeacons", true).put("bleTrilateration", true));
        double[] distances = new double[corners.length];
        for (int i = 0; i < corners.length; i++) {
            advertise("00:00:00:00:00:0" + i, rssi[i], iBeacon(UUID_1, 2, i, -59));
            // The distance is read right after each advertisement, from the device that the last
            // foundDevice event reported.
            distances[i] = ((ProximiioBLEDevice) recorder.last("foundDevice")).getDistance();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Each pair gives the point that splits the line between them by their distances.
        double lat = 0;
        double lon = 0;
        double weights = 0;
        for (int i = 0; i < corners.length; i++) {
            for (int j = 0; j < i; j++) {
                // split places the point a fraction d_i/(d_i+d_j) of the way from corner i to
                // corner j, e.g. d_i=1 and d_j=3 give 0.25; the pair's weight is 1 over the nearer
                // distance.
                double split = distances[i] / (distances[i] + distances[j]);
                double weight = 1 / Math.min(distances[i], distances[j]);
                lat += weight * (corners[i][0] + split * (corners[j][0] - corners[i][0]));
                lon += weight * (corners[i][1] + split * (corners[j][1] - corners[i][1]));
                weights += weight;
            }
        }
        double[] position = recorder.last("position");
        float[] fromExpected = new float[1];
        Location.distanceBetween(lat / weights, lon / weights, position[0], position[1], fromExpected);
        // The SDK's position must lie within 0.1 m of the weighted mean.
        assertEquals(0, fromExpected[0], 0.1);
        // The accuracy is 1.1 times the distance of corner 0, which sent the strongest RSSI, -65.
        assertEquals(1.1 * distances[0], position[2], 1e-6);
    }

    @Test
    public void forcingBluetoothStartsTheScanner() throws Exception {
        login("Beacons", new JSONObject());
        // Settings without beacon flags start no scanner, until Bluetooth is forced.
        assertTrue(scanCallbacks().isEmpty());
        host.api.setForceBluetooth(true);
        Host.await(() -> !scanCallbacks().isEmpty());
    }
}
