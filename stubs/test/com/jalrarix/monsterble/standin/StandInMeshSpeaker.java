package com.jalrarix.monsterble.standin;

/*
 * Stand-in for a mesh speaker (a speaker of a Bluetooth mesh group, a device these machines don't have). It lives
 * on the Robolectric side only (stubs/test) and works through Robolectric's Bluetooth shadows:
 * - while in range it advertises to the running scans (ShadowBluetoothLeScanner), the speakers in range taking
 *   turns every AIR_TICK_MS on the main looper: 16-bit service data under its mesh group id
 *   (0000gggg-0000-1000-8000-00805f9b34fb), 24 bytes: 01, its node id, 00, connection info (0x40 while a phone has
 *   joined through it), ..., bytes 22-23 = 89 89 (the mesh mark MeshDevice looks for); and its name;
 * - it joins the phone as a mesh node does: when the phone advertises its group and node id (the app's MeshService
 *   advertisement, ShadowBluetoothLeAdvertiser), it connects to the phone's GATT server (ShadowBluetoothGattServer),
 *   enables notifications of the fee9 notify characteristic (CCCD 0x2902), writes the 19-byte handshake
 *   06 00 node challenge(16) and checks the phone's 07 reply: its challenge AES-encrypted with the mesh key that
 *   PrivateData holds; a wrong answer ends the link;
 * - joined, it answers the phone's encrypted 16-byte frames (the notify characteristic's values): 02 reads and
 *   writes of an 8-byte mesh buffer (MeshBufferIndexAttr order: system state + volume, light, eq, clock, alarm,
 *   group set, name high, name low + config) of any node of its group in range (the mesh relays them), each
 *   answered with the encrypted 0B frame of that buffer (0B 00 00 node index 00 08 buffer(8) 00); 03 group commands
 *   to node 0x89 (80 volume, 90 colour, 91 white, 93 light off) for every node of the group; 0C leave: it drops the
 *   link. A 0xFF byte in a write leaves that byte as it is.
 * Nothing it answers is canned: the buffers start from the creation state and change only by the app's writes.
 * Robolectric keeps no list of opened GATT servers, so the phone's server is taken from the app's bound MeshService
 * (bound here as well, the same instance).
 *
 * Use: with the phone's Bluetooth on, StandInMeshSpeaker.inRange(context, "Patio", "00:11:22:33:44:01", -50,
 * "abcd", (byte) 0x21, 0x334401, 0x334401) (mesh group id, node id, group id, product id).
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.ti.ble.mesh.MeshService;
import com.ti.ble.mesh.utils.crypto.PrivateData;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInMeshSpeaker {

    private static final UUID QPP_SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    private static final UUID QPP_WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    private static final UUID QPP_NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GROUP_NODE = 0x89;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final String meshGroupId;
    private final byte nodeId;
    private int rssi;
    private final byte[][] buffers = new byte[8][8];

    private MeshService phone;
    private AdvertiseData answered;
    private Link link;
    private int requestId;
    private int joins;

    /** The phone's GATT server and its qpp characteristics, while this speaker is the phone's way into the mesh. */
    private static final class Link {
        final BluetoothGattServer server;
        final ShadowBluetoothGattServer shadow;
        final BluetoothGattCharacteristic write;
        final BluetoothGattCharacteristic notify;
        byte[] lastSeen;

        Link(BluetoothGattServer server, BluetoothGattService qpp) {
            this.server = server;
            this.shadow = Shadow.extract(server);
            this.write = qpp.getCharacteristic(QPP_WRITE);
            this.notify = qpp.getCharacteristic(QPP_NOTIFY);
        }
    }

    private StandInMeshSpeaker(Context context, String name, String address, int rssi, String meshGroupId, byte nodeId,
                               int gid, int pid) {
        this.context = context;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.name = name;
        this.rssi = rssi;
        this.meshGroupId = meshGroupId;
        this.nodeId = nodeId;
        // system state (Bluetooth source on) + volume; light; group set; name; config
        buffers[0] = new byte[]{(byte) 0x81, (byte) 0xFB, (byte) 0xEB, 0x0A, 0, 0x0A, 0, 0};
        buffers[1] = new byte[]{0, 0, 0, 0, 0, 1, 50, 0};
        buffers[5] = new byte[]{(byte) (gid >> 16), (byte) (gid >> 8), (byte) gid, (byte) (pid >> 16), (byte) (pid >> 8),
                (byte) pid, 0, 0};
        byte[] nameBytes = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 12);
        System.arraycopy(nameBytes, 0, buffers[6], 0, 8);
        System.arraycopy(nameBytes, 8, buffers[7], 0, 4);
        System.arraycopy(buffers[5], 3, buffers[7], 5, 3);
    }

    /** A mesh speaker of mesh group meshGroupId (4 hex digits) with the given node id, group id and product id. */
    public static StandInMeshSpeaker inRange(Context context, String name, String address, int rssi, String meshGroupId,
                                             byte nodeId, int gid, int pid) {
        StandInMeshSpeaker speaker = new StandInMeshSpeaker(context, name, address, rssi, meshGroupId, nodeId, gid, pid);
        context.bindService(new Intent(context, MeshService.class), speaker.phoneConnection, Context.BIND_AUTO_CREATE);
        onAir(speaker);
        return speaker;
    }

    private final ServiceConnection phoneConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            phone = ((MeshService.MeshBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            phone = null;
        }
    };

    // ---- the air ----

    private static final long AIR_TICK_MS = 20;
    private static final List<StandInMeshSpeaker> AIR = new ArrayList<>();
    private static final Runnable TICK = StandInMeshSpeaker::tick;
    private static Handler airHandler;
    private static int turn;

    private static synchronized void onAir(StandInMeshSpeaker speaker) {
        if (airHandler == null || airHandler.getLooper() != Looper.getMainLooper() || !airHandler.hasCallbacks(TICK)) {
            AIR.clear();
            airHandler = new Handler(Looper.getMainLooper());
            airHandler.post(TICK);
        }
        AIR.add(speaker);
    }

    private static void tick() {
        List<StandInMeshSpeaker> speakers;
        synchronized (StandInMeshSpeaker.class) {
            if (AIR.isEmpty()) {
                return;
            }
            speakers = new ArrayList<>(AIR);
            airHandler.postDelayed(TICK, AIR_TICK_MS);
        }
        speakers.get(turn++ % speakers.size()).advertise();
        for (StandInMeshSpeaker speaker : speakers) {
            speaker.watchPhone();
        }
    }

    private void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the mesh service data under the 16-bit mesh group id, and the complete local name. */
    private byte[] advertisingBytes() {
        byte[] meshData = new byte[24];
        meshData[0] = 0x01;
        meshData[1] = nodeId;
        meshData[3] = (byte) (link != null ? 0x40 : 0);
        meshData[22] = (byte) 0x89;
        meshData[23] = (byte) 0x89;
        int uuid16 = Integer.parseInt(meshGroupId, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(3 + meshData.length);
        out.write(0x16);
        out.write(uuid16);
        out.write(uuid16 >> 8);
        out.write(meshData, 0, meshData.length);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    // ---- the link to the phone ----

    private void watchPhone() {
        if (link != null) {
            byte[] value = link.notify.getValue();
            if (value != null && value != link.lastSeen) {
                link.lastSeen = value;
                received(value);
            }
            return;
        }
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        AdvertiseData advertisement = advertiser.getLastAdvertisingData();
        if (advertisement == null || advertisement == answered || phone == null) {
            return;
        }
        for (Map.Entry<ParcelUuid, byte[]> entry : advertisement.getServiceData().entrySet()) {
            byte[] data = entry.getValue();
            if (entry.getKey().toString().substring(4, 8).equalsIgnoreCase(meshGroupId) && data.length > 1
                    && data[1] == nodeId) {
                answered = advertisement;
                join();
                return;
            }
        }
    }

    private void join() {
        BluetoothGattServer server = ReflectionHelpers.getField(phone, "gattServer");
        BluetoothGattService qpp = server == null ? null : server.getService(QPP_SERVICE);
        if (qpp == null) {
            return;
        }
        link = new Link(server, qpp);
        joins++;
        link.shadow.notifyConnection(device);
        BluetoothGattDescriptor cccd = link.notify.getDescriptor(CCCD);
        link.shadow.getGattServerCallback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        byte[] handshake = new byte[19];
        handshake[0] = 6;
        handshake[2] = nodeId;
        System.arraycopy(challenge, 0, handshake, 3, 16);
        byte[] before = link.notify.getValue();
        write(handshake);
        byte[] reply = link.notify.getValue();
        link.lastSeen = reply;
        if (reply == before || reply == null || reply.length != 19 || reply[0] != 7
                || !Arrays.equals(aes(Cipher.ENCRYPT_MODE, challenge), Arrays.copyOfRange(reply, 3, 19))) {
            drop();
        }
    }

    private void write(byte[] value) {
        link.shadow.notifyOnCharacteristicWriteRequest(device, ++requestId, link.write, false, true, 0, value);
    }

    private void drop() {
        Link current = link;
        link = null;
        if (current != null) {
            current.shadow.notifyDisconnection(device);
        }
    }

    /** One frame the phone notified to this speaker, for it or, relayed through the mesh, for its group. */
    private void received(byte[] encrypted) {
        if (encrypted.length != 16) {
            return;
        }
        byte[] frame = aes(Cipher.DECRYPT_MODE, encrypted);
        if (frame[0] == 0x0C) {
            drop();
        } else if (frame[0] == 2) {
            StandInMeshSpeaker node = nodeOfGroup(frame[2]);
            int index = frame[3];
            if (node == null || index < 0 || index >= buffers.length) {
                return;
            }
            boolean read = frame[4] == 4 && frame[6] == 1 && frame[7] == 0 && frame[8] == 0;
            if (!read) {
                int length = Math.max(0, Math.min(frame[4] - 1, 10));
                node.keep(index, Arrays.copyOfRange(frame, 6, 6 + length), 0);
            }
            byte[] answer = new byte[16];
            answer[0] = 0x0B;
            answer[3] = node.nodeId;
            answer[4] = (byte) index;
            answer[6] = 8;
            System.arraycopy(node.buffers[index], 0, answer, 7, 8);
            write(aes(Cipher.ENCRYPT_MODE, answer));
        } else if (frame[0] == 3 && (frame[2] & 0xFF) == GROUP_NODE) {
            for (StandInMeshSpeaker node : groupInRange()) {
                node.groupCommand(frame[3], frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, 9));
            }
        }
    }

    /** Group commands: 80 volume, 90 colour (r g b), 91 white (level), 93 light off. */
    private void groupCommand(int index, int command, byte[] value) {
        if (index == 0 && command == 0x80) {
            buffers[0][5] = value[2];
        } else if (index == 1 && command == 0x90) {
            keep(1, new byte[]{0, value[0], value[1], value[2]}, 0);
        } else if (index == 1 && command == 0x91) {
            keep(1, new byte[]{value[2], 0, 0, 0}, 0);
        } else if (index == 1 && command == 0x93) {
            keep(1, new byte[]{0, 0, 0, 0}, 0);
        }
    }

    private void keep(int index, byte[] value, int at) {
        for (int i = 0; i < value.length && at + i < 8; i++) {
            if (value[i] != (byte) 0xFF) {
                buffers[index][at + i] = value[i];
            }
        }
    }

    private List<StandInMeshSpeaker> groupInRange() {
        List<StandInMeshSpeaker> group = new ArrayList<>();
        synchronized (StandInMeshSpeaker.class) {
            for (StandInMeshSpeaker speaker : AIR) {
                if (speaker.meshGroupId.equalsIgnoreCase(meshGroupId)) {
                    group.add(speaker);
                }
            }
        }
        return group;
    }

    private StandInMeshSpeaker nodeOfGroup(byte node) {
        for (StandInMeshSpeaker speaker : groupInRange()) {
            if (speaker.nodeId == node) {
                return speaker;
            }
        }
        return null;
    }

    /** AES-128 on one 16-byte block with the mesh key (hex) that PrivateData holds. */
    private byte[] aes(int mode, byte[] block) {
        try {
            String hex = PrivateData.loadKey(context);
            byte[] key = new byte[hex.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- state, as tests read it ----

    public boolean isJoined() {
        return link != null;
    }

    /** How many times the phone has joined the mesh through this speaker. */
    public int getJoins() {
        return joins;
    }

    public int getVolume() {
        return buffers[0][5] & 0xFF;
    }
}
