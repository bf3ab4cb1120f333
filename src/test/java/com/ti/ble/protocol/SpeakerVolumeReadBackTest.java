package com.ti.ble.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.jalrarix.monsterble.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A speaker in range is found and connected through the facade; the volume the app set is read back from it. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerVolumeReadBackTest {
    private static final String ADDRESS = "00:11:22:33:44:77";
    private static final int GROUP = 0x334477;

    private final MonsterBleManager ble = MonsterBleManager.getInstance();

    @After
    public void tearDown() {
        ble.release();
    }

    @Test
    public void volumeSetThroughTheFacadeIsReadBackFromTheSpeaker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        StandInSpeaker speaker = StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Den", ADDRESS, -45).withIds(GROUP, GROUP);

        ble.init(app);
        idle(100);
        ble.setProductModel(MonsterProductModelAttr.RR4);
        ble.sendInt(GROUP);
        ble.startScan();
        waitUntil(() -> ble.isConnected(ADDRESS));
        assertEquals("Den", ble.getProfileById(ADDRESS).getName2());

        final AtomicInteger readVolume = new AtomicInteger(-1);
        ble.addDataListener((address, attr, data, status, type) -> {
            if (attr == MonsterGattServiceAttr.volume && type == MonsterDataActionType.DATA_READ) {
                readVolume.set(data[0] & 0xFF);
            }
        });
        ble.readByteValue(ADDRESS, (byte) 0x15);
        waitUntil(() -> speaker.getVolume() == 0x15);

        // past the 2 s in which the app keeps its own written value, it asks the speaker again
        idle(2100);
        readVolume.set(-1);
        ble.clearDevice(ADDRESS);
        waitUntil(() -> readVolume.get() == 0x15);
        MonsterStoredDataStatus status = ble.getProfileById(ADDRESS).getStoredDataStatus();
        assertEquals(0x15, status.getVolume());
        assertEquals(0x15, status.getVolumeLevel());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app's GATT queue runs on its own thread: lets it and the main looper work until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
