/*
 * Exercises the MonsterBleManager singleton as the app uses it, over Robolectric's Bluetooth
 * shadows. Each test registers StandInSpeaker devices in range and scans; most then connect
 * through connectedSpeaker before writing or reading. setUp initialises the manager with the app
 * and picks the RR4 model, which decides which advertised speakers become devices, and tearDown
 * idles and then releases it. Main-looper work runs only when idle advances the paused looper's
 * clock, and waits for speaker or manager state go through StartApp.waitUntil.
 */
package com.ti.ble.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.MonsterBleDeviceConfigType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** The BLE (GATT client) side through the facade, as the app drives it; a stand-in speaker on the air. */
@RunWith(RobolectricTestRunner.class)
public class MonsterBleManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Given as both of the speaker's ids; the manager reports it as the device state's pid and
     * keys its device info map by it.
     */
    private static final int GROUP = 0x334455;
    /**
     * The standard Client Characteristic Configuration Descriptor, whose value turns a
     * characteristic's notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private MonsterBleManager ble;

    @Before
    public void setUp() {
        app = StartApp.phone(true);
        // getInstance returns one shared manager, so every test works on the same object and
        // tearDown releases it.
        ble = MonsterBleManager.getInstance();
        ble.init(app);
        idle(100);
        // With RR4 chosen, scanned speakers of other models do not become devices, as the first
        // test checks.
        ble.setProductModel(MonsterProductModelAttr.RR4);
    }

    @After
    public void tearDown() {
        // Android drops broadcasts still queued for a receiver once it is unregistered; Robolectric would deliver them
        idle(100);
        ble.release();
    }

    @Test
    public void advertisedSpeakerOfTheChosenModelBecomesADevice() {
        // A PA speaker is also in range, so the test can show that the model filter keeps it out.
        StandInSpeaker.inRange(app, StandInSpeaker.PA, "Patio", "00:11:22:33:44:66", -50);
        StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Kitchen", ADDRESS, -50).withIds(GROUP, GROUP);
        ble.startScan();
        idle(100);

        BleDevice device = ble.getProfileById(ADDRESS);
        assertNotNull(device);
        assertEquals(MonsterBleDeviceConfigType.RR4, ble.getConfigType(ADDRESS));
        assertEquals(GROUP, device.getDeviceState().getPid());
        assertTrue(ble.getDeviceInfoMap().containsKey(GROUP));
        // another model than the one chosen stays out
        assertNull(ble.getProfileById("00:11:22:33:44:66"));
    }

    @Test
    public void connectingDiscoversTheVendorServicesAndEnablesTheirNotifications() throws Exception {
        connectedSpeaker();

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow records the GATT connections the app opened to this address; the first one is
        // inspected.
        ShadowBluetoothDevice device = Shadow.extract(adapter.getRemoteDevice(ADDRESS));
        final List<BluetoothGattService> services = device.getBluetoothGatts().get(0).getServices();
        // Service discovery must have found all ten services.
        assertEquals(10, services.size());
        // Holds only once every characteristic that can notify has ENABLE_NOTIFICATION_VALUE in
        // its CCCD, so notifications must be on for all of them, not just the first.
        StartApp.waitUntil(() -> {
            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            && !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(CCCD).getValue())) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    @Test
    public void volumeIsWrittenToTheSpeakerAndItsNotificationsAreParsed() throws Exception {
        final StandInSpeaker speaker = connectedSpeaker();
        final MonsterStoredDataStatus status = ble.getProfileById(ADDRESS).getStoredDataStatus();

        ble.setVolume(ADDRESS, (byte) 20);
        StartApp.waitUntil(() -> speaker.getVolume() == 20);
        assertEquals(20, status.getVolumeLevel());

        // a notification within 2 s of the app's own write only carries the mute bit
        speaker.turnVolume(0x87);
        // The mute bit is taken but the notified level is not: the level stays at the 20 the app
        // wrote.
        StartApp.waitUntil(status::isMuted);
        assertEquals(20, status.getVolumeLevel());

        // 2.1 s of looper time runs past the 2 s window that follows the app's write.
        idle(2100);
        speaker.turnVolume(0x05);
        // Outside the window the whole value counts: 0x05 gives level 5 and no mute.
        StartApp.waitUntil(() -> status.getVolumeLevel() == 5);
        assertTrue(!status.isMuted());
    }

    @Test
    public void volumeSetThroughTheFacadeIsReadBackFromTheSpeaker() throws Exception {
        final StandInSpeaker speaker = connectedSpeaker();
        assertEquals("Kitchen", ble.getProfileById(ADDRESS).getName());

        final AtomicInteger readVolume = new AtomicInteger(-1);
        // The listener's arguments are address, attribute, data, status and action type. Only
        // volume reads are recorded, with the byte taken as unsigned.
        ble.addDataListener((address, attr, data, status, type) -> {
            if (attr == MonsterGattServiceAttr.volume && type == MonsterDataActionType.DATA_READ) {
                readVolume.set(data[0] & 0xFF);
            }
        });
        ble.setVolume(ADDRESS, (byte) 0x15);
        StartApp.waitUntil(() -> speaker.getVolume() == 0x15);

        // past the 2 s in which the app keeps its own written value, it asks the speaker again
        idle(2100);
        // Reset so the wait below can pass only on a read that arrives after this point.
        readVolume.set(-1);
        ble.requestVolume(ADDRESS);
        StartApp.waitUntil(() -> readVolume.get() == 0x15);
        MonsterStoredDataStatus status = ble.getProfileById(ADDRESS).getStoredDataStatus();
        // Both the raw volume and the level hold the value read back, 0x15 = 21.
        assertEquals(0x15, status.getVolume());
        assertEquals(0x15, status.getVolumeLevel());
    }

    @Test
    public void twoQuickUartWritesEachSendTheirOwnBytes() throws Exception {
        // a rename saved for a speaker that is not connected is dropped
        ble.saveDeviceName(ADDRESS, "Den");
        final StandInSpeaker speaker = connectedSpeaker();

        // The two writes go out back to back. Both waits pass only if each write reaches the
        // speaker with its own bytes, and since the earlier save was dropped, the name Den must
        // come from writeText.
        ble.writeGroupConfig(ADDRESS, 0x123456, 0x123456);
        ble.writeText(ADDRESS, "Den");
        StartApp.waitUntil(() -> "Den".equals(speaker.getName()));
        StartApp.waitUntil(() -> speaker.getGroupId() == 0x123456);
    }

    @Test
    public void switchingToTheMeshControllerDropsThePendingConnectTimeout() {
        StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Kitchen", ADDRESS, -50).withIds(GROUP, GROUP);
        ble.startScan();
        idle(100);
        // clearConfig leaves a connect timeout pending for this address.
        ble.clearConfig(ADDRESS);
        // the mesh test tool takes over the controller before the 4 s timeout
        ble.getMeshController();
        // 5 s of looper time runs past the 4 s, so a timeout that was still pending would have
        // fired before isMeshMode is read.
        idle(5000);
        assertTrue(ble.isMeshMode());
    }

    /** The app's way to a speaker: choose its group, scan, and the group's header gets connected. */
    private StandInSpeaker connectedSpeaker() throws Exception {
        StandInSpeaker speaker = StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Kitchen", ADDRESS, -50)
                .withIds(GROUP, GROUP);
        // The group is chosen before the scan, so the speaker found in that group is the one that
        // gets connected.
        ble.selectGroup(GROUP);
        ble.startScan();
        StartApp.waitUntil(() -> ble.isConnected(ADDRESS));
        return speaker;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
