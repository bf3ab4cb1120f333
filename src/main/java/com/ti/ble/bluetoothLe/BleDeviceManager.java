/*
 * Tracks nearby BLE speakers, groups them, connects to the ones in the selected group, and sends
 * them commands over GATT. It binds a BluetoothLeService and listens for its broadcasts. Scan
 * results from handleScanResult go through a main-looper handler to onDeviceStateChanged, which
 * updates the device stores and group map through updateDeviceGroups and posts connect requests.
 * When a connection finishes service discovery, gattReceiver stores a GattServiceRegistry for the
 * address and marks the device connected. Command methods look up that registry and do nothing
 * when there isn't one. start() must run before anything else, because it creates the handler and
 * every store, and release() removes them again.
 */
package com.ti.ble.bluetoothLe;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.model.BleController;
import com.ti.ble.protocol.ConnectionListener;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.DeviceAddressListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.UpdateListener;

import lib.util.common.AppUtil;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;
import common.config.AppConfig;
import support.ble.scan.core.BleScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements BleController on top of the bound service. Most store-reading methods use the stores
 * without a null check, so they need start() to have run and release() not yet.
 */
public class BleDeviceManager implements BleController {
    /**
     * Delay in milliseconds between clearConfig posting MSG_CONNECT_TIMEOUT and the handler's
     * connect attempt for the pending address.
     */
    private static final int CONNECTION_TIMEOUT_MS = 4000;
    private final Context context;
    /**
     * Set in onServiceConnected, left null if initialize() fails, and cleared on disconnect.
     * Methods that check for null do nothing until the binding is ready.
     */
    private BluetoothLeService service;
    /**
     * Scanner that startScan and stopScan switch on and off with id -1. A null scanner just turns
     * both into no-ops.
     */
    private final BleScanner callback;

    /**
     * Scan results whose config type maps to another model are dropped in handleScanResult.
     * Changing the model through setProductModel wipes most stores.
     */
    private MonsterProductModelAttr productModel = MonsterProductModelAttr.None;

    /**
     * Every accepted advertiser, keyed by address. handleScanResult reuses an existing entry, so a
     * device keeps one model object and its request count across scans.
     */
    private BleDeviceStore knownDevices;
    /**
     * Devices not of type 0x1D. updateDeviceGroups rebuilds groupMap from this store on each call.
     */
    private BleDeviceStore discoveredDevices;
    /**
     * Devices of type 0x1D. selectGroup(7574132) fills activeDevices from this store.
     */
    private BleDeviceStore headerDevices;
    /**
     * Devices whose GATT services were discovered. isConnected tests membership here, and setName
     * and close remove entries.
     */
    private BleDeviceStore connectedDevices;
    /**
     * Devices outside any group, exposed through getInfo. addCommand and group overflow fill it,
     * and a matching group or a selection removes entries.
     */
    private BleDeviceStore wantedDevices;
    /**
     * Members of the current group that connections are aimed at, returned by getMeshInfo.
     * Non-0x1D devices cap it at 8 entries and the 0x1D path at 20.
     */
    private BleDeviceStore activeDevices;
    /**
     * Group id to member store, with the header device added first. Non-0x1D updates rebuild it
     * from scratch.
     */
    private Map<Integer, BleDeviceStore> groupMap;
    /**
     * Address to registry, created when services are discovered. Its keys are the addresses
     * commands can currently reach.
     */
    private Map<String, GattServiceRegistry> gattServices;
    /**
     * Device chosen through connectDevice(BleDevice). It is kept out of wantedDevices while
     * selected.
     */
    private BleDevice selectedDevice;
    /**
     * start() resets this to 0, and isValidGroup rejects 0. No group-based connection happens
     * until selectGroup picks a valid id.
     */
    private int currentGroupId;
    /**
     * Set by clearConfig. While it is non-null, scans connect only this address and the busy
     * listener keeps scanning. It is volatile because scan and handler threads read it.
     */
    private volatile String pendingAddress = null;
    /**
     * Set by setEnabled. When true, the services-discovered handler stops after grouping for
     * non-0x1D devices and skips standby and the state reads.
     */
    private boolean autoConnect = false;

    /**
     * All four listener lists are copy-on-write, so a listener that adds or removes itself during
     * a notification loop does not break the iteration. This one receives every data broadcast
     * through dispatchData.
     */
    private List<DataReceiveListener> dataListeners = new CopyOnWriteArrayList<DataReceiveListener>();
    /**
     * Notified through notifyConnection with address, connected flag and GATT status.
     */
    private List<UpdateListener> connectionListeners = new CopyOnWriteArrayList<UpdateListener>();
    /**
     * Notified through notifyStateChanged when wanted or active membership changes.
     */
    private List<ConnectionListener> stateListeners = new CopyOnWriteArrayList<ConnectionListener>();
    /**
     * Notified through notifyGroupChanged when updateDeviceGroups changes groupMap.
     */
    private List<DeviceAddressListener> removalListeners = new CopyOnWriteArrayList<DeviceAddressListener>();
    /**
     * Created in start() and set to null in release(), so posting after release throws.
     */
    private MessageHandler handler;
    private static final int MSG_CONNECT_REQUEST = 20000;
    private static final int MSG_DEVICE_LOST = 20001;
    /**
     * handleScanResult removes every queued message with this code before posting a new one. If
     * several results arrive before the main thread runs, only the latest is handled, even if the
     * earlier ones were for other devices.
     */
    private static final int MSG_STATE_SYNC = 201;
    /**
     * Posted with a delay by clearConfig. The busy listener removes it when the service reports
     * false.
     */
    private static final int MSG_CONNECT_TIMEOUT = 300;

    /**
     * Binder callbacks for BluetoothLeService. The binder is cast to LocalBinder to reach the
     * service instance directly.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BleDeviceManager.this.service = ((BluetoothLeService.LocalBinder) service).getService();
            // On failed initialization the user sees a toast and service goes back to null, so
            // null-guarded calls keep skipping work.
            if (!BleDeviceManager.this.service.initialize()) {
                Logger.log("Unable to initialize Bluetooth");
                Toast.makeText(BleDeviceManager.this.service.getApplicationContext(), R.string.bt_failed_init, Toast.LENGTH_SHORT).show();
                BleDeviceManager.this.service = null;
            }
            // Listeners are installed only on a service that initialized.
            if (BleDeviceManager.this.service != null) {
                BleDeviceManager.this.service.setGattListener(removeListener);
                BleDeviceManager.this.service.setBusyListener(stateListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BleDeviceManager.this.service = null;
        }
    };

    /**
     * The service reports an address here, and setName drops its registry and connected entry and
     * asks the service to close it.
     */
    private StringCallback removeListener = new StringCallback() {
        @Override
        public void onValueChanged(String address) {
            setName(address);
        }
    };

    /**
     * The service reports a busy flag here. True starts a scan when there is a pending address or
     * any active device is not connected. False stops scanning and cancels the pending timeout
     * connect.
     */
    private BooleanCallback stateListener = new BooleanCallback() {
        @Override
        public void onStateChanged(boolean callback) {
            if (callback) {
                boolean shouldScan = false;
                if (getPendingAddress() != null) {
                    shouldScan = true;
                } else {
                    // Active addresses are copied into a list first. One unconnected address is
                    // enough to scan, and an empty active store with no pending address starts
                    // nothing.
                    List<String> addresses = new ArrayList();
                    addresses.addAll(getMeshInfo().getDeviceMap().keySet());
                    for (String addr : addresses) {
                        if (!isConnected(addr)) {
                            shouldScan = true;
                            break;
                        }
                    }
                }
                if (shouldScan) {
                    startScan();
                }
            } else {
                stopScan();
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
            }
        }
    };

    /**
     * Static class with a weak reference, so queued messages do not keep the manager alive. It
     * runs on the main looper, so connect and state-sync handling happen one at a time on the main
     * thread.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<BleDeviceManager> managerRef;

        private MessageHandler(BleDeviceManager manager) {
            super(Looper.getMainLooper());
            managerRef = new WeakReference<BleDeviceManager>(manager);
        }

        @Override
        public void handleMessage(Message message) {
            // The manager may already be collected when a delayed message arrives, and then the
            // message is ignored.
            BleDeviceManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            switch (message.what) {
                // Delayed connect for the address given to clearConfig. connectDevice still
                // refuses devices whose request count has reached 10.
                case MSG_CONNECT_TIMEOUT:
                    if (message.obj instanceof String) {
                        String addr = (String) message.obj;
                        manager.connectDevice(addr);
                    }
                    break;
                // For a BleDeviceInfo that carries an address, hands the address to
                // disconnectDevice2.
                case MSG_DEVICE_LOST:
                    if (message.obj instanceof BleDeviceInfo) {
                        BleDeviceInfo deviceInfo = (BleDeviceInfo) message.obj;
                        if (deviceInfo.getDeviceAddress() != null) {
                            manager.disconnectDevice2(deviceInfo.getDeviceAddress());
                        }
                    }
                    break;
                // Posted by onDeviceStateChanged. An advertisement without an address ends
                // handling here.
                case MSG_CONNECT_REQUEST:
                    if (message.obj instanceof AdvertisedDeviceModel) {
                        AdvertisedDeviceModel device = (AdvertisedDeviceModel) message.obj;
                        if (device.getAddress() == null) {
                            return;
                        }
                        manager.connectDevice(device.getAddress());
                    }

                    break;
                // Posted by handleScanResult, so all store and group updates from scans run on the
                // main thread.
                case MSG_STATE_SYNC:
                    if (message.obj instanceof AdvertisedDeviceModel) {
                        AdvertisedDeviceModel device = (AdvertisedDeviceModel) message.obj;
                        manager.onDeviceStateChanged(device);
                    }
                    break;
            }
        }
    }

    /**
     * Handles the service's broadcasts by action string. The address extra is read once for every
     * action.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String addr = intent.getStringExtra("monster.ble.bluetoothle.EXTRA_ADDRESS");
            if ("monster.ble.bluetoothle.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.log("connected " + addr);
            } else if ("monster.ble.bluetoothle.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A missing status reads as 0 here, so it does not count as an error.
                int status = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_STATUS", 0);

                // The log line dereferences the known-store entry, so this branch expects addr to
                // have been seen in a scan.
                BleDevice profile = knownDevices.getDevice(addr);
                Logger.log("disconnect " + addr + ", status = " + status + ", pid = 0x" + Integer.toHexString(profile.getDeviceState().getPid()) + "" + Integer.toHexString(profile.getDeviceState().getGroupId()));

                // Prefers the active-store entry and falls back to the known store, so the error
                // count lands on whichever object connection decisions read.
                BleDevice device = activeDevices.getDevice(addr);
                if (device == null) {
                    device = knownDevices.getDevice(addr);
                }
                // Statuses above 100 count toward the limit checked by connectDevice. For example,
                // ten such disconnects leave the count at 10, and connectDevice then only logs
                // until resetRequestCount runs.
                if (status > 100) {
                    if (device != null) {
                        Logger.log("disconnect " + addr + ", status = " + status + " errCnt = " + device.getRequestCount());
                        device.incrementRequestCount();
                    }
                }
                // Registry and connected entry are dropped whatever the status was, before
                // listeners hear the disconnect.
                setName(addr);
                notifyConnection(addr, false, status);
            } else if ("monster.ble.bluetoothle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Logger.log("ACTION_GATT_SERVICES_DISCOVERED addr = " + addr);
                // Defaults to -1 so a missing status counts as failure; only 0 counts as success.
                int status = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_STATUS", -1);
                if (status == 0) {
                    // The registry is cached first, so the request calls below find a sender for
                    // addr.
                    cacheServices(addr, service.getServices(addr));
                    BleDevice device = activeDevices.getDevice(addr);
                    if (device == null) {
                        device = knownDevices.getDevice(addr);
                    }
                    if (device != null) {
                        // If recordNearestDevice refuses the device, nothing further happens: it
                        // is not marked connected and no listener is told.
                        if (!MonsterBleManager.recordNearestDevice(device)) {
                            return;
                        }

                        Logger.log("addConnected devcie addr = " + addr);
                        // A successful discovery clears the error count, giving the device a full
                        // set of future attempts.
                        device.resetRequestCount();

                        // This is the point where isConnected turns true, so later scans stop
                        // posting connect requests for it.
                        connectedDevices.addDevice(device);
                        notifyConnection(addr, true, status);

                        updateDeviceGroups(device);

                        // Type 0x1D devices get only the system-state, light and volume reads.
                        // They leave before the auto-connect check and the standby step.
                        if (device.getDeviceState().getType() == 0x1D) {
                            requestSystemState(addr);
                            requestLightSettings(addr);
                            requestVolume(addr);
                            return;
                        }
                        if (isAutoConnect()) {
                            return;
                        }

                        // A device whose state reports it off is sent setStandby(addr, false)
                        // before the reads.
                        if (!device.getDeviceState().isOn()) {
                            setStandby(addr, false);
                        }
                        requestVolume(addr);
                        requestAlarmClock(addr);
                        requestSystemState(addr);
                        requestLightSettings(addr);
                        // Only the primary device is asked for device_info.
                        if (device.isPrimary()) {
                            sendDeviceInfoRequest(addr);
                        }
                    } else {
                        Logger.log("connect " + addr + " is null");
                    }
                } else {
                    // A failed discovery with status above 100 counts toward the error limit.
                    // Other non-zero statuses are ignored.
                    if (status > 100) {
                        BleDevice device = activeDevices.getDevice(addr);
                        if (device == null) {
                            device = knownDevices.getDevice(addr);
                        }
                        if (device != null) {
                            device.incrementRequestCount();
                        }
                    }
                }

            } else if ("monster.ble.bluetoothle.ACTION_DATA_READ".equals(action) || "monster.ble.bluetoothle.ACTION_DATA_NOTIFY".equals(action) || "monster.ble.bluetoothle.ACTION_DATA_WRITE".equals(action)) {
                // Read, notify and write broadcasts share one path. Only the action type passed to
                // storage and listeners differs.
                byte[] value = intent.getByteArrayExtra("monster.ble.bluetoothle.EXTRA_DATA");
                String uuid = intent.getStringExtra("monster.ble.bluetoothle.EXTRA_UUID");
                int status = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_STATUS", -1);

                MonsterDataActionType type = MonsterDataActionType.NONE;
                if ("monster.ble.bluetoothle.ACTION_DATA_READ".equals(action)) {
                    // Data Read
                    type = MonsterDataActionType.DATA_READ;
                } else if ("monster.ble.bluetoothle.ACTION_DATA_NOTIFY".equals(action)) {
                    // Data Notify
                    type = MonsterDataActionType.DATA_NOTIFY;
                } else if ("monster.ble.bluetoothle.ACTION_DATA_WRITE".equals(action)) {
                    // Data Write
                    type = MonsterDataActionType.DATA_WRITE;
                }
                Logger.log("bleAddress = " + addr + ", attr = " + findServiceAttr(uuid) + ", values = " + AppUtil.bytesToHex(value) + ", type = " + type);

                // Only active-store devices record the payload. Listeners below still receive data
                // from any address.
                BleDevice deviceInfo = activeDevices.getDevice(addr);
                MonsterGattServiceAttr attr = findServiceAttr(uuid);
                if (deviceInfo != null) {
                    int type0 = deviceInfo.getDeviceState().getType();
                    deviceInfo.storeData(attr, value, type);
                    // After each data broadcast, a non-0x1D device that is not primary and whose
                    // stored status reports the source as confirmed is disconnected through
                    // setName.
                    if (type0 != 0x1D) {
                        if (!deviceInfo.isPrimary() && deviceInfo.getStoredDataStatus().isSourceConfirmed()) {
                            setName(addr);
                        }
                    }
                }
                // forward data to the listeners
                if (value != null) {
                    // A broadcast without a payload is stored, when the device is active, but not
                    // forwarded.
                    dispatchData(addr, attr, value, status, type);
                }
            } else if ("monster.ble.bluetoothle.ACTION_GATT_READ_RSSI".equals(action)) {
                // RSSI is kept through setIndex only for connected devices. A missing extra gives
                // 0.
                BleDevice deviceInfo = connectedDevices.getDevice(addr);
                int rssi = intent.getIntExtra("monster.ble.bluetoothle.EXTRA_DATA", 0);
                if (deviceInfo != null) {
                    deviceInfo.setIndex(rssi);
                }
            }
        }
    };

    /**
     * Runs on the main thread for each accepted scan result. It records the device, regroups, and
     * decides whether to post MSG_CONNECT_REQUEST. A pending address from clearConfig takes
     * priority in both type branches, and then no other device is connected.
     */
    private void onDeviceStateChanged(AdvertisedDeviceModel deviceModel) {
        if (!MonsterBleManager.recordNearestDevice(deviceModel)) {
            return;
        }
        knownDevices.addDevice(deviceModel);
        updateDeviceGroups(deviceModel);

        BleDeviceState value = deviceModel.getDeviceState();

        // Type 0x1D path, which has its own admission rules (20 entries, sequence 0 or 1) and
        // skips the primary check.
        if (value.getType() == 0x1D) {
            boolean isActiveGroupSelected = false;
            int pid0 = value.getGroupId();
            if (getPendingAddress() != null) {
                BleDevice profile = knownDevices.getDevice(deviceModel.getAddress());
                // The pending device connects only while its known-store request count is below
                // 10.
                if (getPendingAddress().equals(deviceModel.getAddress()) && profile != null && profile.getRequestCount() < 10) {
                    Logger.log("should connect ble address = " + deviceModel.getAddress());
                    handler.obtainMessage(MSG_CONNECT_REQUEST, deviceModel).sendToTarget();
                }
            } else if (!AppConfig.testMode) {
                // Marks that an active, unconnected member of the current group was seen, so state
                // listeners are told below.
                if (activeDevices.getDevice(deviceModel.getAddress()) != null && pid0 == currentGroupId && !isConnected(deviceModel.getAddress())) {
                    activeDevices.getDevice(deviceModel.getAddress());
                    isActiveGroupSelected = true;
                }

                // Joins only the current valid group. A new address needs fewer than 20 active
                // entries and sequence 0 or 1. For example, with 20 entries a new sequence-0
                // device is neither added nor connected.
                if (pid0 == currentGroupId && isValidGroup(pid0)) {
                    boolean added = false;
                    if (activeDevices.getDeviceMap().size() < 20 ||
                            activeDevices.getDevice(deviceModel.getAddress()) != null) {
                        if ((deviceModel.getSequence() == 0 || deviceModel.getSequence() == 1)) {
                            activeDevices.addDevice(deviceModel);
                            added = true;
                        }
                    }
                    // Connects only devices added in this pass. A device at count exactly 10 still
                    // gets a request posted, but connectDevice then only logs.
                    if (added && !isConnected(deviceModel.getAddress())) {
                        BleDevice device = activeDevices.getDevice(deviceModel.getAddress());
                        if (device != null && device.getRequestCount() <= 10) {
                            handler.obtainMessage(MSG_CONNECT_REQUEST, deviceModel).sendToTarget();
                        }
                    }
                }
            }

            if (isActiveGroupSelected) {
                notifyStateChanged(deviceModel.getAddress());
            }
        } else {
            // Non-0x1D path, with the 8-entry cap and primary-first connection.
            int pid0 = value.getGroupId();
            if (getPendingAddress() != null) {
                BleDevice profile = knownDevices.getDevice(deviceModel.getAddress());
                if (getPendingAddress().equals(deviceModel.getAddress()) && profile != null && profile.getRequestCount() < 10) {
                    Logger.log("should connect ble address = " + deviceModel.getAddress());
                    handler.obtainMessage(MSG_CONNECT_REQUEST, deviceModel).sendToTarget();
                }
            } else {
                // An active, unconnected device now advertising another group is dropped only if
                // its stored pid equals the advertised pid. The log line runs either way.
                if (activeDevices.getDevice(deviceModel.getAddress()) != null && pid0 != currentGroupId && !isConnected(deviceModel.getAddress())) {
                    if (activeDevices.getDevice(deviceModel.getAddress()).getDeviceState().getPid() == value.getPid()) {
                        activeDevices.removeDevice(deviceModel.getAddress());
                    }
                    Logger.log("group control remove: addr = " + deviceModel.getAddress() + "" + Integer.toHexString(pid0) + ", pid = " + Integer.toHexString(value.getPid()));
                }

                // A full store (8 entries) rejects new addresses. Existing members still refresh
                // and may reconnect.
                if (pid0 == currentGroupId && isValidGroup(pid0)) {
                    if (activeDevices.getDeviceMap().size() >= 8 &&
                            activeDevices.getDevice(deviceModel.getAddress()) == null) {
                        return;
                    }
                    activeDevices.addDevice(deviceModel);

                    if (!isConnected(deviceModel.getAddress())) {
                        BleDevice device = activeDevices.getDevice(deviceModel.getAddress());
                        if (device != null) {
                            // The primary connects directly. Other members connect only when the
                            // first entry of the connected store's prioritized list is primary, so
                            // they wait for a connected primary.
                            if (deviceModel.isPrimary()) {
                                if (device.getRequestCount() <= 10) {
                                    handler.obtainMessage(MSG_CONNECT_REQUEST, deviceModel).sendToTarget();
                                }
                                Logger.log("thread id = " + Thread.currentThread().getId() + ", store  header connect " + deviceModel.getAddress() + ", errCnt = " + device.getRequestCount());
                            } else {
                                List<BleDevice> devices = connectedDevices.getPrioritizedDevices();
                                if (!devices.isEmpty() && devices.get(0).isPrimary() && device.getRequestCount() <= 10) {
                                    handler.obtainMessage(MSG_CONNECT_REQUEST, deviceModel).sendToTarget();
                                    Logger.log("store  other connect " + deviceModel.getAddress() + ", errCnt = " + device.getRequestCount());
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Hands one data broadcast to every registered data listener, in registration order.
     */
    private void dispatchData(String addr, MonsterGattServiceAttr attr, byte[] value, int status, MonsterDataActionType type) {
        if (dataListeners.isEmpty()) {
            return;
        }
        for (DataReceiveListener callback : dataListeners) {
            callback.onDataReceived(addr, attr, value, status, type);
        }
    }

    /**
     * Reuses the existing registry for the address so storeGattServices refreshes it. The put
     * stores newly created registries.
     */
    private void cacheServices(String ble, List<BluetoothGattService> model) {
        GattServiceRegistry sender = gattServices.get(ble);
        if (sender == null) {
            sender = new GattServiceRegistry(service, ble);
        }
        sender.storeGattServices(model);
        gattServices.put(ble, sender);
    }

    /**
     * Tells every update listener about a connect or disconnect together with its GATT status.
     */
    private void notifyConnection(String address, boolean isConnected, int status) {
        if (connectionListeners.isEmpty()) {
            return;
        }
        for (UpdateListener callback : connectionListeners) {
            callback.onUpdate(address, isConnected, status);
        }
    }

    /**
     * Keeps wantedDevices in step with groupMap for one device. A device whose group id has no
     * group goes into wanted unless it is the selected device. If the group exists, all of that
     * group's members leave wanted. State listeners hear of it when either happens.
     */
    private void addCommand(BleDevice device) {
        if (device == null) {
            return;
        }
        int pid0 = device.getDeviceState().getGroupId();
        BleDeviceStore connected = groupMap.get(pid0);
        boolean isActiveGroupSelected = false;
        if (connected == null) {
            if (selectedDevice == null || !selectedDevice.equals(device)) {
                isActiveGroupSelected = true;
            }
            if (isActiveGroupSelected) {
                if (!MonsterBleManager.recordNearestDevice(device)) {
                    return;
                }
                wantedDevices.addDevice(device);
            }
        } else {
            // Any member of the existing group still listed as wanted is removed, and the flag
            // records that something changed.
            for (BleDevice value : groupMap.get(pid0).getDevicesSortedByName()) {
                if (wantedDevices.getDevice(value.getAddress()) != null) {
                    isActiveGroupSelected = true;
                    wantedDevices.removeDevice(value.getAddress());
                }
            }
        }
        if (isActiveGroupSelected) {
            notifyStateChanged(device.getAddress());
        }
    }

    /**
     * Accepts only results that advertise at least one service UUID GattUuidUtils treats as
     * vendor. A null record or null UUID list rejects the result.
     */
    private boolean isMonsterScan(ScanResult result) {
        if (result == null) {
            return false;
        }
        if (result.getScanRecord() == null) {
            return false;
        }
        List<ParcelUuid> services = result.getScanRecord().getServiceUuids();
        if (services == null) {
            return false;
        }
        for (ParcelUuid uuid : services) {
            if (GattUuidUtils.isVendorServiceUuid(uuid.getUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the product model mapped from the advertised config type with the current one.
     */
    private boolean matchesProductModel(BleDevice device) {
        return device.getDeviceState().getConfigType().getMonsterProductModelAttr() == getProductModel();
    }

    /**
     * Rebuilds groups after a device update. Type 0x1D devices only join headerDevices. Others
     * join discoveredDevices, and then groupMap is rebuilt: devices whose group id equals their
     * own pid become headers, and every valid device whose group id equals a header's pid joins
     * that header's group. Group listeners are notified on change, and addCommand then updates the
     * wanted store.
     */
    private void updateDeviceGroups(BleDevice device) {
        if (!MonsterBleManager.recordNearestDevice(device)) {
            return;
        }

        boolean isActiveGroupSelected = false;
        if (device.getDeviceState().getType() == 0x1D) {
            headerDevices.addDevice(device);
            isActiveGroupSelected = false;
        } else {
            discoveredDevices.addDevice(device);
            List<BleDevice> devicesList = discoveredDevices.getDevicesSortedByName();
            List<BleDevice> headers = new ArrayList();
            for (BleDevice value : devicesList) {
                int pid0 = value.getDeviceState().getGroupId();
                int pid = value.getDeviceState().getPid();
                // Invalid group ids are skipped. The groupMap removal here is undone by the clear
                // below, so its only lasting effect is setting the change flag.
                if (!isValidGroup(pid0)) {
                    // filter
                    BleDeviceStore devices = groupMap.get(pid);
                    if (devices != null) {
                        groupMap.remove(pid);
                        isActiveGroupSelected = true;
                    }
                    continue;
                }
                // Only self-headed devices, whose group id equals their pid, can head a group.
                if (!(pid0 == value.getDeviceState().getPid())) {
                    continue;
                }

                // only one legacy header is kept
                if (value.isLegacyDevice() || value.isLegacyDeviceVariant()) {
                    boolean isLegacyDeviceExists = false;
                    for (BleDevice element : headers) {
                        if (element.isLegacyDevice() || element.isLegacyDeviceVariant()) {
                            isLegacyDeviceExists = true;
                            break;
                        }
                    }
                    if (isLegacyDeviceExists) {
                        continue;
                    }
                }

                headers.add(value);
            }
            // groupMap is rebuilt from scratch on every non-0x1D update.
            groupMap.clear();
            // group devices
            if (!headers.isEmpty()) {
                for (BleDevice header : headers) {
                    int pid0 = header.getDeviceState().getGroupId();
                    int pid2 = header.getDeviceState().getPid();
                    BleDeviceStore deviceList = groupMap.get(pid0);
                    // groupMap was just cleared, so this runs for each header with a new group id,
                    // and any call that finds a header notifies group listeners.
                    if (deviceList == null) {
                        deviceList = new BleDeviceStore();
                        deviceList.addDevice(header);
                        groupMap.put(pid0, deviceList);
                        isActiveGroupSelected = true;
                    }
                    for (BleDevice element : devicesList) {
                        int pid1 = element.getDeviceState().getGroupId();
                        int pid3 = element.getDeviceState().getPid();
                        // Skips the header itself, invalid group ids, and devices whose group id
                        // differs from the header's pid.
                        if (element.getAddress().equals(header.getAddress()) || !isValidGroup(pid1) || pid1 != pid2) {
                            continue;
                        }
                        // Two non-legacy devices with the same pid in one group remove each other.
                        // For example, with header A (pid 5) and B and C both pid 7, B is added,
                        // then C finds B and both are removed, so neither stays.
                        boolean flag4Replace = false;
                        List<BleDevice> stores = deviceList.getDevicesSortedByName();
                        for (BleDevice device0 : stores) {
                            int pid5 = device0.getDeviceState().getPid();
                            if (pid5 != pid3) {
                                continue;
                            }
                            if (device0.isLegacyDevice() || device0.isLegacyDeviceVariant()) {
                                continue;
                            }
                            // replace
                            if (device0.getAddress().equals(element.getAddress())) {
                                continue;
                            }
                            deviceList.removeDevice(element.getAddress());
                            deviceList.removeDevice(device0.getAddress());
                            isActiveGroupSelected = true;
                            flag4Replace = true;
                        }
                        if (!flag4Replace) {
                            // add new
                            if (deviceList.getDeviceMap().size() >= 8) {
                                if (MonsterBleManager.recordNearestDevice(element)) {
                                    wantedDevices.addDevice(element);
                                }
                                continue;
                            }
                            deviceList.addDevice(element);
                            // Adding other members does not set the flag. Only adding the device
                            // this call was made for does.
                            if (element.getAddress().equals(device.getAddress())) {
                                isActiveGroupSelected = true;
                            }
                        }
                    }
                }
            }
            if (isActiveGroupSelected) {
                notifyGroupChanged(device.getAddress());
            }
            addCommand(device);
        }
    }

    /**
     * Lists the seven actions gattReceiver handles. The strings must match those compared in
     * onReceive.
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("monster.ble.bluetoothle.ACTION_GATT_CONNECTED");
        filter.addAction("monster.ble.bluetoothle.ACTION_GATT_DISCONNECTED");
        filter.addAction("monster.ble.bluetoothle.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("monster.ble.bluetoothle.ACTION_DATA_READ");
        filter.addAction("monster.ble.bluetoothle.ACTION_DATA_NOTIFY");
        filter.addAction("monster.ble.bluetoothle.ACTION_DATA_WRITE");
        filter.addAction("monster.ble.bluetoothle.ACTION_GATT_READ_RSSI");
        return filter;
    }

    /**
     * Returns false only when no service is bound. It returns true even when the request count (10
     * or more) or an unknown address means no connect was issued.
     */
    private boolean connectDevice(String addr) {
        if (service == null) {
            return false;
        }
        BleDevice device = activeDevices.getDevice(addr);
        if (device == null) {
            device = knownDevices.getDevice(addr);
        }

        if (device != null && device.getRequestCount() < 10) {
            service.connect(addr);
        } else if (device != null) {
            Logger.log("getErrorStatusCount = " + device.getRequestCount());
        }
        return true;
    }

    private boolean disconnectDevice2(String addr) {
        if (service == null) {
            return false;
        }
        service.connect(addr);
        return true;
    }

    /**
     * Uppercases the UUID and asks each registry in turn, and the first non-null answer wins. With
     * no registries the result is nothing; if every registry answers null, the result is null.
     */
    private MonsterGattServiceAttr findServiceAttr(String uuid) {
        MonsterGattServiceAttr attr = MonsterGattServiceAttr.nothing;
        if (uuid == null) {
            return attr;
        }
        String charUuid = uuid.toUpperCase();
        for (GattServiceRegistry sender : gattServices.values()) {
            attr = sender.findAttrByUuid(charUuid);
            if (attr != null) {
                break;
            }
        }
        return attr;
    }

    /**
     * Tells every device-address listener about a group change.
     */
    private void notifyGroupChanged(String address) {
        if (removalListeners.isEmpty()) {
            return;
        }
        for (DeviceAddressListener callback : removalListeners) {
            callback.onDeviceEvent(address);
        }
    }

    /**
     * Tells every connection listener about a wanted or active store change.
     */
    private void notifyStateChanged(String address) {
        if (stateListeners.isEmpty()) {
            return;
        }
        for (ConnectionListener callback : stateListeners) {
            callback.onConnectionEvent(address);
        }
    }

    @Override
    public void startScan() {
        if (callback != null) {
            callback.setScanning(-1, true);
        }
    }

    /**
     * Writes {data, 0, 0} to the volume characteristic on every registry. It then records the same
     * bytes as a write on every active device, so stored state matches the command. Connected
     * devices outside the active store get the write but no stored copy.
     */
    @Override
    public void setAllVolume(byte data) {
        byte[] addrBytes = {data, 0x00, 0x00};
        for (GattServiceRegistry sender : gattServices.values()) {
            if (sender == null) {
                continue;
            }
            sender.writeCharacteristics(MonsterGattServiceAttr.volume, addrBytes);
        }

        List<BleDevice> values = activeDevices.getDevicesSortedByName();
        if (values != null && !values.isEmpty()) {
            for (BleDevice entry : values) {
                entry.storeData(MonsterGattServiceAttr.volume, addrBytes, MonsterDataActionType.DATA_WRITE);
            }
        }
    }

    /**
     * Sends the seven bytes to light_set on every registry, without recording them locally.
     */
    @Override
    public void sendLightFrame(byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7) {
        byte[] data = new byte[]{data1, data2, data3, data4, data5, data6, data7};
        for (GattServiceRegistry sender : gattServices.values()) {
            if (sender == null) {
                continue;
            }
            sender.writeCharacteristics(MonsterGattServiceAttr.light_set, data);
        }
    }

    @Override
    public void setAllVolumes(byte data0, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7, byte data8) {
        // The bytes are not sent in argument order: data5 goes to index 3 and data3 and data4
        // shift to 4 and 5. Arguments 0 to 8 give [0,1,2,5,3,4,6,7,8].
        byte[] addrBytes = {data0, data1, data2, data5, data3, data4, data6, data7, data8};
        for (GattServiceRegistry sender : gattServices.values()) {
            if (sender == null) {
                continue;
            }
            sender.writeCharacteristics(MonsterGattServiceAttr.volume, addrBytes);
        }

        List<BleDevice> values = activeDevices.getDevicesSortedByName();
        if (values != null && !values.isEmpty()) {
            for (BleDevice entry : values) {
                entry.storeData(MonsterGattServiceAttr.volume, addrBytes, MonsterDataActionType.DATA_WRITE);
            }
        }
    }

    /**
     * Switches the current group, saves it under currentGid and refills activeDevices. The id
     * 7574132 always re-runs and builds the active set from headerDevices, with the 20-entry and
     * sequence rules of the 0x1D path.
     */
    @Override
    public void selectGroup(int groupId) {
        if (groupId == 7574132) {
            // close() drops registries and connected entries and closes all links before the
            // switch. With no service bound it returns without clearing.
            close();
            currentGroupId = groupId;
            PrefUtil.put(context, "currentGid", groupId);

            activeDevices.clear();
            if (headerDevices != null) {
                List<BleDevice> devices = headerDevices.getDevicesSortedByName();
                if (!devices.isEmpty()) {
                    for (BleDevice element : devices) {
                        if (!MonsterBleManager.recordNearestDevice(element)) {
                            continue;
                        }
                        // Each admitted member starts with a clean error count, so earlier
                        // failures do not block the new group.
                        element.resetRequestCount();
                        if (activeDevices.getDeviceMap().size() < 20 &&
                                (element.getSequence() == 0 || element.getSequence() == 1)) {
                            activeDevices.addDevice(element);
                        }
                    }
                }
            }
            return;
        }
        // Selecting the current id again changes nothing and keeps existing connections.
        if (currentGroupId == groupId) {
            return;
        }
        close();
        currentGroupId = groupId;
        PrefUtil.put(context, "currentGid", groupId);

        BleDeviceStore _groups = groupMap.get(groupId);
        activeDevices.clear();
        if (_groups != null) {
            List<BleDevice> devices = _groups.getDevicesSortedByName();
            if (!devices.isEmpty()) {
                for (BleDevice element : devices) {
                    if (!MonsterBleManager.recordNearestDevice(element)) {
                        continue;
                    }
                    element.resetRequestCount();
                    // Admits members in name order up to 8. Later ones stay out of the active set.
                    if (activeDevices.getDeviceMap().size() < 8) {
                        activeDevices.addDevice(element);
                    }
                }
            }
        }
    }

    /**
     * Filters scan results to vendor-service advertisers with an address and the current product
     * model, then posts them to the main thread. A known address reuses its stored model,
     * refreshed by updateScanResult. New models are stored later, in onDeviceStateChanged.
     */
    @Override
    public void handleScanResult(ScanResult result) {
        if (result == null) {
            return;
        }
        if (!isMonsterScan(result)) {
            return;
        }
        if (result.getDevice() == null) {
            return;
        }
        if (result.getDevice().getAddress() == null) {
            return;
        }
        BleDevice deviceModel = knownDevices.getDevice(result.getDevice().getAddress());
        if (deviceModel == null) {
            deviceModel = new AdvertisedDeviceModel(result);
        } else {
            deviceModel.updateScanResult(result);
        }

        if (!matchesProductModel(deviceModel)) {
            return;
        }

        handler.removeMessages(MSG_STATE_SYNC);
        handler.obtainMessage(MSG_STATE_SYNC, deviceModel).sendToTarget();
    }

    /**
     * Records the selection. A selected device leaves wantedDevices, but only if it was listed
     * there. Clearing the selection puts the previous device back only when no groups exist and
     * recordNearestDevice accepts it.
     */
    @Override
    public void connectDevice(BleDevice selected) {
        BleDevice pre = selectedDevice;
        selectedDevice = selected;

        if (selected != null) {
            if (wantedDevices.getDevice(selected.getAddress()) == null) {
                return;
            }
            wantedDevices.removeDevice(selectedDevice.getAddress());
            notifyStateChanged(selectedDevice.getAddress());
        } else {
            if (pre == null) {
                return;
            }
            if (groupMap.size() != 0) {
                return;
            }
            if (!MonsterBleManager.recordNearestDevice(pre)) {
                return;
            }
            wantedDevices.addDevice(pre);
            notifyStateChanged(pre.getAddress());
        }
    }

    /**
     * Issues a read of the attribute on every cached registry.
     */
    public void sendToAllDevices(MonsterGattServiceAttr value) {
        for (GattServiceRegistry sender : gattServices.values()) {
            sender.readCharacteristics(value);
        }
    }

    /**
     * A changed model resets everything except knownDevices. selectGroup(0) closes connections
     * only when the current group is not already 0, because an equal id returns early.
     */
    @Override
    public void setProductModel(MonsterProductModelAttr model) {
        if (productModel != model) {
            selectGroup(0);
            if (connectedDevices != null) {
                connectedDevices.clear();
            }
            if (discoveredDevices != null) {
                discoveredDevices.clear();
            }
            if (headerDevices != null) {
                headerDevices.clear();
            }
            if (wantedDevices != null) {
                wantedDevices.clear();
            }
            if (activeDevices != null) {
                activeDevices.clear();
            }
            if (groupMap != null) {
                groupMap.clear();
            }
            if (gattServices != null) {
                gattServices.clear();
            }
        }
        productModel = model;
    }

    @Override
    public void removeCommandListener(UpdateListener callback) {
        connectionListeners.remove(callback);
    }

    @Override
    public void removeDataListener(DataReceiveListener callback) {
        dataListeners.remove(callback);
    }

    @Override
    public void addDeviceListener(DeviceAddressListener callback) {
        // Registration ignores a listener that is already present. The other add methods do the
        // same.
        if (!removalListeners.contains(callback)) {
            removalListeners.add(callback);
        }
    }

    @Override
    public void removeConnectionListener(ConnectionListener callback) {
        stateListeners.remove(callback);
    }

    /**
     * Writes an empty payload to system_state. removeDevice, requestData and releaseDevice send
     * the same write.
     */
    @Override
    public void selectDevice(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, new byte[]{});
    }

    @Override
    public void setVolume(String addr, byte data) {
        // The payload is built before the address check. The write happens only for an address
        // with a cached registry, and then the bytes are stored on the active device.
        byte[] addrBytes = {data, 0x00, 0x00};
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.volume, addrBytes);

        BleDevice deviceInfo = activeDevices.getDevice(addr);
        if (deviceInfo != null) {
            deviceInfo.storeData(MonsterGattServiceAttr.volume, addrBytes, MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * Expands some two-byte commands into three-byte UART frames. Masking with 0xff compares the
     * signed bytes as unsigned values, so (byte)0x81, which is -127, matches 0x81. For example,
     * (0x10, 0x81) becomes {0x10, 0x05, 0x01}, (0x90, 0x11) becomes {0x90, 0x11, 0x11}, and any
     * other pair is sent unchanged.
     */
    @Override
    public void writeTwoBytes(String addr, byte data0, byte data1) {
        if (((data0 & 0xff) == 0x10) && ((data1 & 0xff) == 0x80)) {
            byte[] values = {data0, 0x05, 0x00};
            sendUartData(addr, values);
        } else if (((data0 & 0xff) == 0x10) && ((data1 & 0xff) == 0x81)) {
            byte[] values = {data0, 0x05, 0x01};
            sendUartData(addr, values);
        } else if (((data0 & 0xff) == 0x10) && ((data1 & 0xff) == 0x82)) {
            byte[] values = {data0, 0x05, 0x02};
            sendUartData(addr, values);
        } else if (((data0 & 0xff) == 0x90) && (((data1 & 0xff) == 0x01) || ((data1 & 0xff) == 0x02) || ((data1 & 0xff) == 0x11) || ((data1 & 0xff) == 0x12))) {
            byte[] values = {data0, data1, data1};
            sendUartData(addr, values);
        } else {
            byte[] values = {data0, data1};
            sendUartData(addr, values);
        }
    }

    /**
     * Writes six bytes in argument order to clock_set on one device.
     */
    @Override
    public void setDateTime(String addr, byte data0, byte data1, byte data2, byte data3, byte data4, byte data5) {
        byte[] addrBytes = {data0, data1, data2, data3, data4, data5};
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.clock_set, addrBytes);
    }

    /**
     * Per-device light_set write, with no local copy.
     */
    @Override
    public void sendLightFrame(String addr, byte data0, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6) {
        byte[] addrBytes = {data0, data1, data2, data3, data4, data5, data6};
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.light_set, addrBytes);
    }

    /**
     * Same byte reordering as setAllVolumes, sent to one device, then stored on its active entry.
     */
    @Override
    public void setVolumes(String addr, byte data0, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7, byte data8) {
        byte[] addrBytes = {data0, data1, data2, data5, data3, data4, data6, data7, data8};
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.volume, addrBytes);

        BleDevice deviceInfo = activeDevices.getDevice(addr);
        if (deviceInfo != null) {
            deviceInfo.storeData(MonsterGattServiceAttr.volume, addrBytes, MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * Only the low 16 bits are kept and sent high byte first after opcode 0x86. For example,
     * 0x12345 masks to 0x2345 and gives {0x86, 0x23, 0x45, 0x00}.
     */
    @Override
    public void setNoaaChannel(String addr, int value) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        value = value & 0x0000ffff;
        byte[] addrBytes = {(byte) 0x86, (byte) ((value >> 8) & 0xff), (byte) (value & 0xff), 0x00};
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, addrBytes);
    }

    /**
     * Note the argument order: gid goes first into setIdsAndBuild, then pid.
     */
    @Override
    public void writeGroupConfig(String addr, int pid, int gid) {
        sendUartData(addr, new DeviceStatusRecord().setIdsAndBuild(gid, pid));
    }

    /**
     * The third byte is 0x01 only for AlarmControlSourceBuzzer1 and 0x02 for any other source. The
     * frame goes to the uart characteristic.
     */
    @Override
    public void setAlarmControl(String addr, int index, MonsterStoredDataStatus.AlarmControlSource code) {
        byte[] values = {0x06, (byte) index, (code != MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer1) ? (byte) 0x02 : (byte) 0x01};
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.uart, values);
    }

    /**
     * Reads one attribute from one device. requestSystemState and syncDevice use this path.
     */
    public void sendToDevice(String addr, MonsterGattServiceAttr attr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.readCharacteristics(attr);
    }

    @Override
    public void saveAlarmList(String addr, MonsterStoredDataStatus.AlarmList model) {
        // toBytes() runs before the address check, so a null model throws even when addr is null.
        byte[] values = model.toBytes();
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.alarmclock_set, values);
    }

    @Override
    public void writeText(String addr, String name) {
        // The name is encoded by DeviceStatusRecord and sent over UART.
        sendUartData(addr, DeviceStatusRecord.encodeName(name));
    }

    @Override
    public void seekStation(String addr, boolean isEnabled) {
        // Sends {0x30, 0x03} when enabled and {0x30, 0x04} otherwise. scanStation shares 0x03 but
        // uses 0x02 for false.
        byte[] values = {0x30, isEnabled ? (byte) 0x03 : (byte) 0x04};
        sendUartData(addr, values);
    }

    /**
     * Common UART path for the byte-frame commands. It does nothing for a null address or one
     * without a cached registry.
     */
    public void sendUartData(String addr, byte[] data) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.uart, data);
    }

    @Override
    public void setEnabled(boolean enabled) {
        autoConnect = enabled;
    }

    @Override
    public BleDevice getDevice() {
        return selectedDevice;
    }

    /**
     * Sends the seven EQ bytes to every registry and records them on every active device.
     */
    @Override
    public void setAllEq(byte data1, byte data2, byte data3, byte data4, byte data5, byte data6, byte data7) {
        byte[] data = new byte[]{data1, data2, data3, data4, data5, data6, data7};
        for (GattServiceRegistry sender : gattServices.values()) {
            sender.writeCharacteristics(MonsterGattServiceAttr.eq_set, data);
        }

        List<BleDevice> values = activeDevices.getDevicesSortedByName();
        if (values != null && !values.isEmpty()) {
            for (BleDevice entry : values) {
                entry.storeData(MonsterGattServiceAttr.eq_set, data, MonsterDataActionType.DATA_WRITE);
            }
        }
    }

    @Override
    public void addCommandListener(UpdateListener callback) {
        if (!connectionListeners.contains(callback)) {
            connectionListeners.add(callback);
        }
    }

    @Override
    public void addDataListener(DataReceiveListener callback) {
        if (!dataListeners.contains(callback)) {
            dataListeners.add(callback);
        }
    }

    @Override
    public void removeDeviceListener(DeviceAddressListener callback) {
        removalListeners.remove(callback);
    }

    @Override
    public void addConnectionListener(ConnectionListener callback) {
        if (!stateListeners.contains(callback)) {
            stateListeners.add(callback);
        }
    }

    @Override
    public void removeDevice(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, new byte[]{});
    }

    /**
     * Two-byte UART frame {0x50, data}. recallPreset uses {0x40, data}.
     */
    @Override
    public void storePreset(String addr, byte data) {
        byte[] values = {0x50, data};
        sendUartData(addr, values);
    }

    @Override
    public void setEq(String addr, byte data0, byte data1, byte data2, byte data3, byte data4, byte data5, byte data6) {
        byte[] data = new byte[]{data0, data1, data2, data3, data4, data5, data6};
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.eq_set, data);

        BleDevice deviceInfo = activeDevices.getDevice(addr);
        if (deviceInfo != null) {
            deviceInfo.storeData(MonsterGattServiceAttr.eq_set, data, MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * Same encoding as setNoaaChannel with opcode 0x84. For example, 1015 (0x03F7) gives {0x84,
     * 0x03, 0xF7, 0x00}.
     */
    @Override
    public void setFmFrequency(String addr, int value) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        value = value & 0x0000ffff;
        byte[] addrBytes = {(byte) 0x84, (byte) ((value >> 8) & 0xff), (byte) (value & 0xff), 0x00};
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, addrBytes);
    }

    /**
     * Renames only the local connected-store entry. Nothing is written to the device.
     */
    @Override
    public void saveDeviceName(String addr, String status) {
        BleDevice device = connectedDevices.getDevice(addr);
        if (device != null) {
            device.setName(status);
        }
    }

    @Override
    public void scanStation(String addr, boolean isEnabled) {
        byte[] values = {0x30, isEnabled ? (byte) 0x03 : (byte) 0x02};
        sendUartData(addr, values);
    }

    /**
     * With the flag set, clears wanted, groups and discovered devices and notifies state
     * listeners. In all cases it then resets active error counts, rebuilds groups from the
     * connected devices, and starts scanning.
     */
    @Override
    public void clearAndRescan(boolean forceDisconnect) {
        if (forceDisconnect) {
            wantedDevices.clear();
            groupMap.clear();
            discoveredDevices.clear();
            // Listeners receive the literal string "null" here, not a null reference.
            notifyStateChanged("null");
        }

        List<BleDevice> deviceInfos = getMeshInfo().getDevicesSortedByName();
        if (!deviceInfos.isEmpty()) {
            for (BleDevice info : deviceInfos) {
                info.resetRequestCount();
            }
        }
        List<BleDevice> deviceLists = connectedDevices.getDevicesSortedByName();
        if (!deviceLists.isEmpty()) {
            for (BleDevice device : deviceLists) {
                Logger.log("store connected device = " + device.getAddress());
                // Each connected device goes back through updateDeviceGroups. That re-adds it to
                // discoveredDevices and rebuilds groupMap from the cleared state.
                updateDeviceGroups(device);
            }
        }

        startScan();
    }

    /**
     * Group ids 0, 0xefefef and 0xfefefe are rejected, and every other int counts as valid.
     */
    public boolean isValidGroup(int pid0) {
        return !((pid0 == 0xefefef) || (pid0 == 0xfefefe) || (pid0 == 0x0));
    }

    @Override
    public MonsterProductModelAttr getProductModel() {
        return productModel;
    }

    @Override
    public void requestEqSettings(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.readCharacteristics(MonsterGattServiceAttr.eq_set);
    }

    @Override
    public void recallPreset(String addr, byte data) {
        byte[] values = {0x40, data};
        sendUartData(addr, values);
    }

    /**
     * Same encoding as setFmFrequency with opcode 0x85.
     */
    @Override
    public void setAmFrequency(String addr, int value) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        value = value & 0x0000ffff;
        byte[] addrBytes = {(byte) 0x85, (byte) ((value >> 8) & 0xff), (byte) (value & 0xff), 0x00};
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, addrBytes);
    }

    @Override
    public void setStandby(String addr, boolean hasPair) {
        // The log dereferences service before any check, so the call needs a bound service even
        // for a null address.
        Logger.log("numConnectedDevices = " + service.getConnectedCount());
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        byte[] out = {-128, -6, -22, 0x00};
        // hasPair changes only bytes 1 and 2 of the four-byte system_state frame.
        if (hasPair) {
            out[1] = -82;
            out[2] = -65;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, out);
    }

    @Override
    public void selectSource(String addr, byte state, int code) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        // Sends the low 16 bits of code, high byte first. For example, code 0x0102 gives {state,
        // 0x01, 0x02, 0x00}.
        byte[] out = {state, (byte) (code >> 8), (byte) code, 0x00};
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, out);
    }

    /**
     * Drops all registries and connected entries, then asks the service to close every link. With
     * no service bound it returns before touching the stores.
     */
    @Override
    public void close() {
        // close all connection
        if (service == null) {
            return;
        }
        if (gattServices != null) {
            gattServices.clear();
        }
        if (connectedDevices != null) {
            connectedDevices.clear();
        }
        if (service != null) {
            service.requestCloseAll();
        }
    }

    /**
     * Tears down in order: detaches the service callbacks, closes links, unbinds, unregisters the
     * receiver, then nulls every store. Nearly any later call except the listener methods hits a
     * null reference until start() runs again.
     */
    @Override
    public void release() {
        if (service != null) {
            // the service outlives this manager until it is unbound: its callbacks must not reach it
            service.setBusyListener(null);
            service.setGattListener(null);
            service.requestCloseAll();
        }
        context.unbindService(serviceConnection);
        context.unregisterReceiver(gattReceiver);
        if (connectedDevices != null) {
            connectedDevices.clear();
            connectedDevices = null;
        }
        if (discoveredDevices != null) {
            discoveredDevices.clear();
            discoveredDevices = null;
        }
        if (headerDevices != null) {
            headerDevices.clear();
            headerDevices = null;
        }
        if (knownDevices != null) {
            knownDevices.clear();
            knownDevices = null;
        }
        if (wantedDevices != null) {
            wantedDevices.clear();
            wantedDevices = null;
        }
        if (activeDevices != null) {
            activeDevices.clear();
            activeDevices = null;
        }
        if (groupMap != null) {
            groupMap.clear();
            groupMap = null;
        }
        if (gattServices != null) {
            gattServices.clear();
            gattServices = null;
        }
        dataListeners.clear();
        connectionListeners.clear();
        stateListeners.clear();
        removalListeners.clear();
        // Pending connect, sync and timeout messages are removed before the handler is dropped, so
        // none run against a released manager.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void requestVolume(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.readCharacteristics(MonsterGattServiceAttr.volume);
    }

    /**
     * Returns the first primary in the active store, in name order. The device is not checked
     * against connectedDevices.
     */
    @Override
    public BleDevice getConnectedDevice() {
        if (activeDevices == null) {
            return null;
        }
        List<BleDevice> values = activeDevices.getDevicesSortedByName();
        if (values.isEmpty()) {
            return null;
        }
        for (BleDevice value : values) {
            if (value.isPrimary()) {
                return value;
            }
        }
        return null;
    }

    /**
     * A non-null address starts a scan and queues a connect attempt after CONNECTION_TIMEOUT_MS. A
     * null address restores group-driven connection. An earlier timeout message stays queued
     * unless the busy listener reports false.
     */
    @Override
    public void clearConfig(String addr) {
        pendingAddress = addr;
        if (addr != null) {
            startScan();
            //set time out
            Message msg = handler.obtainMessage(MSG_CONNECT_TIMEOUT, addr);
            handler.sendMessageDelayed(msg, CONNECTION_TIMEOUT_MS);
        }
    }

    /**
     * Creates the handler, binds the service and registers the receiver, then builds every store
     * and resets the group to 0. Service callbacks arrive later, after binding completes.
     */
    @Override
    public void start() {
        handler = new MessageHandler(this);
        final Intent intent = new Intent(context, BluetoothLeService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        //register ble receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gattReceiver, createGattFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gattReceiver, createGattFilter());
        }
        connectedDevices = new BleDeviceStore();
        discoveredDevices = new BleDeviceStore();
        headerDevices = new BleDeviceStore();
        knownDevices = new BleDeviceStore();
        wantedDevices = new BleDeviceStore();
        activeDevices = new BleDeviceStore();

        groupMap = new ConcurrentHashMap<Integer, BleDeviceStore>();
        gattServices = new ConcurrentHashMap<String, GattServiceRegistry>();
        currentGroupId = 0;
    }

    @Override
    public void requestLightSettings(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.readCharacteristics(MonsterGattServiceAttr.light_set);
    }

    @Override
    public int getCurrentGroupId() {
        return currentGroupId;
    }

    /**
     * Unknown addresses report Others rather than null.
     */
    @Override
    public MonsterBleDeviceConfigType getConfigType(String address) {
        BleDevice adv = knownDevices.getDevice(address);
        if (adv == null) {
            return MonsterBleDeviceConfigType.Others;
        }
        return adv.getDeviceState().getConfigType();
    }

    @Override
    public BleDevice getProfileByName(String addr) {
        return connectedDevices.getDevice(addr);
    }

    /**
     * Returns the live wanted store, not a copy.
     */
    @Override
    public BleDeviceStore getInfo() {
        return wantedDevices;
    }

    /**
     * Asks every cached registry to read its alarm clock settings.
     */
    public void resetState() {
        for (GattServiceRegistry sender : gattServices.values()) {
            sender.readCharacteristics(MonsterGattServiceAttr.alarmclock_set);
        }
    }

    /**
     * True only after service discovery put the device in connectedDevices. A link that is still
     * discovering counts as not connected.
     */
    @Override
    public boolean isConnected(String address) {
        BleDevice device = connectedDevices.getDevice(address);
        if (device == null) {
            return false;
        }
        return true;
    }

    @Override
    public BleDevice getProfileById(String address) {
        return knownDevices.getDevice(address);
    }

    @Override
    public BleDeviceStore getDeviceInfo() {
        return connectedDevices;
    }

    @Override
    public void stopScan() {
        if (callback != null) {
            callback.setScanning(-1, false);
        }
    }

    /**
     * Asks the service to close one link. The stores are updated later, when the disconnect
     * broadcast reaches setName.
     */
    @Override
    public void disconnectDevice(String addr) {
        if (addr == null) {
            return;
        }
        service.requestClose(addr);
    }

    /**
     * Reads system_state from every registry.
     */
    public void enableNotify() {
        sendToAllDevices(MonsterGattServiceAttr.system_state);
    }

    @Override
    public void joinMeshGroup(String address) {
    }

    /**
     * Lists the groups with the current group moved to the front. A current id of 0 or less
     * returns map order, and a match already at index 0 stays in place.
     */
    @Override
    public List<BleDeviceStore> getDeviceInfoList() {
        List<BleDeviceStore> deviceInfoList = new ArrayList<BleDeviceStore>();
        deviceInfoList.addAll(groupMap.values());
        int keyCode = getCurrentGroupId();
        if (keyCode <= 0) {
            return deviceInfoList;
        }
        int pos = -1;
        for (int i = 0; i < deviceInfoList.size(); i++) {
            BleDeviceStore deviceList = deviceInfoList.get(i);
            int pid = deviceList.getPrimaryGroupId();
            if (pid == keyCode) {
                pos = i;
                break;
            }
        }
        if (pos > 0) {
            deviceInfoList.add(0, deviceInfoList.remove(pos));
        }
        return deviceInfoList;
    }

    @Override
    public void requestSystemState(String addr) {
        sendToDevice(addr, MonsterGattServiceAttr.system_state);
    }

    /**
     * Returns the live map that updateDeviceGroups clears and refills.
     */
    @Override
    public Map<Integer, BleDeviceStore> getDeviceInfoMap() {
        return groupMap;
    }

    @Override
    public void requestAlarmClock(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.readCharacteristics(MonsterGattServiceAttr.alarmclock_set);
    }

    @Override
    public BleDeviceStore getMeshInfo() {
        return activeDevices;
    }

    @Override
    public void requestGroupSettings(String addr) {
    }

    @Override
    public String getCurrentGroupIdString() {
        return null;
    }

    /**
     * Forgets the device's registry and connected entry, then asks the service to close it. With
     * no service bound nothing changes.
     */
    public void setName(String addr) {
        if (service == null) {
            return;
        }
        gattServices.remove(addr);
        connectedDevices.removeDevice(addr);
        service.requestClose(addr);
    }

    public String getPendingAddress() {
        return pendingAddress;
    }

    @Override
    public void requestData(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, new byte[]{});
    }

    @Override
    public void releaseDevice(String address) {
        if (address == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(address);
        if (sender == null) {
            return;
        }
        sender.writeCharacteristics(MonsterGattServiceAttr.system_state, new byte[]{});
    }

    @Override
    public void syncDevice(String address) {
        requestSystemState(address);
    }

    /**
     * suspend and resume only stop and restart scanning. Connections and stores stay as they are.
     */
    @Override
    public void suspend() {
        stopScan();
    }

    @Override
    public void resume() {
        startScan();
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Reads device_info from one device. The services-discovered handler calls this only for
     * primaries.
     */
    public void sendDeviceInfoRequest(String addr) {
        if (addr == null) {
            return;
        }
        GattServiceRegistry sender = gattServices.get(addr);
        if (sender == null) {
            return;
        }
        sender.readCharacteristics(MonsterGattServiceAttr.device_info);
    }

    /**
     * Only stores the context and scanner. start() must follow before any other call.
     */
    public BleDeviceManager(Context context, BleScanner callback) {
        this.context = context;
        this.callback = callback;
    }
}
