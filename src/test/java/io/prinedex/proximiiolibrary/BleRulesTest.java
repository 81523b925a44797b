/*
 * Checks ProximiioBLEDevice on its own, without the service: matching of scanned devices against
 * filters, and the conversion from RSSI to distance. Devices are parsed from the byte builders in
 * BeaconTest through getDevice, and each test destroys the ones it made.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    private static ProximiioBLEDevice scan(String mac, int rssi, byte[] advertisement) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return ProximiioBLEDevice.getDevice(device, rssi, advertisement);
    }

    private static ProximiioInput input(ProximiioInput.InputType type, ProximiioBLEDeviceFilter filter, Double height) {
        return new ProximiioInput("Input", null, "i", type, 60, 25, filter, height);
    }

    @Test
    public void filtersMatchTheIdentifiersOfTheirType() {
        ProximiioBLEDevice iBeacon = scan("AA:00:00:00:00:01", -59, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 2, -59));
        ProximiioBLEDevice eddystone = scan("AA:00:00:00:00:02", -59, BeaconTest.eddystoneUID(BeaconTest.NAMESPACE, BeaconTest.INSTANCE, -20));
        // Filters compare against scanned devices in both directions: iBeacon by UUID, major and
        // minor, Eddystone by namespace and instance regardless of case, and MAC filters by
        // address alone, whatever tx power they carry.
        assertTrue(new ProximiioBLEDeviceFilter(BeaconTest.UUID_1, 1, 2).equals(iBeacon));
        assertFalse(new ProximiioBLEDeviceFilter(BeaconTest.UUID_1, 1, 3).equals(iBeacon));
        assertTrue(new ProximiioBLEDeviceFilter(BeaconTest.NAMESPACE.toLowerCase(), BeaconTest.INSTANCE.toLowerCase()).equals(eddystone));
        assertFalse(new ProximiioBLEDeviceFilter(BeaconTest.NAMESPACE, "000000000000").equals(eddystone));
        assertFalse(new ProximiioBLEDeviceFilter(BeaconTest.NAMESPACE, BeaconTest.INSTANCE).equals(iBeacon));
        assertTrue(new ProximiioBLEDeviceFilter("aa:00:00:00:00:01", -59).equals(iBeacon));
        assertTrue(iBeacon.equals(new ProximiioBLEDeviceFilter("AA:00:00:00:00:01", -40)));
        assertFalse(new ProximiioBLEDeviceFilter("AA:00:00:00:00:09", -59).equals(iBeacon));
        // hashCode agrees with equals, so a lower-case UUID finds the upper-case filter in a set.
        assertTrue(new HashSet<>(Collections.singleton(new ProximiioBLEDeviceFilter(BeaconTest.UUID_1, 1, 2))).contains(new ProximiioBLEDeviceFilter(BeaconTest.UUID_1.toLowerCase(), 1, 2)));
        iBeacon.destroy();
        eddystone.destroy();
    }

    @Test
    public void distanceComesFromRssiLessTheHeightOfTheInputAboveTheReceiver() {
        ProximiioBLEDevice near = scan("00:00:00:00:00:01", -59, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 1, -59));
        // An RSSI equal to the measured power gives a ratio of 1, so 0.89976 · 1^7.7095 + 0.111 =
        // 1.01076 m.
        assertEquals(1.01076, near.getDistance(), 1e-9);
        ProximiioBLEDevice weak = scan("00:00:00:00:00:02", -30, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 1, -59));
        // An RSSI stronger than the measured power uses ratio^10 instead: (30/59)^10 is about
        // 0.0012 m.
        assertEquals(Math.pow(30.0 / 59, 10), weak.getDistance(), 1e-12);

        ProximiioBLEDevice far = scan("00:00:00:00:00:03", -80, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 1, -59));
        // The ratio is 80/59 ≈ 1.356, which gives about 0.89976 · 10.46 + 0.111 ≈ 9.52 m.
        double straight = 0.89976 * Math.pow(80.0 / 59, 7.7095) + 0.111;
        far.setInput(input(ProximiioInput.InputType.IBEACON, null, 4.0));
        // Distance is recomputed in update once the input is set, which is how the height is taken
        // into account.
        far.update(scan("00:00:00:00:00:03", -80, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 1, -59)), 1000);
        // A height of 4.0 leaves a vertical leg of 3 m (9 = 3²), so √(90.6 − 9) ≈ 9.04 m.
        assertEquals(Math.sqrt(straight * straight - 9), far.getDistance(), 1e-9);

        ProximiioBLEDevice below = scan("00:00:00:00:00:04", -59, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 1, -59));
        below.setInput(input(ProximiioInput.InputType.IBEACON, null, 3.0));
        below.update(scan("00:00:00:00:00:04", -59, BeaconTest.iBeacon(BeaconTest.UUID_1, 1, 1, -59)), 1000);
        // With a height of 3.0, the 1.01 m reading is shorter than the vertical leg, and the
        // distance comes out as exactly 0.1.
        assertEquals(0.1, below.getDistance(), 0);
        for (ProximiioBLEDevice device : new ProximiioBLEDevice[]{near, weak, far, below}) {
            device.destroy();
        }
    }
}
