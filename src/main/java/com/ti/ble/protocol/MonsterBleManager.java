/*
 * Process-wide singleton that owns the BLE scanner, a Bluetooth availability checker and one
 * active BleController, and forwards every device command and query to that controller under a
 * shared lock. When there is no controller, commands do nothing and queries return neutral
 * defaults. init starts a BleDeviceManager at once. When no controller exists, a main-thread
 * message chain scans for two seconds and uses parseModel's classification of the results to pick
 * MeshManager or BleDeviceManager, then hands over listeners queued meanwhile. Product-model
 * checks and the RR270/RR360 nearby filter are built on getProductModel, and release tears
 * everything down so init can run again.
 */
package com.ti.ble.protocol;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.jalrarix.monsterble.fragment.GroupFragment;
import com.ti.ble.bluetoothLe.BleDeviceManager;
import com.ti.ble.bluetoothLe.GattUuidUtils;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleController;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.MonsterBleDeviceModel;
import support.ble.scan.core.BleScanner;
import support.ble.scan.core.BluetoothChecker;
import lib.util.common.AppUtil;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonsterBleManager {
    /**
     * Created lazily in getInstance; the null check runs once outside and once inside the class
     * monitor so that only the first caller constructs it.
     */
    private static MonsterBleManager instance;

    private MonsterBleManager() {
    }

    public static MonsterBleManager getInstance() {
        if (instance == null) {
            synchronized (MonsterBleManager.class) {
                if (instance == null) {
                    instance = new MonsterBleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set by init and passed to every controller built later; release keeps it, and release
     * returns early when it is still null.
     */
    private Context context;
    /**
     * Shared with whichever controller is active; its results arrive through scanCallback below.
     */
    private BleScanner scanner;
    private BluetoothChecker bluetoothChecker;
    /**
     * The single active controller, BleDeviceManager or MeshManager, read and replaced under lock;
     * null before init, after release, and while checkScanOver has still to choose one.
     */
    private BleController controller;
    private BleDevice currentDevice;
    /**
     * Only checkScanOver sets this true, when it builds a controller; init clears it, so it stays
     * false while the controller made by init is in place.
     */
    private boolean ready;
    private boolean initialized = false;
    /**
     * Guards controller, the hasMesh/hasBluetooth flags and the hand-off of queued listeners; init
     * and release also synchronize on the manager itself.
     */
    private final Object lock = new Object();
    private boolean paused = false;

    private List<ScanStateListener> scanListeners = new CopyOnWriteArrayList<>();
    /**
     * These four lists queue listeners added while no controller exists, and checkScanOver passes
     * them to the controller it creates; copy-on-write lets them be iterated while other threads
     * add or remove.
     */
    private List<DataReceiveListener> dataListeners = new CopyOnWriteArrayList<>();
    private List<UpdateListener> commandListeners = new CopyOnWriteArrayList<>();
    private List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private List<DeviceAddressListener> deviceListeners = new CopyOnWriteArrayList<>();
    private Handler handler;

    /**
     * Set by scanCallback only while there is no controller, and read by checkScanOver, which
     * prefers mesh when both flags are set.
     */
    private boolean hasMesh = false;
    private boolean hasBluetooth = false;

    /**
     * With a controller, every scan result is passed on to it; without one, a result is only
     * classified by parseModel to set hasMesh or hasBluetooth.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            synchronized (lock) {
                if (controller == null) {
                    // A null result or a result without a scan record yields others here rather
                    // than an exception.
                    MonsterBleDeviceModel monsterBleDeviceModel = parseModel(result);
                    if (monsterBleDeviceModel == MonsterBleDeviceModel.mesh) {
                        hasMesh = true;
                    } else if (monsterBleDeviceModel == MonsterBleDeviceModel.bluetoothLe) {
                        hasBluetooth = true;
                    }
                } else {
                    // Once a controller exists it receives every result and the two flags stop
                    // changing.
                    controller.handleScanResult(result);
                }
            }
        }
    };

    /**
     * Runs the startup chain on the main looper: 101 checks the adapter and posts 100, 100 starts
     * scanning and posts 102 after 2000 ms, and 102 picks a controller. The weak reference means a
     * collected manager makes pending messages return without effect.
     */
    private static final class ControllerHandler extends Handler {

        private final WeakReference<com.ti.ble.protocol.MonsterBleManager> manager;

        private ControllerHandler(com.ti.ble.protocol.MonsterBleManager monsterBleManager) {
            super(Looper.getMainLooper());
            manager = new WeakReference<>(monsterBleManager);
        }

        @Override
        public void handleMessage(Message msg) {
            com.ti.ble.protocol.MonsterBleManager manager = this.manager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                // After release the scanner is null, so the message is ignored and no 102 check is
                // posted.
                case 100: {
                    if (manager.scanner != null) {
                        manager.scanner.setScanning(-1, true);
                        // The 2000 ms delay gives scanCallback time to set hasMesh or hasBluetooth
                        // before checkScanOver reads them.
                        sendEmptyMessageDelayed(102, 2000);
                        manager.resetScan();
                    }
                    break;
                }
                case 102: {
                    manager.checkScanOver();
                    break;
                }
                case 101: {
                    manager.checkBluetoothPower();
                    break;
                }
            }
        }
    }

    private void resetScan() {
    }

    private void checkScanOver() {
        synchronized (lock) {
            // A controller already in place, such as the one init creates, is kept; scan results
            // are not evaluated again.
            if (controller != null) {
                return;
            }
            Logger.log("scanOverCheck --> hasMesh = " + hasMesh + ", hasBluetooth = " + hasBluetooth);
            // Mesh has priority: if both a mesh advertisement and a vendor-UUID device were seen,
            // a MeshManager is built. With neither, ready becomes false and no controller exists,
            // so commands remain no-ops until another scan.
            if (hasMesh) {
                controller = new MeshManager(context, scanner);
                controller.start();
                ready = true;
            } else if (hasBluetooth) {
                controller = new BleDeviceManager(context, scanner);
                controller.start();
                ready = true;
            } else {
                ready = false;
            }
            // Replays the queued listeners into the new controller; the queues are not cleared
            // here.
            if (controller != null) {
                if (!dataListeners.isEmpty()) {
                    for (DataReceiveListener listener : dataListeners) {
                        controller.addDataListener(listener);
                    }
                }
                if (!commandListeners.isEmpty()) {
                    for (UpdateListener listener : commandListeners) {
                        controller.addCommandListener(listener);
                    }
                }
                if (!deviceListeners.isEmpty()) {
                    for (DeviceAddressListener listener : deviceListeners) {
                        controller.addDeviceListener(listener);
                    }
                }
                if (!connectionListeners.isEmpty()) {
                    for (ConnectionListener listener : connectionListeners) {
                        controller.addConnectionListener(listener);
                    }
                }
            }
        }
    }

    private void checkBluetoothPower() {
        // The non-short-circuit & evaluates both checks; for example, an adapter that is available
        // but disabled yields false and a retry.
        boolean isBluetoothReady = bluetoothChecker.isAvailable() & bluetoothChecker.isEnabled();
        if (isBluetoothReady) {
            // Removing any pending 100 first collapses repeated triggers into one scan start 100
            // ms later.
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 100);
        } else {
            Logger.log("Bluetooth is not power on. try again after 3 sec");
            // Re-posts 101 after 2000 ms, so the check repeats until the adapter is both available
            // and enabled.
            handler.sendEmptyMessageDelayed(101, 2 * 1000);
        }
    }

    /**
     * A result is bluetoothLe if any advertised service UUID passes
     * GattUuidUtils.isVendorServiceUuid. Otherwise it is mesh if a service-data entry longer than
     * 23 bytes has -119 at both index 22 and index 23, and others in every remaining case,
     * including a thrown exception. A record that matches both tests counts as bluetoothLe because
     * the UUID test runs first.
     */
    private MonsterBleDeviceModel parseModel(ScanResult result) {
        if (result == null) {
            return MonsterBleDeviceModel.others;
        }
        if (result.getScanRecord() == null) {
            return MonsterBleDeviceModel.others;
        }
        try {
            //test bluetooth le
            List<ParcelUuid> parcelUuidList = result.getScanRecord().getServiceUuids();
            if (parcelUuidList != null) {
                for (ParcelUuid parcelUuid : parcelUuidList) {
                    if (GattUuidUtils.isVendorServiceUuid(parcelUuid.getUuid())) {
                        return MonsterBleDeviceModel.bluetoothLe;
                    }
                }
            }
            //test mesh
            Logger.log("manufacturer = " + result.getScanRecord().getManufacturerSpecificData());

            // Service data is examined only when no vendor UUID matched; a record with no service
            // data map is others.
            Map<ParcelUuid, byte[]> parcelUuids = result.getScanRecord().getServiceData();
            if (parcelUuids == null) {
                return MonsterBleDeviceModel.others;
            }
            Set<ParcelUuid> parcelUuidSet = parcelUuids.keySet();
            for (ParcelUuid parcelUuid : parcelUuidSet) {
                byte[] uuidServiceData = result.getScanRecord().getServiceData(parcelUuid);
                if (uuidServiceData != null) {
                    // The length must exceed 23 so that index 23 exists; an entry of exactly 23
                    // bytes is skipped.
                    if (uuidServiceData.length > 23) {
                        if (uuidServiceData[22] == -119 && uuidServiceData[23] == -119) {
                            Logger.log("it is mesh, uuidServiceData = " + AppUtil.bytesToHex(uuidServiceData));
                            return MonsterBleDeviceModel.mesh;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is printed and falls through to others, so a malformed advertisement
            // does not escape into the scan callback.
            e.printStackTrace();
        }
        return MonsterBleDeviceModel.others;
    }

    /**
     * Does nothing after the first call until release clears initialized. It builds the checker,
     * scanner and handler, then starts a BleDeviceManager right away, so the forwarding methods
     * work without waiting for the scan-based choice.
     */
    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // Set before the rest of setup; because the method is synchronized on the manager, a
        // concurrent second call waits and then returns.
        initialized = true;
        ready = false;
        this.context = context;
        bluetoothChecker = new BluetoothChecker(context);
        scanner = new BleScanner(scanCallback, bluetoothChecker);
        handler = new ControllerHandler(this);
        synchronized (lock) {
            // Assigned and started under lock, so scanCallback on another thread sees either no
            // controller or a started one.
            controller = new BleDeviceManager(context, scanner);
            controller.start();
        }
    }

    /**
     * Only stored here; getCurrentDevice and initDecoraControl read it, and it is not passed to
     * the controller.
     */
    public void setCurrentDevice(BleDevice current) {
        currentDevice = current;
    }

    /**
     * With a controller, the listener goes straight to it and is not queued; without one, it is
     * queued once, duplicates ignored, for checkScanOver. The data, device and connection add
     * methods follow the same rule.
     */
    public void addCommandListener(UpdateListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.addCommandListener(listener);
            } else if (!commandListeners.contains(listener)) {
                commandListeners.add(listener);
            }
        }
    }

    public void addDataListener(DataReceiveListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.addDataListener(listener);
            } else if (!dataListeners.contains(listener)) {
                dataListeners.add(listener);
            }
        }
    }

    public void addDeviceListener(DeviceAddressListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.addDeviceListener(listener);
            } else if (!deviceListeners.contains(listener)) {
                deviceListeners.add(listener);
            }
        }
    }

    /**
     * Not guarded by lock and kept only in this class's own list; duplicates are ignored.
     */
    public void addScanListener(ScanStateListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.addConnectionListener(listener);
            } else if (!connectionListeners.contains(listener)) {
                connectionListeners.add(listener);
            }
        }
    }

    /**
     * Removes from the controller and also from the queue whatever the controller state, so a
     * listener queued earlier is not replayed later.
     */
    public void removeCommandListener(UpdateListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.removeCommandListener(listener);
            }
        }
        commandListeners.remove(listener);
    }

    public void removeDataListener(DataReceiveListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.removeDataListener(listener);
            }
        }
        dataListeners.remove(listener);
    }

    /**
     * The queue is updated only when no controller exists.
     */
    public void removeDeviceListener(DeviceAddressListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.removeDeviceListener(listener);
            } else {
                deviceListeners.remove(listener);
            }
        }
    }

    public void removeScanListener(ScanStateListener listener) {
        scanListeners.remove(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        synchronized (lock) {
            if (controller != null) {
                controller.removeConnectionListener(listener);
            } else {
                connectionListeners.remove(listener);
            }
        }
    }

    /**
     * Find-me is mesh-only: with a BleDeviceManager or no controller the call does nothing.
     */
    public void controlSendFindMe(String address) {
        synchronized (lock) {
            if (controller != null && controller instanceof MeshManager) {
                ((MeshManager) controller).controlSendFindMe(address);
            }
        }
    }

    /**
     * Like every forwarding method in this class, a call made without a controller is dropped
     * silently, and nothing is queued for later.
     */
    public void recallPreset(String address, byte value) {
        synchronized (lock) {
            if (controller != null) {
                controller.recallPreset(address, value);
            }
        }
    }

    public void sendLightFrame(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7) {
        synchronized (lock) {
            if (controller != null) {
                controller.sendLightFrame(address, value1, value2, value3, value4, value5, value6, value7);
            }
        }
    }

    public void setFmFrequency(String address, int value) {
        synchronized (lock) {
            if (controller != null) {
                controller.setFmFrequency(address, value);
            }
        }
    }

    public void saveDeviceName(String address, String text) {
        synchronized (lock) {
            if (controller != null) {
                controller.saveDeviceName(address, text);
            }
        }
    }

    public void scanStation(String address, boolean value) {
        synchronized (lock) {
            if (controller != null) {
                controller.scanStation(address, value);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            if (controller != null) {
                controller.setEnabled(enabled);
            }
        }
    }

    /**
     * Clears initialized first so that init may run again. It then releases and drops the
     * controller under lock, stops any active scan, and clears the checker, scanner and handler
     * while keeping context.
     */
    public synchronized void release() {
        if (!initialized) {
            return;
        }
        initialized = false;
        if (context == null) {
            return;
        }
        synchronized (lock) {
            if (controller != null) {
                // Released under lock, so no forwarding call runs against the controller while it
                // is being released.
                controller.release();
                controller = null;
            }
        }
        if (bluetoothChecker != null) {
            bluetoothChecker = null;
        }
        if (scanner != null) {
            if (scanner.isScanning()) {
                scanner.setScanning(-1, false);
            }
            scanner = null;
        }
        handler = null;
    }

    public void removeDevice(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.removeDevice(address);
            }
        }
    }

    /**
     * For a PA product the value becomes the first of nine volume bytes and the other eight are
     * -1; for example, value 20 is sent as setVolumes with 20 followed by eight -1 bytes. Other
     * products use controller.setVolume.
     */
    public void setVolume(String address, byte value) {
        if (isPA()) {
            setVolumes(address, value, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
        } else {
            synchronized (lock) {
                if (controller != null) {
                    controller.setVolume(address, value);
                }
            }
        }
    }

    public void setAmFrequency(String address, int value) {
        synchronized (lock) {
            if (controller != null) {
                controller.setAmFrequency(address, value);
            }
        }
    }

    public void setStandby(String address, boolean value) {
        synchronized (lock) {
            if (controller != null) {
                controller.setStandby(address, value);
            }
        }
    }

    /**
     * Bluetooth source: system_state 0x81 0xFBEB, read back by MonsterStoredDataStatus as
     * MSDSSouceModeBT.
     */
    public void selectBluetoothSource(String address) {
        selectSource(address, (byte) 0x81, 0xfbeb);
    }

    /**
     * Aux-in source: system_state 0x82 0xFCEC, read back as MSDSSouceModeAuxin.
     */
    public void selectAuxinSource(String address) {
        selectSource(address, (byte) 0x82, 0xfcec);
    }

    /**
     * USB player source: system_state 0x88, read back as MSDSSouceModeUSBPlayer.
     */
    public void switchToUsbPlayer(String address) {
        selectSource(address, (byte) 0x88, 0);
    }

    /**
     * SD player source: system_state 0x89, read back as MSDSSouceModeSDPlayer.
     */
    public void switchToSdPlayer(String address) {
        selectSource(address, (byte) 0x89, 0);
    }

    /**
     * Decora screens start from the current device's light settings: reads its light_set.
     */
    public void initDecoraControl() {
        BleDevice device = getCurrentDevice();
        // With no current device set, no light settings are requested.
        if (device != null) {
            requestLightSettings(device.getAddress());
        }
    }

    /**
     * state is a byte and code an int; the USB and SD sources pass a code of 0.
     */
    private void selectSource(String address, byte state, int code) {
        synchronized (lock) {
            if (controller != null) {
                controller.selectSource(address, state, code);
            }
        }
    }

    public void releaseDevice(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.releaseDevice(address);
            }
        }
    }

    public void requestData(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestData(address);
            }
        }
    }

    /**
     * Returns null without a controller, so callers must check before use.
     */
    public BleDeviceStore getDeviceInfo() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getDeviceInfo();
            }
        }
        return null;
    }

    /**
     * 0 is also what this returns when no controller exists.
     */
    public int getCurrentGroupId() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getCurrentGroupId();
            }
        }
        return 0;
    }

    /**
     * Read without lock; the returned controller can afterwards be replaced by getMeshController
     * or released by release.
     */
    public BleController getController() {
        return controller;
    }

    public void selectDevice(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.selectDevice(address);
            }
        }
    }

    public BleDeviceStore getMeshInfo() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getMeshInfo();
            }
        }
        return null;
    }

    /**
     * Without a controller every address reports not connected.
     */
    public boolean isConnected(String address) {
        synchronized (lock) {
            if (controller != null) {
                return controller.isConnected(address);
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no controller.
     */
    public String getCurrentGroupIdString() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getCurrentGroupIdString();
            }
        }
        return "";
    }

    public void disconnectDevice(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.disconnectDevice(address);
            }
        }
    }

    public BleDevice getConnectedDevice() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getConnectedDevice();
            }
        }
        return null;
    }

    public BleDevice getProfileByName(String address) {
        synchronized (lock) {
            if (controller != null) {
                return controller.getProfileByName(address);
            }
        }
        return null;
    }

    /**
     * Defaults to Others and keeps it when there is no controller.
     */
    public MonsterBleDeviceConfigType getConfigType(String address) {
        MonsterBleDeviceConfigType type = MonsterBleDeviceConfigType.Others;
        synchronized (lock) {
            if (controller != null) {
                type = controller.getConfigType(address);
            }
        }
        return type;
    }

    public Map<Integer, BleDeviceStore> getDeviceInfoMap() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getDeviceInfoMap();
            }
        }
        return null;
    }

    public BleDevice getProfileById(String address) {
        synchronized (lock) {
            if (controller != null) {
                return controller.getProfileById(address);
            }
        }
        return null;
    }

    public List<BleDeviceStore> getDeviceInfoList() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getDeviceInfoList();
            }
        }
        return null;
    }

    /**
     * Creates and starts a MeshManager when no mesh controller exists; a BleDeviceManager in its
     * place (init creates one) is released first, so the cast cannot fail.
     */
    public MeshManager getMeshController() {
        synchronized (lock) {
            if (!(controller instanceof MeshManager)) {
                if (controller != null) {
                    controller.release();
                }
                // Unlike checkScanOver, this does not copy queued listeners into the new
                // MeshManager.
                controller = new MeshManager(context, scanner);
                controller.start();
            }
            return (MeshManager) controller;
        }
    }

    public void requestAlarmClock(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestAlarmClock(address);
            }
        }
    }

    /**
     * Returns None without a controller, which makes every model check below return false.
     */
    public MonsterProductModelAttr getProductModel() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getProductModel();
            }
        }
        return MonsterProductModelAttr.None;
    }

    public void requestEqSettings(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestEqSettings(address);
            }
        }
    }

    public BleDeviceStore getInfo() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getInfo();
            }
        }
        return null;
    }

    public void requestGroupSettings(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestGroupSettings(address);
            }
        }
    }

    public BleDevice getDevice() {
        synchronized (lock) {
            if (controller != null) {
                return controller.getDevice();
            }
        }
        return null;
    }

    public void requestLightSettings(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestLightSettings(address);
                // Logs the current call stack with each request, recording which caller asked for
                // light settings.
                Throwable t = new Throwable();
                Logger.log(Log.getStackTraceString(t));
            }
        }
    }

    public BleDevice getCurrentDevice() {
        return currentDevice;
    }

    public void requestSystemState(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestSystemState(address);
            }
        }
    }

    public void requestVolume(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.requestVolume(address);
            }
        }
    }

    /**
     * Unsynchronized read of a flag that only checkScanOver sets true.
     */
    public boolean isReady() {
        return ready;
    }

    public void joinMeshGroup(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.joinMeshGroup(address);
            }
        }
    }

    public boolean isGloAndSolara() {
        return getProductModel() == MonsterProductModelAttr.GloAndSolara;
    }

    public void clearConfig(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.clearConfig(address);
            }
        }
    }

    public boolean isGloAndSolaraFlame() {
        return getProductModel() == MonsterProductModelAttr.GloAndSolaraFlame;
    }

    public boolean isLiuRetro() {
        return getProductModel() == MonsterProductModelAttr.LiuRetro;
    }

    /**
     * Reports mesh mode only for a MeshManager; no controller means false.
     */
    public boolean isMeshMode() {
        synchronized (lock) {
            if (controller != null) {
                return controller instanceof MeshManager;
            }
        }
        return false;
    }

    /**
     * PA changes how setVolume and setAllVolume build their frames.
     */
    public boolean isPA() {
        return getProductModel() == MonsterProductModelAttr.PA;
    }

    public void connectDevice(BleDevice device) {
        synchronized (lock) {
            if (controller != null) {
                controller.connectDevice(device);
            }
        }
    }

    public void setProductModel(MonsterProductModelAttr attr) {
        synchronized (lock) {
            if (controller != null) {
                controller.setProductModel(attr);
            }
        }
    }

    public void syncDevice(String address) {
        synchronized (lock) {
            if (controller != null) {
                controller.syncDevice(address);
            }
        }
    }

    public void storePreset(String address, byte value) {
        synchronized (lock) {
            if (controller != null) {
                controller.storePreset(address, value);
            }
        }
    }

    public void writeTwoBytes(String address, byte value1, byte value2) {
        synchronized (lock) {
            if (controller != null) {
                controller.writeTwoBytes(address, value1, value2);
            }
        }
    }

    public void setDateTime(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6) {
        synchronized (lock) {
            if (controller != null) {
                controller.setDateTime(address, value1, value2, value3, value4, value5, value6);
            }
        }
    }

    public void setEq(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7) {
        synchronized (lock) {
            if (controller != null) {
                controller.setEq(address, value1, value2, value3, value4, value5, value6, value7);
            }
        }
    }

    public void setVolumes(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7, byte value8, byte value9) {
        synchronized (lock) {
            if (controller != null) {
                controller.setVolumes(address, value1, value2, value3, value4, value5, value6, value7, value8, value9);
            }
        }
    }

    public void setNoaaChannel(String address, int value) {
        synchronized (lock) {
            if (controller != null) {
                controller.setNoaaChannel(address, value);
            }
        }
    }

    public void writeGroupConfig(String address, int value1, int value2) {
        synchronized (lock) {
            if (controller != null) {
                controller.writeGroupConfig(address, value1, value2);
            }
        }
    }

    public void setAlarmControl(String address, int value, MonsterStoredDataStatus.AlarmControlSource source) {
        synchronized (lock) {
            if (controller != null) {
                controller.setAlarmControl(address, value, source);
            }
        }
    }

    public void saveAlarmList(String address, MonsterStoredDataStatus.AlarmList alarmList) {
        synchronized (lock) {
            if (controller != null) {
                controller.saveAlarmList(address, alarmList);
            }
        }
    }

    public void writeText(String address, String text) {
        synchronized (lock) {
            if (controller != null) {
                controller.writeText(address, text);
            }
        }
    }

    public void seekStation(String address, boolean value) {
        synchronized (lock) {
            if (controller != null) {
                controller.seekStation(address, value);
            }
        }
    }

    public void clearAndRescan(boolean value) {
        // Logs the calling thread id alongside the flag.
        Logger.log("monster controller clearAndRescan = " + value + ", id = " + Thread.currentThread().getId());
        synchronized (lock) {
            if (controller != null) {
                controller.clearAndRescan(value);
            } else {
                // startScan re-enters lock, which is allowed because Java monitors are reentrant,
                // finds no controller and posts 100, starting the scan-based controller choice.
                startScan();
            }
        }
    }

    /**
     * True for any of ten product models. Each check calls getProductModel and takes lock
     * separately, and without a controller all ten return false.
     */
    public boolean isSpecialModel() {
        return isPA() || isRetroAndDecora() || isLiuRetro() || isRR4() || isRr4Anz() || isRRx() || isRRxChange() || isRR270() || isPAX600() || isRR360();
    }

    public void close() {
        synchronized (lock) {
            if (controller != null) {
                controller.close();
            }
        }
    }

    public boolean isRetroAndDecora() {
        return getProductModel() == MonsterProductModelAttr.RetroAndDecora;
    }

    public void setAllEq(byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7) {
        synchronized (lock) {
            if (controller != null) {
                controller.setAllEq(value1, value2, value3, value4, value5, value6, value7);
            }
        }
    }

    public boolean isRR360() {
        return getProductModel() == MonsterProductModelAttr.RR360;
    }

    public boolean isRR4() {
        return getProductModel() == MonsterProductModelAttr.RR4;
    }

    public boolean isPAX600() {
        return getProductModel() == MonsterProductModelAttr.PAX600;
    }

    public boolean isRR270() {
        return getProductModel() == MonsterProductModelAttr.RR270;
    }

    public boolean isRRx() {
        return getProductModel() == MonsterProductModelAttr.RRx;
    }

    public boolean isRRxChange() {
        return getProductModel() == MonsterProductModelAttr.RRxChange;
    }

    public boolean isTorchFlame() {
        return getProductModel() == MonsterProductModelAttr.TorchFlame;
    }

    public boolean isRr4Anz() {
        return getProductModel() == MonsterProductModelAttr.RR4ANZ;
    }

    public void suspend() {
        synchronized (lock) {
            if (controller != null) {
                controller.suspend();
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (controller != null) {
                controller.resume();
            }
        }
    }

    /**
     * With a controller it only delegates. Otherwise it posts 100 after 100 ms, dropping any
     * pending 100 first; the handler is used outside lock and is set only between init and
     * release.
     */
    public void startScan() {
        synchronized (lock) {
            if (controller != null) {
                controller.startScan();
                return;
            }
        }
        handler.removeMessages(100);
        handler.sendEmptyMessageDelayed(100, 100);
    }

    public void stopScan() {
        if (paused) {
            return;
        }
        synchronized (lock) {
            if (controller != null) {
                controller.stopScan();
            }
        }
    }

    /**
     * Reads the same preference key that setSavedAlarmAddress writes, with an empty string as
     * default, so the two key strings must stay identical.
     */
    public String getSavedAlarmAddress(Context context) {
        return (String) PrefUtil.get(context, "bleAddressForAppAlarm", "");
    }

    /**
     * PA products get data as the command byte of setAllVolumes followed by eight -1 bytes; other
     * products use controller.setAllVolume.
     */
    public void setAllVolume(byte data) {
        if (isPA()) {
            setAllVolumes(data, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
        } else {
            synchronized (lock) {
                if (controller != null) {
                    controller.setAllVolume(data);
                }
            }
        }
    }

    public void sendLightFrame(byte command, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6) {
        synchronized (lock) {
            if (controller != null) {
                controller.sendLightFrame(command, value1, value2, value3, value4, value5, value6);
            }
        }
    }

    public void setAllVolumes(byte command, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7, byte value8) {
        synchronized (lock) {
            if (controller != null) {
                controller.setAllVolumes(command, value1, value2, value3, value4, value5, value6, value7, value8);
            }
        }
    }

    public void selectGroup(int data) {
        synchronized (lock) {
            if (controller != null) {
                controller.selectGroup(data);
            }
        }
    }

    public void setSavedAlarmAddress(Context context, String address) {
        PrefUtil.put(context, "bleAddressForAppAlarm", address);
    }

    /**
     * While set, stopScan() does nothing: the group tasks keep the scan running so that the
     * speaker they wait for is found again; the connect tasks clear it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Mesh mode only: tells the mesh read listeners that a read pass is over.
     */
    public void notifyMeshReadOver() {
        synchronized (lock) {
            if (controller instanceof MeshManager) {
                ((MeshManager) controller).notifyMeshReadOver();
            }
        }
    }

    /**
     * Returns true on every path; its effect is on GroupFragment.pendingDevice and
     * trackConnectCount. Only RR270 and RR360 products are checked, and other models return at
     * once. An address starting with one of the seven listed prefixes counts as nearby; any other
     * address needs an average RSSI of at least -60, so -55 is nearby and -72 is not.
     */
    public static boolean recordNearestDevice(BleDevice device) {
        if (!getInstance().isRR270() && !getInstance().isRR360()) {
            return true;
        }

        boolean isNearby = true;
        if (device != null) {
            // A non-null device must have a non-null address, or startsWith throws.
            if (!(device.getAddress().startsWith("B8:7C:6F")
                    || device.getAddress().startsWith("54:27:8D")
                    || device.getAddress().startsWith("00:60:37")
                    || device.getAddress().startsWith("AC:9A:22")
                    || device.getAddress().startsWith("E0:51:24")
                    || device.getAddress().startsWith("84:C2:E4")
                    || device.getAddress().startsWith("08:7C:BE"))) {

                isNearby = device.getAverageRssi() >= -60;
            }
        }

        // only a device with an unknown address prefix and a weak signal is recorded
        if (device != null && !isNearby) {
            // While tracking, a newer object with the same address replaces the pending device and
            // other far devices are ignored; when not tracking, the first far device becomes
            // pending and starts tracking.
            if (GroupFragment.trackConnectCount) {
                if (GroupFragment.pendingDevice != null && GroupFragment.pendingDevice.getAddress().equals(device.getAddress())) {
                    GroupFragment.pendingDevice = device;
                }
            } else {
                GroupFragment.pendingDevice = device;
                GroupFragment.trackConnectCount = true;
            }
        }

        return true;
    }

    /**
     * Applies the same test as recordNearestDevice without touching GroupFragment; other product
     * models and a null device count as nearby.
     */
    public static boolean isNearbyDevice(BleDevice device) {
        if (!getInstance().isRR270() && !getInstance().isRR360()) {
            return true;
        }

        boolean isNearby = true;
        if (device != null) {
            if (!(device.getAddress().startsWith("B8:7C:6F")
                    || device.getAddress().startsWith("54:27:8D")
                    || device.getAddress().startsWith("00:60:37")
                    || device.getAddress().startsWith("AC:9A:22")
                    || device.getAddress().startsWith("E0:51:24")
                    || device.getAddress().startsWith("84:C2:E4")
                    || device.getAddress().startsWith("08:7C:BE"))) {

                isNearby = device.getAverageRssi() >= -60;
            }
        }

        return isNearby;
    }
}
