package com.jalrarix.monsterble.standin;

/*
 * Stand-in for a speaker: a Bluetooth LE speaker, a device these machines don't have. It lives on the
 * Robolectric side only (stubs/test) and works through Robolectric's Bluetooth shadows:
 * - it advertises like a speaker to the running scans (ShadowBluetoothLeScanner's active scans), over and
 *   over while in range: the vendor service UUID, the manufacturer data "status, cid, pid, gid" (status byte
 *   and cid type byte as the manufacturer id, then the low two cid bytes, the 3-byte pid and gid) and its
 *   name, with an RSSI; each advertisement carries its state of that moment;
 * - it answers a GATT connection (ShadowBluetoothDevice's connection interceptor, ShadowBluetoothGatt) with
 *   the vendor services d0ff-d8ff (base 616b445f-a99d-c28d-3045-11a4XXXX0000) and device information
 *   180A/2A28; every notifiable characteristic carries the CCCD 0x2902, and it notifies only once the app
 *   has written that descriptor;
 * - it keeps a speaker's state (power, volume, source and radio, EQ, light, clock, alarms, name, pid/gid),
 *   changes it on the app's writes in the byte layout the app's parser reads (a 0xFF byte leaves a field
 *   as it is), answers reads from it and notifies the changed characteristic with it. The uart group
 *   config command (01 pid pid pid gid gid gid) is acknowledged with the uart notification E0 01; a
 *   speaker made droppingGroupConfig() loses that command (no change, no acknowledgement). While it is an
 *   Rx of a group (its group id is a real id and not its own pid), its audio comes from the Tx: it reports
 *   system_state as its power state (status 0x80, on FAEA or standby AEBF), not a source of its own; as a
 *   Tx, or in no group, it reports its source.
 * Nothing it returns is canned: all comes from its creation state and from what the app wrote.
 *
 * Use: with the phone's Bluetooth on (shadowOf(BluetoothAdapter).setEnabled(true)),
 * StandInSpeaker.inRange(context, StandInSpeaker.RR4, "Kitchen", "00:11:22:33:44:55", -50). The app's
 * bound BluetoothLeService is created by Robolectric itself (robolectric.bindRealServices, set in pom.xml).
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInSpeaker {

    /** Model type codes: the top byte of the advertised cid, as DeviceStatusRecord.getConfigType reads it. */
    public static final int GLO = 0x01, SOLARA = 0x02, RR4 = 0x0B, RRX_CHANGE = 0x0C, GLO_SOLARA_FLAME = 0x0E,
            PA = 0x13, DECORA = 0x14, LIU_RETRO = 0x15, RRX = 0x18, RR4_ANZ = 0x19, RR270 = 0x1A, PAX600 = 0x1D,
            RR360 = 0x1E;

    /** The group id of a speaker in no group (BleDeviceManager.isValidGroup, UngroupBuilder). */
    public static final int NO_GROUP = 0xFEFEFE;

    // Characteristic layout: one characteristic per vendor service, UUID = service base with 0001 at the end.
    static final String SYSTEM_STATE = "d0ff", VOLUME = "d1ff", EQ = "d2ff", LIGHT = "d3ff", HL_VOLUME = "d4ff",
            CLOCK = "d5ff", ALARM = "d6ff", EXT_COM = "d7ff", UART = "d8ff";
    private static final String[] VENDOR_SERVICES = {SYSTEM_STATE, VOLUME, EQ, LIGHT, HL_VOLUME, CLOCK, ALARM,
            EXT_COM, UART};
    private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static UUID serviceUuid(String shortId) {
        return UUID.fromString("616b445f-a99d-c28d-3045-11a4" + shortId + "0000");
    }

    static UUID characteristicUuid(String shortId) {
        return UUID.fromString("616b445f-a99d-c28d-3045-11a4" + shortId + "0001");
    }

    private final BluetoothManager manager;
    private final BluetoothDevice device;
    private final BluetoothLeScanner scanner;
    private final Handler air = new Handler(Looper.getMainLooper());

    // advertised identity
    private final String address;
    private final int type;
    private int cidLow = 0x0001;
    private int pid;
    private int gid = NO_GROUP;
    private String name;
    private int rssi;

    // speaker state
    private boolean power = true;
    private int volume = 0x0A;
    private final byte[] tones = new byte[8];
    private final byte[] eq = new byte[7];
    private final byte[] light = {0, 0, 0, 0, 0, 1, 50};
    private final byte[] clock = new byte[6];
    private final byte[] alarms = new byte[6];
    private int sourceStatus = 0x81;
    private int sourceValue = 0xFBEB;
    private int fmFrequency = 875;
    private int amFrequency = 520;
    private int noaaChannel = 1;
    private int sourceIndex = 10;
    private final Map<Integer, Integer> fmPresets = new HashMap<>();
    private final Map<String, byte[]> raw = new HashMap<>();
    private final String firmware = "1.1.0";
    private boolean dropsGroupConfig;
    private byte[] lastUartCommand;

    private Link link;

    private StandInSpeaker(Context context, int type, String name, String address, int rssi) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        this.type = type;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        // a per-device id taken from the low three bytes of the address
        String[] parts = address.split(":");
        for (int i = parts.length - 3; i < parts.length; i++) {
            pid = (pid << 8) | Integer.parseInt(parts[i], 16);
        }
        raw.put(HL_VOLUME, new byte[0]);
        raw.put(EXT_COM, new byte[0]);
        device = adapter.getRemoteDevice(address);
        scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onGattConnection);
    }

    /**
     * Puts a speaker of the given model type (RR4, PA, ...) in range: from now on it advertises its current
     * state to the running scans, and accepts GATT connections.
     */
    public static StandInSpeaker inRange(Context context, int type, String name, String address, int rssi) {
        StandInSpeaker speaker = new StandInSpeaker(context, type, name, address, rssi);
        onAir(speaker);
        return speaker;
    }

    // ---- creation state ----

    public synchronized StandInSpeaker withIds(int pid, int gid) {
        this.pid = pid;
        this.gid = gid;
        return this;
    }

    /** A speaker that loses the group config command: it keeps its ids and sends no acknowledgement. */
    public synchronized StandInSpeaker droppingGroupConfig() {
        dropsGroupConfig = true;
        return this;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    // ---- advertising ----

    /*
     * The air: the speakers in range take turns, one advertisement every AIR_TICK_MS on the main looper, each
     * in its own message, as a phone receives them one by one (a burst of results at once would let the app
     * drop all but the last, BleDeviceManager.sendScanData). Every advertisement carries the speaker's state
     * of that moment, so a scan started later sees the current state.
     */
    private static final long AIR_TICK_MS = 50;
    private static final List<StandInSpeaker> AIR = new ArrayList<>();
    private static final Runnable TICK = StandInSpeaker::tick;
    private static Handler airHandler;
    private static int turn;

    private static synchronized void onAir(StandInSpeaker speaker) {
        // A new main looper, or one reset between tests, has dropped the tick: the speakers left over go.
        if (airHandler == null || airHandler.getLooper() != Looper.getMainLooper() || !airHandler.hasCallbacks(TICK)) {
            AIR.clear();
            airHandler = new Handler(Looper.getMainLooper());
            airHandler.post(TICK);
        }
        AIR.add(speaker);
    }

    private static void tick() {
        StandInSpeaker next;
        synchronized (StandInSpeaker.class) {
            if (AIR.isEmpty()) {
                return;
            }
            next = AIR.get(turn++ % AIR.size());
            airHandler.postDelayed(TICK, AIR_TICK_MS);
        }
        next.advertise();
    }

    /** Hands one advertisement of the current state to each running scan whose filters take it. */
    private void advertise() {
        ScanResult result;
        synchronized (this) {
            result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), rssi,
                    SystemClock.elapsedRealtimeNanos());
        }
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the 128-bit system_state service UUID, manufacturer data and the complete local name. */
    private byte[] advertisingBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        UUID uuid = serviceUuid(SYSTEM_STATE);
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
        }
        int status = power ? 0x80 : 0;
        out.write(11);
        out.write(0xFF);
        out.write(status);
        out.write(type);
        out.write(cidLow >> 8);
        out.write(cidLow);
        out.write(pid >> 16);
        out.write(pid >> 8);
        out.write(pid);
        out.write(gid >> 16);
        out.write(gid >> 8);
        out.write(gid);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    // ---- GATT ----

    private void onGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final Link newLink = new Link(gatt, shadow, shadow.getGattCallback());
        for (BluetoothGattService service : newLink.services.values()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadow.setRssi(rssi);
        shadow.setGattCallback(newLink);
        // A device answers the connection request later, never inside connectGatt itself.
        air.post(() -> shadow.notifyConnection(address));
    }

    private void dropConnectedState() {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        synchronized (devices) {
            devices.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        }
    }

    /** One GATT connection: the services it discovered and the app's callback behind the speaker's. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<String, BluetoothGattService> services = new HashMap<>();
        final Set<UUID> subscribed = new HashSet<>();

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            for (String id : VENDOR_SERVICES) {
                int properties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                if (!UART.equals(id)) {
                    properties |= BluetoothGattCharacteristic.PROPERTY_READ;
                }
                BluetoothGattService service = new BluetoothGattService(serviceUuid(id),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid(id),
                        properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                characteristic.setValue(UART.equals(id) ? new byte[0] : stateOf(id));
                service.addCharacteristic(characteristic);
                services.put(id, service);
            }
            BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(SOFTWARE_REVISION,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            revision.setValue(firmware.getBytes(StandardCharsets.US_ASCII));
            info.addCharacteristic(revision);
            services.put("180a", info);
        }

        BluetoothGattCharacteristic characteristic(String id) {
            return services.get(id).getCharacteristic(characteristicUuid(id));
        }

        /** Notifies the value when the app subscribed to the characteristic. */
        void publish(String id, final byte[] value) {
            final BluetoothGattCharacteristic characteristic = characteristic(id);
            if (subscribed.contains(characteristic.getUuid())) {
                deliver(characteristic, value, () -> app.onCharacteristicChanged(gatt, characteristic, value));
            }
        }

        /**
         * Hands the app a value in the characteristic (the app reads it from there), then puts back what the
         * app had set in it, so that a write the app queued with that object still sends the app's bytes.
         */
        void deliver(BluetoothGattCharacteristic characteristic, byte[] value, Runnable callback) {
            byte[] appValue = characteristic.getValue();
            characteristic.setValue(value);
            callback.run();
            characteristic.setValue(appValue);
        }

        /** A read is answered with the speaker's state. */
        byte[] answer(BluetoothGattCharacteristic c) {
            return SOFTWARE_REVISION.equals(c.getUuid()) ? firmware.getBytes(StandardCharsets.US_ASCII)
                    : stateOf(c.getUuid().toString().substring(28, 32));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (StandInSpeaker.this) {
                    link = this;
                }
                dropConnectedState();
                ShadowBluetoothManager shadowManager = Shadow.extract(manager);
                shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (StandInSpeaker.this) {
                    if (link == this) {
                        link = null;
                    }
                }
                dropConnectedState();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] state = answer(c);
            deliver(c, state, () -> app.onCharacteristicRead(g, c, state, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(c, answer(c), () -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            String id = c.getUuid().toString().substring(28, 32);
            received(this, id, written == null ? new byte[0] : written.clone());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                byte[] value = d.getValue();
                if (value != null && value.length > 0 && value[0] != 0) {
                    subscribed.add(d.getCharacteristic().getUuid());
                } else {
                    subscribed.remove(d.getCharacteristic().getUuid());
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    // ---- the speaker's own controls ----

    /** The volume knob on the speaker: sets the volume byte (mute in the top bit) and notifies it. */
    public void turnVolume(int volumeByte) {
        Link current;
        synchronized (this) {
            volume = volumeByte & 0xFF;
            current = link;
        }
        if (current != null) {
            current.publish(VOLUME, stateOf(VOLUME));
        }
    }

    // ---- the speaker's behaviour ----

    /** Applies one write of the app, then answers on the same link. */
    private void received(Link from, String id, byte[] bytes) {
        byte[] acknowledgement = null;
        synchronized (this) {
            switch (id) {
                case SYSTEM_STATE:
                    if (bytes.length != 4) {
                        return;
                    }
                    int status = bytes[0] & 0xFF;
                    int value = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
                    if (status == 0x80) {
                        if (value == 0xAEBF || value == 0xFAEA) {
                            power = value == 0xFAEA;
                        }
                    } else {
                        selectSource(status, value);
                    }
                    break;
                case VOLUME:
                    if (bytes.length != 1 && bytes.length != 3 && bytes.length != 9) {
                        return;
                    }
                    if (bytes[0] != (byte) 0xFF) {
                        volume = bytes[0] & 0xFF;
                    }
                    if (bytes.length == 9) {
                        keepUnlessFF(Arrays.copyOfRange(bytes, 1, 9), tones);
                    }
                    break;
                case EQ:
                    if (!keepUnlessFF(bytes, eq)) {
                        return;
                    }
                    break;
                case LIGHT:
                    if (!keepUnlessFF(bytes, light)) {
                        return;
                    }
                    break;
                case CLOCK:
                    if (!keepUnlessFF(bytes, clock)) {
                        return;
                    }
                    break;
                case ALARM:
                    if (!keepUnlessFF(bytes, alarms)) {
                        return;
                    }
                    break;
                case HL_VOLUME:
                case EXT_COM:
                    raw.put(id, bytes);
                    break;
                case UART:
                    lastUartCommand = bytes;
                    if (bytes.length == 7 && bytes[0] == 0x01 && dropsGroupConfig) {
                        return;
                    } else if (bytes.length == 7 && bytes[0] == 0x01) {
                        // group config: 01, pid (3 bytes), gid (3 bytes), as DeviceStatusRecord.buildPayload lays it out
                        pid = ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
                        gid = ((bytes[4] & 0xFF) << 16) | ((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF);
                        acknowledgement = new byte[]{(byte) 0xE0, 0x01};
                    } else if (bytes.length >= 1 && bytes[0] == 0x02) {
                        // rename: 02 then the name bytes (DeviceStatusRecord.encodeName)
                        name = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
                        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
                    } else if (bytes.length == 2 && bytes[0] == 0x50) {
                        fmPresets.put((int) bytes[1], fmFrequency);
                    } else if (bytes.length == 2 && bytes[0] == 0x40 && fmPresets.containsKey((int) bytes[1])) {
                        selectSource(0x84, fmPresets.get((int) bytes[1]));
                        id = SYSTEM_STATE;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        if (UART.equals(id)) {
            if (acknowledgement != null) {
                from.publish(UART, acknowledgement);
            }
        } else {
            from.publish(id, stateOf(id));
        }
    }

    private void selectSource(int status, int value) {
        sourceStatus = status;
        if (value == 0xFFFF) {
            return;
        }
        if (status == 0x84) {
            fmFrequency = value;
        } else if (status == 0x85) {
            amFrequency = value;
        } else if (status == 0x86) {
            noaaChannel = value;
        } else {
            sourceValue = value;
        }
    }

    /** An Rx of a group: its group id is a real one (BleDeviceManager.isValidGroup) and not its own pid. */
    private boolean isRx() {
        return gid != pid && gid != NO_GROUP && gid != 0xEFEFEF && gid != 0;
    }

    /** Copies each byte that is not 0xFF; false when the lengths differ (the write is ignored). */
    private static boolean keepUnlessFF(byte[] bytes, byte[] into) {
        if (bytes.length != into.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != (byte) 0xFF) {
                into[i] = bytes[i];
            }
        }
        return true;
    }

    /** A characteristic's value as the speaker reports it, read from its state. */
    private synchronized byte[] stateOf(String id) {
        switch (id) {
            case SYSTEM_STATE:
                if (!power || isRx()) {
                    int state = power ? 0xFAEA : 0xAEBF;
                    return new byte[]{(byte) 0x80, (byte) (state >> 8), (byte) state, (byte) sourceIndex};
                }
                int value = sourceStatus == 0x84 ? fmFrequency : sourceStatus == 0x85 ? amFrequency
                        : sourceStatus == 0x86 ? noaaChannel : sourceValue;
                return new byte[]{(byte) sourceStatus, (byte) (value >> 8), (byte) value, (byte) sourceIndex};
            case VOLUME:
                if (type == PA || type == PAX600) {
                    byte[] frame = new byte[9];
                    frame[0] = (byte) volume;
                    System.arraycopy(tones, 0, frame, 1, 8);
                    return frame;
                }
                return new byte[]{(byte) volume, 0, 0};
            case EQ:
                return eq.clone();
            case LIGHT:
                return light.clone();
            case CLOCK:
                return clock.clone();
            case ALARM:
                return alarms.clone();
            default:
                return raw.get(id).clone();
        }
    }

    // ---- state, as tests read it ----

    public String getAddress() {
        return address;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized int getPid() {
        return pid;
    }

    public synchronized int getGroupId() {
        return gid;
    }

    public synchronized boolean isPowerOn() {
        return power;
    }

    /** The volume byte as last set: level in the low 7 bits, mute in the top bit. */
    public synchronized int getVolume() {
        return volume;
    }

    /** system_state status byte of the selected source (0x81 BT, 0x82 AUX, 0x84 FM, 0x85 AM, 0x86 NOAA, ...). */
    public synchronized int getSourceStatus() {
        return sourceStatus;
    }

    public synchronized int getFmFrequency() {
        return fmFrequency;
    }

    public synchronized int getAmFrequency() {
        return amFrequency;
    }

    public synchronized int getNoaaChannel() {
        return noaaChannel;
    }

    public synchronized byte[] getEq() {
        return eq.clone();
    }

    public synchronized byte[] getLight() {
        return light.clone();
    }

    public synchronized byte[] getClock() {
        return clock.clone();
    }

    public synchronized byte[] getAlarms() {
        return alarms.clone();
    }

    public synchronized byte[] getLastUartCommand() {
        return lastUartCommand == null ? null : lastUartCommand.clone();
    }

    public synchronized boolean isConnected() {
        return link != null;
    }
}
