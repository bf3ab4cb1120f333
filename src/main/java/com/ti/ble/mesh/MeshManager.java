/*
 * Drives a Bluetooth LE mesh from the phone side. Scan results that carry mesh service data become
 * devices grouped by a four-character mesh group id; one device of a chosen group is picked, and
 * MeshService advertises toward it so the phone joins that mesh and can read and write per-node
 * buffers. Events arrive two ways: as broadcasts from the service (connect, disconnect, join,
 * data) handled in meshReceiver, and as numbered messages on MeshMessageHandler, which time the
 * scan window, the join timeout, a per-group queue of pending reads and the polling timers. Most
 * commands require isConnected: a joined mesh whose control store holds the target. start() must
 * run before any other call.
 */
package com.ti.ble.mesh;

import android.bluetooth.BluetoothAdapter;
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
import android.text.TextUtils;

import lib.util.common.AppUtil;
import lib.util.common.Logger;
import support.ble.scan.core.BleScanner;

import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers use it through the BleController interface plus mesh-only methods such as the group
 * light commands and controlSendFindMe. Handler work and receiver callbacks run on the main
 * looper, so the plain fields below are read and written from that thread except where scan
 * results are handed over.
 */
public class MeshManager implements com.ti.ble.model.BleController {
    
    /**
     * scannedDeviceStore keeps every accepted mesh device by address, so later scan results update
     * the same object and its read flags. scanStore is the pool that regroupDevices builds
     * groupStoreMap from.
     */
    private com.ti.ble.model.BleDeviceStore scanStore, scannedDeviceStore;
    
    /**
     * Devices not placed into any integer group wait here. getInfo returns this store, and
     * connectDevice moves devices out of it or back into it.
     */
    private com.ti.ble.model.BleDeviceStore pendingStore;
    
    /**
     * Keyed by the integer group id read from a node's group_set buffer. regroupDevices clears and
     * rebuilds it on every call, so no entry survives a regroup unless the regroup recreates it.
     */
    private Map<Integer, com.ti.ble.model.BleDeviceStore> groupStoreMap; // group -> store
    
    /**
     * Store of the mesh group being joined or already joined. startAdvertisingAfterScan or the
     * test join sets it, and almost every per-node command looks the node up here by address to
     * get its node id.
     */
    private com.ti.ble.model.BleDeviceStore groupControlStore;
    
    /**
     * Set by startScanAndAdvertising and cleared by message 4100 when the scan window ends. While
     * it is true, further scan-and-advertise requests return at once, so only one window runs at a
     * time.
     */
    private AtomicBoolean meshScanning = new AtomicBoolean();
    
    /**
     * Set by connectDevice even when that call returns early; getDevice returns it, and
     * onDeviceScanned and addCommand compare against it.
     */
    private com.ti.ble.model.BleDevice currentDevice;
    
    /**
     * Created in start() and set to null in release(), so every path that posts a message needs
     * the manager to be started.
     */
    private MeshMessageHandler handler;
    private TestJoinHandler testHandler;
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Most methods dereference
     * it without a check, so they need the binding to have completed.
     */
    private MeshService meshService;
    
    /**
     * The NodeAddress that groupControlStore.findDuplicateNode() returns while a device is chosen
     * for joining. While it is non-null, message 4204 schedules 4206, which sends that node a node
     * id that no scanned device uses.
     */
    private com.ti.ble.model.BleDeviceStore.NodeAddress currentConfig;

    /**
     * Keyed by the four-character mesh group id taken from advertising. onDeviceScanned fills it,
     * moves devices between entries when their group changes, and drops groups whose every device
     * averages -94 dBm or weaker.
     */
    private Map<String, com.ti.ble.model.BleDeviceStore> groupStoreByGid = new ConcurrentHashMap<>(); // gidString -> store
    
    /**
     * One ReadMeshConfig per mesh group id, holding the reads still owed for that group's devices.
     * Message 4203 finds the active entry through the service UUID suffix, which is set to the
     * joined group's id.
     */
    private Map<String, ReadMeshConfig> readConfigMap = new ConcurrentHashMap<>(); // gidString -> config
    
    /**
     * Holds an address, set through clearConfig. When it is non-empty, startAdvertisingAfterScan
     * prefers the device with that address over every other choice rule.
     */
    private volatile String chosenGid = null;
    
    /**
     * The mesh group id requested through joinMeshGroup. An empty value means no choice, and then
     * scans walk the groups that still have unread state.
     */
    private volatile String curGroupIdString = "";

    /**
     * Address from the latest join-success broadcast. It is cleared on disconnect, on join failure
     * and at every new scan or advertising attempt; isConnected treats an empty value as not
     * joined.
     */
    public volatile String joinedBleAddress = "";
    
    /**
     * Address of the device that last disconnected. While grouping, the next join prefers that
     * same device.
     */
    private volatile String disconnectedAddr = "";

    private final Context context;

    private final BleScanner scanner;
    
    /**
     * CopyOnWriteArrayList lets a listener add or remove itself during a notification without a
     * ConcurrentModificationException, because each loop walks a snapshot of the list.
     */
    private List<com.ti.ble.protocol.DataReceiveListener> dataListeners = new CopyOnWriteArrayList<>();
    private List<com.ti.ble.protocol.UpdateListener> attrListeners = new CopyOnWriteArrayList<>();
    private List<com.ti.ble.protocol.ConnectionListener> groupListeners = new CopyOnWriteArrayList<>();
    private List<com.ti.ble.protocol.DeviceAddressListener> eqListeners = new CopyOnWriteArrayList<>();
    private List<com.ti.ble.protocol.DeviceListener> advListeners = new CopyOnWriteArrayList<>();
    private List<com.ti.ble.mesh.MeshController> meshReadListeners = new CopyOnWriteArrayList<>();
    
    /**
     * Told through onDeviceFound when onDeviceScanned moves a device out of another group into the
     * scanned device's group.
     */
    private List<MeshDeviceListener> scanListeners = new CopyOnWriteArrayList<>();
    
    /**
     * Binding completes asynchronously. The connect callback is what first fills meshService and
     * starts the first scan cycle.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            meshService = ((MeshService.MeshBinder) binder).getService();
            Logger.log("Mesh service onServiceConnected ");
            // Passing true skips the keep-the-session checks, so a fresh bind always clears the
            // stores and starts an eight-second scan.
            clearAndRescan(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // clearAndRescan returns early while this is null, so no new scan starts until the
            // service binds again.
            meshService = null;
            Logger.log("Mesh service onServiceDisconnected ");
        }
    };
    
    /**
     * Static, so the flag is shared by every instance and must be set before start(), which reads
     * it to decide whether to create the test handler.
     */
    private static boolean testMode = false;

    /**
     * The mesh test tool (MeshTestMainActivity) sets this before it creates the manager: the
     * manager then joins only on startTestJoin, and does not scan and join by itself.
     */
    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    /**
     * Instance accessor for the static flag. startScanAndAdvertising, the disconnect handling and
     * messages 4203 and 4204 check it to skip automatic joining and reading.
     */
    public boolean isTestMode() {
        return testMode;
    }
    
    /**
     * Set through setEnabled. While it is true, scans do not act on connected-by-others changes,
     * replies do not advance the read queue, and devices that move groups take their kind value as
     * their integer group id.
     */
    private boolean isInGrouping = false;
    
    /**
     * With isInGrouping set, a true value lets message 4204 go on to the find-me and node-id
     * steps, and keeps the disconnect handler from starting a new scan.
     */
    public void setGroupingConfigOver(boolean groupingConfigOver) {
        this.isInGroupingConfigOver = groupingConfigOver;
    }
    
    private boolean isInGroupingConfigOver = false;
    
    /**
     * Joins the first mesh group whose name-sorted first device reports the given integer group
     * id, and does nothing if no group matches. Keys of a ConcurrentHashMap come in no set order,
     * so when two groups match, which one is joined is not fixed.
     */
    @Override
    public void selectGroup(int channel) {
        
        for (String gidString : groupStoreByGid.keySet()) {
            
            com.ti.ble.model.BleDeviceStore bleDeviceStore = groupStoreByGid.get(gidString);
            
            if (bleDeviceStore == null) {
                continue;
            }
            
            List<com.ti.ble.model.BleDevice> list = bleDeviceStore.getDevicesSortedByName();
            
            if (list.isEmpty()) {
                continue;
            }
            
            // The first device by name stands for its whole group, the same rule getCurrentGroupId
            // uses to read the id back.
            if (list.get(0).getDeviceState().getGroupId() != channel) {
                continue;
            }
            
            joinMeshGroup(gidString);
            
            break;
        }
    }

    //==============================================================================================
    // MeshManager construction
    //==============================================================================================

    /**
     * Create a MeshManager object
     */
    public MeshManager(Context context, BleScanner scanner) {
        // Only keeps references. No binding, receivers, stores or handler exist until start()
        // runs.
        this.context = context;
        this.scanner = scanner;
    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    public void start() {
        // The test handler exists only in test mode, so startTestJoin requires test mode to have
        // been set before start().
        if (isTestMode()) {
            testHandler = new TestJoinHandler(this);
        }
        // Clears any scan flag left from an earlier start so the first scan after binding is not
        // refused.
        meshScanning.lazySet(false);
        // The handler must exist before the service binds, because onServiceConnected runs
        // clearAndRescan, which posts the scan-window message.
        handler = new MeshMessageHandler(this);
        Intent intent = new Intent(context, MeshService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later on the main thread, not inside this call.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // From API 33 the registration takes an export flag; RECEIVER_NOT_EXPORTED delivers the
        // mesh actions only from this app's own components, such as MeshService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(meshReceiver, buildMeshFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(meshReceiver, buildMeshFilter());
        }
        // The adapter state receiver only watches ACTION_STATE_CHANGED, a system broadcast, and
        // just logs when Bluetooth starts turning off.
        context.registerReceiver(bluetoothStateReceiver, buildStateFilter());
        // Stores are created after the bind request. The connect callback that uses them is queued
        // on the main thread, so it runs after start() returns when start() is called on that
        // thread.
        scanStore = new com.ti.ble.model.BleDeviceStore();
        scannedDeviceStore = new com.ti.ble.model.BleDeviceStore();
        pendingStore = new com.ti.ble.model.BleDeviceStore();
        groupStoreMap = new ConcurrentHashMap<>();
    }
    
    @Override
    public void release() {
        // Unbinding does not trigger onServiceDisconnected, so meshService keeps its reference.
        // The receivers go before the stores are nulled, so no late broadcast reaches the nulled
        // stores.
        context.unbindService(serviceConnection);
        context.unregisterReceiver(meshReceiver);
        context.unregisterReceiver(bluetoothStateReceiver);
        
        if (scanStore != null) {
            scanStore.clear();
            scanStore = null;
        }
        
        if (scannedDeviceStore != null) {
            scannedDeviceStore.clear();
            scannedDeviceStore = null;
        }
        
        if (pendingStore != null) {
            pendingStore.clear();
            pendingStore = null;
        }
        
        if (groupControlStore != null) {
            groupControlStore.clear();
            groupControlStore = null;
        }
        
        if (groupStoreMap != null) {
            groupStoreMap.clear();
            groupStoreMap = null;
        }
        
        dataListeners.clear();
        attrListeners.clear();
        groupListeners.clear();
        eqListeners.clear();
        advListeners.clear();
        // Drops every pending timeout, poll and read-queue step so none fires against released
        // stores; the manager needs start() again before reuse.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
    
    @Override
    public void addCommandListener(com.ti.ble.protocol.UpdateListener listener) {
        // Duplicate registrations are ignored, so a listener added twice is notified once and
        // removed by one call.
        if (!attrListeners.contains(listener)) {
            attrListeners.add(listener);
        }
    }

    @Override
    public void removeCommandListener(com.ti.ble.protocol.UpdateListener listener) {
        attrListeners.remove(listener);
    }
    
    /**
     * Only the adapter state action is needed; the receiver ignores every other action anyway.
     */
    private IntentFilter buildStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
    
    /**
     * These action strings must match the strings MeshService broadcasts character for character,
     * or meshReceiver never sees the event.
     */
    private IntentFilter buildMeshFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_WRITE");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_CHECK_EXIST");
        return intentFilter;
    }
    
    /**
     * Handles a manual join in test mode. It joins the group named by getPendingName, toward the
     * device set by setPendingTarget or else the strongest one, and bypasses the scan window and
     * read queue. The weak reference keeps a queued message from holding the manager alive.
     */
    private static final class TestJoinHandler extends Handler {

        private final WeakReference<MeshManager> weakReference;

        private TestJoinHandler(MeshManager manager) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            MeshManager manager = weakReference.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {

                // Posted by startTestJoin. The pending name is used as a mesh group id key into
                // groupStoreByGid.
                case 30000:
                    manager.groupControlStore = manager.groupStoreByGid.get(manager.getPendingName());

                    if (manager.groupControlStore == null) {
                        Logger.log("meshManager.getTest_joinMeshNetGroup() of mGroupControlBleDeviceStore is null");
                        return;
                    }

                    List<com.ti.ble.model.BleDevice> list = manager.groupControlStore.getDevicesSortedByRssi();

                    com.ti.ble.model.BleDevice meshDevice = null;

                    // An explicit target address wins; an empty target or an address not in the
                    // group falls back to the strongest device by RSSI.
                    if (!TextUtils.isEmpty(manager.getPendingTarget())) {

                        meshDevice = manager.groupControlStore.getDevice(manager.getPendingTarget());
                    }

                    if (meshDevice == null) {
                        meshDevice = list.get(0);
                    }

                    if (meshDevice == null) {
                        Logger.log("advertise device is null");
                        return;
                    }

                    // Advertising stops before the service is retargeted, so the old target is not
                    // advertised alongside the new one.
                    manager.meshService.stopAdvertising2();

                    // Clearing the joined address and the store's group id makes isConnected false
                    // until the join-success broadcast names the new device.
                    manager.joinedBleAddress = "";

                    manager.groupControlStore.setGroupId("");

                    com.ti.ble.model.BleDeviceState bleDeviceState = meshDevice.getDeviceState();

                    // Only MeshDeviceState carries the node id and mesh group id that the service
                    // needs; any other state type leaves the service untouched.
                    if (bleDeviceState instanceof MeshDeviceState) {

                        MeshDeviceState mbi = (MeshDeviceState) bleDeviceState;

                        // Address, node id and suffix are set before startAdvertising, in the same
                        // order startAdvertisingAfterScan uses. The suffix is the mesh group id,
                        // which later lookups of readConfigMap read back through
                        // getServiceUuidSuffix.
                        manager.meshService.setConnectAddress(meshDevice.getAddress());
                        manager.meshService.setNodeId(mbi.getNodeId());
                        manager.meshService.setServiceUuidSuffix(mbi.getMeshGroupId());
                        manager.meshService.startAdvertising();
                    } else {
                        Logger.log("It is not MeshBroadcastDataInfo???!!!");
                    }
                    break;
            }
        }
    }

    /**
     * Main-looper dispatcher for the manager's timed steps: scanned devices (4201), scan window
     * end (4100), join timeout (4101), post-connect work (4204 to 4207), the read queue (4203), a
     * delayed group write notice (4202) and the polling timers (6000, 60001 to 60003). The weak
     * reference keeps queued messages from holding the manager alive.
     */
    private static final class MeshMessageHandler extends Handler {
        private final WeakReference<MeshManager> weakReference;

        private MeshMessageHandler(MeshManager manager) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            MeshManager manager = weakReference.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {

                // pollNextDevice posts the next 6000 itself two seconds later, so one message
                // keeps the round-robin poll going until polling is switched off.
                case 6000:
                    if (manager.isPollingEnabled()) {
                        manager.pollNextDevice();
                    }
                    break;
                    
                case 4201:
                    // handleScanResult posts here, so all store and group bookkeeping for scan
                    // results runs on the main thread.
                    if (msg.obj instanceof com.ti.ble.model.BleDevice) {
                        manager.onDeviceScanned((com.ti.ble.model.BleDevice) msg.obj);
                    }
                    break;
                    
                // The scan window has ended. Pending duplicates are dropped and the flag is
                // cleared before resetAfterScan, so a rescan requested from inside that work is
                // not refused.
                case 4100:
                    removeMessages(4100);
                    manager.meshScanning.set(false);
                    manager.resetAfterScan();
                    break;
                    
                // Posted 15 s after advertising toward a device and cancelled by a connected,
                // disconnected or join-fail broadcast. If it fires, the join never completed, so a
                // new four-second scan starts.
                case 4101:
                    Logger.log("join time out");
                    removeMessages(4101);
                    
                    manager.startScanAndAdvertising(4);
                    break;
                    
                case 4202:
                    
                    // Posted 3 s after a group_set write echo. Data listeners get a fixed two-byte
                    // notify on the uart attribute for the node's address.
                    if (msg.obj instanceof String) {

                        manager.notifyDataListeners((String) msg.obj, com.ti.ble.protocol.MonsterGattServiceAttr.uart, new byte[]{-32, 1}, 0, com.ti.ble.protocol.MonsterDataActionType.DATA_NOTIFY);
                    }
                    
                    break;
                    
                // Each timer message acts only while its flag is on. Switching a flag off removes
                // queued messages, and this check stops one that was already being handled.
                case 60001:
                    if (manager.isTimer1Enabled()) {
                        manager.pollLightSet();
                    }
                    break;
                    
                case 60002:
                    if (manager.isTimer2Enabled()) {
                        manager.onTimer2();
                    }
                    break;
                    
                case 60003:
                    if (manager.isTimer3Enabled()) {
                        manager.onTimer3();
                    }
                    break;
                // One step of the joined group's read queue. It sends the next pending read,
                // repeats it every 4 s until a reply clears it or six sends pass, and when the
                // queue is empty marks the group read and moves on. It does nothing in test mode,
                // without a joined group id, without that group's config or without a control
                // store.
                case 4203:
                    if (manager.isTestMode()) {
                        break;
                    }
                    // The service suffix holds the mesh group id the service was told to join, and
                    // it is also the readConfigMap key.
                    String meshNetGroupString = manager.meshService.getServiceUuidSuffix();
                    
                    if (TextUtils.isEmpty(meshNetGroupString)) {
                        break;
                    }
                    
                    ReadMeshConfig readMeshConfig = manager.readConfigMap.get(meshNetGroupString);
                    
                    if (readMeshConfig == null) {
                        break;
                    }

                    if (manager.groupControlStore == null) {
                        break;
                    }
                    Logger.log("MSG_READ_INFO readMeshConfig = " + readMeshConfig);
                    
                    // Removing queued copies keeps one step chain running; replies post 4203 again
                    // the moment they clear the current post.
                    removeMessages(4203);
                    
                    // A post whose reply has not arrived is resent before a new one is taken.
                    // processMeshData clears currentPost when a matching reply comes in.
                    ReadPost readPost = readMeshConfig.currentPost;
    
                    if (readPost == null) {
                        readPost = readMeshConfig.pollPost();
                    }
    
                    // Queue empty, so every read for this group is done. If the node is not
                    // connected, control falls through to a rescan below.
                    if (readPost == null) {

                        readMeshConfig.read = true;
                        
                        if (manager.isConnected(manager.joinedBleAddress)) {
                            
                            // When other groups are known, the mesh is left, and the disconnect
                            // path then scans and can pick the next unread group. When this is the
                            // only group, read listeners are stopped, and joinMeshGroup makes it
                            // the current group; it leaves the mesh only if the store reports a
                            // different group id.
                            if (manager.readConfigMap.size() > 1) {

                                manager.close();
                                
                            } else {
                                
                                manager.notifyMeshReadOver();
                                
                                manager.joinMeshGroup(manager.meshService.getServiceUuidSuffix());
                            }
                            break;
                        }
                    } else {
                        
                        Logger.log("msg read info post = " + readPost);
                        
                        readMeshConfig.executePost(manager, readPost);
                        
                        // postCount counts sends of this post. Example: sends at 0, 4, 8, 12 and
                        // 16 s each wait 4 s; the sixth send at 20 s reaches six, the count resets
                        // to 0 and a rescan starts at once without waiting for a reply.
                        if (readMeshConfig.currentPost.postCount < 6) {
                            sendEmptyMessageDelayed(4203, 4000);
                            break;
                        }
                        
                        readMeshConfig.currentPost.postCount = 0;
                    }

                    manager.startScanAndAdvertising(4);
                    break;
                    
                // Posted 10 ms after the connected broadcast. It first re-reads the group_set of
                // the node the service targeted, then, outside test mode and unless grouping is
                // unfinished, schedules find-me and node-id repair, and finally restarts the read
                // queue when no group was explicitly chosen.
                case 4204:
                    
                    manager.requestGroupSettings(manager.meshService.getConnectAddress());
                    
                    if (manager.isTestMode()) {
                        break;
                    }
                    
                    // While grouping with its configuration not yet over, only the group_set
                    // re-read happens.
                    if (manager.isInGrouping && !manager.isInGroupingConfigOver) {
                        break;
                    }
                    
                    // A find-me request that arrived before joining is sent 500 ms after the
                    // connection.
                    if (!TextUtils.isEmpty(manager.findMeAddr)) {
                        sendEmptyMessageDelayed(4205, 500);
                    }

                    // A node with a duplicated id gets a new id 500 ms after the connection,
                    // through message 4206.
                    if (manager.currentConfig != null) {
                        
                        sendEmptyMessageDelayed(4206, 500);
                    }
                    
                    if (manager.isTestMode()) {
                        break;
                    }
                    
                    if (manager.isInGrouping) {
                        break;
                    }
                    
                    // Once a group has been chosen explicitly, connecting does not restart the
                    // read queue.
                    if (!TextUtils.isEmpty(manager.curGroupIdString)) {
                        break;
                    }
                    
                    ReadMeshConfig pendingConfig = manager.readConfigMap.get(manager.meshService.getServiceUuidSuffix());
                    
                    if (pendingConfig != null) {
                        // Dropping currentPost makes the next step take a fresh post from the
                        // queue instead of resending one that may have been in flight before the
                        // reconnect.
                        pendingConfig.currentPost = null;
                    }
                    
                    sendEmptyMessageDelayed(4203, 100);
                    
                    break;
                    
                case 4205:
                    
                    // sendFindMe clears findMeAddr before writing, so a second queued 4205 does
                    // nothing.
                    if (TextUtils.isEmpty(manager.findMeAddr)) {
                        break;
                    }
                    
                    manager.sendFindMe(manager.findMeAddr);
                    
                    break;
                    
                case 4206:
                    // Runs only while a duplicated node is recorded; the id chosen below is sent
                    // to that node's address through sendByteToDevice.
                    if (manager.currentConfig == null) {
                        break;
                    }
                    
                    // pick the first node id from -33 downwards that no scanned device uses
                    int nodeId = -33;
                    
                    // Ids compare as signed bytes. Example: if scanned nodes use -33 and -34, the
                    // first pass hits -33 and moves to -34, the restarted pass hits -34, and the
                    // next pass finds nothing, giving -35. The byte cast wraps -129 to 127, and
                    // the search continues downward from there.
                    List<com.ti.ble.model.BleDevice> list = manager.scannedDeviceStore.getDevicesSortedByName();
                    
                    boolean finished = false;
                    
                    while (!finished) {
                        
                        finished = true;
                        
                        for (com.ti.ble.model.BleDevice meshDevice : list) {
                            
                            if (meshDevice.getDeviceState().getNodeId() != nodeId) {
                                continue;
                            }
                            
                            // A hit restarts the scan over the whole list, because the new id may
                            // match a device earlier in the list.
                            finished = false;
                            
                            nodeId--;
                            nodeId = (byte) nodeId;

                            break;
                        }
                    }
                    
                    // sendByteToDevice sends only when the node's address is connected in the
                    // control store.
                    manager.sendByteToDevice(manager.currentConfig.getAddress(), (byte) nodeId);

                    break;
                    
                case 4207:
                    // Posted 5 s after a group_set read reports both ids as 0xEFEFEF and standby
                    // was switched off; it reads the node's group_set again.
                    if (msg.obj instanceof String) {
                        manager.requestGroupSettings((String) msg.obj);
                    }
                    break;
                    
            }
        }
    }
    
    
    /**
     * Sends both name reads to every node of the joined group, strongest first, without waiting
     * between them. Replies arrive later through processMeshData and fill in the name head and
     * tail.
     */
    public void readAllNames() {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }
        
        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();
        
        for (com.ti.ble.model.BleDevice device : list) {

            byte nodeId = device.getDeviceState().getNodeId();
            
            byte nameHigh = MeshBufferIndexAttr.name_high.getIndex();
            
            meshService.sendReadRequest(nodeId, nameHigh);
            
            byte nameLowAndConfig = MeshBufferIndexAttr.name_low_and_config.getIndex();
            
            meshService.sendReadRequest(nodeId, nameLowAndConfig);
        }
    }
    
    
    /**
     * Sends a group_set read to every joined node, strongest first. Each reply runs regroupDevices
     * for that node with its new ids.
     */
    public void readAllGroupSet() {

        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();

        for (com.ti.ble.model.BleDevice device : list) {

            byte nodeId = device.getDeviceState().getNodeId();

            byte groupSet = MeshBufferIndexAttr.group_set.getIndex();

            meshService.sendReadRequest(nodeId, groupSet);
        }
    }

    /**
     * Sends a light_set read to every node of the control store. Replies are stored as seven light
     * bytes per device and passed on to data listeners.
     */
    public void readAllLightSet() {

        if (groupControlStore == null) {
            return;
        }

        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();

        // move the first device with light to the front
        int index = -1;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            com.ti.ble.model.BleDevice bleDevice = list.get(i);
            if (bleDevice.hasLight()) {
                index = i;
                break;
            }
        }
        // Example: with lit devices at positions 2 and 4 of [A, B, C, D, E], the list becomes [C,
        // A, B, D, E]; the other devices keep their RSSI order.
        if (index >= 0) {
            list.add(0, list.remove(index));
        }

        for (com.ti.ble.model.BleDevice device : list) {

            byte nodeId = device.getDeviceState().getNodeId();

            byte lightSet = MeshBufferIndexAttr.light_set.getIndex();

            meshService.sendReadRequest(nodeId, lightSet);
        }
    }
    
    public void startTestJoin() {
        // testHandler exists only when test mode was set before start().
        testHandler.sendEmptyMessage(30000);
    }

    //----------------------------------------------------------------------------------------------
    // Scanning
    //----------------------------------------------------------------------------------------------

    @Override
    public void startScan() {
        // Scan start and stop go through the shared BleScanner; a null scanner makes both calls do
        // nothing.
        if (scanner != null) {
            scanner.setScanning(-1, true);
        }
    }

    @Override
    public void setAllVolume(byte value) {
        // Sends one frame to the whole group through sendDataWrite, which takes no node id, unlike
        // per-node setVolume. The echo is recognised in processMeshData's group-command branch,
        // where a leading 0x80 selects volume and the fourth byte is the level.
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        byte sys_vol = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        // 设备音量控制
        byte[] volume = {(byte) 0x80, 0, 0, value};

        meshService.sendDataWrite(sys_vol, volume);

        Logger.log("control group volume, data = " + AppUtil.bytesToHex(volume));
    }

    @Override
    public void sendLightFrame(byte a, byte b, byte c, byte d, byte e, byte f, byte g) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();

        // Each node gets its own write: seven light bytes plus a trailing zero to fill the
        // eight-byte buffer.
        for (com.ti.ble.model.BleDevice device : list) {

            byte nodeId = device.getDeviceState().getNodeId();

            byte lightSetIndex = MeshBufferIndexAttr.light_set.getIndex();

            byte[] data = {a, b, c, d, e, f, g, (byte) 0};

            meshService.sendWriteRequest(nodeId, lightSetIndex, data);
        }
    }

    @Override
    public void setAllVolumes(byte a, byte b, byte c, byte d, byte e, byte f, byte g, byte h, byte i) {
    
    }

    /**
     * Callback for scan results
     */
    @Override
    public void handleScanResult(ScanResult result) {
    
        // Scan results may arrive off the main thread, so the method only filters and finds the
        // device object, then posts it to the handler for processing.
        boolean hasMeshData = hasMeshServiceData(result);
    
        if (!hasMeshData) {
            return;
        }
    
        if (result.getDevice() == null) {
            return;
        }

        // The address keys every store, so a result without one cannot be tracked.
        if (result.getDevice().getAddress() == null) {
            return;
        }

        // Reusing the stored object keeps its name and read flags across results. A new address
        // gets a fresh MeshDevice, which onDeviceScanned stores only if it passes its checks.
        com.ti.ble.model.BleDevice meshDevice = this.scannedDeviceStore.getDevice(result.getDevice().getAddress());

        if (meshDevice == null) {
            meshDevice = new MeshDevice(result);
        } else {
            meshDevice.updateScanResult(result);
        }
    
        // Only the latest posted device waits in the queue; when results come faster than the main
        // thread handles them, an older unhandled one is replaced.
        handler.removeMessages(4201);
    
        android.os.Message msg = handler.obtainMessage(4201, meshDevice);
    
        msg.sendToTarget();
    }
    
    /**
     * A scan result counts as a mesh device when some service data entry is longer than 22 bytes
     * and has 0x89 at both index 22 and index 23. A missing record, empty service data or any
     * exception while reading it counts as no match.
     */
    private boolean hasMeshServiceData(ScanResult scanResult) {
        if (scanResult == null) {
            return false;
        }
        
        if (scanResult.getScanRecord() == null) {
            return false;
        }
        
        try {
            Map<ParcelUuid, byte[]> serviceData = scanResult.getScanRecord().getServiceData();
            
            if (serviceData == null || serviceData.isEmpty()) {
                return false;
            }
            
            for (ParcelUuid parcelUuid : serviceData.keySet()) {
                
                byte[] data = scanResult.getScanRecord().getServiceData(parcelUuid);
                
                if (data == null || data.length <= 22) {
                    continue;
                }
                
                if (data[22] == (byte) 0x89 && data[23] == (byte) 0x89) {
                    return true;
                }
            }
    
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Duplicate registrations are ignored; these listeners hear about devices that move between
     * mesh groups.
     */
    public void addDeviceListener(MeshDeviceListener listener) {
        
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }
    
    /**
     * Besides registering the listener, starts read listeners at once when the service is bound
     * and some group still has unread state, so a listener added mid-read is started.
     * startMeshReadListeners does nothing once reading was declared over.
     */
    public void addMeshReadListener(com.ti.ble.mesh.MeshController meshReadConfigListener) {
        
        if (!meshReadListeners.contains(meshReadConfigListener)) {
            meshReadListeners.add(meshReadConfigListener);
        }
        
        if (!meshReadListeners.isEmpty() && meshService != null) {
    
            ReadMeshConfig unfinishedConfig = null;
        
            for (ReadMeshConfig readMeshConfig : readConfigMap.values()) {
    
                Logger.log("here readMeshConfig = " + readMeshConfig);
            
                if (!readMeshConfig.read) {
                    unfinishedConfig = readMeshConfig;
                    break;
                }
            }
        
            if (unfinishedConfig != null) {
                
                startMeshReadListeners();
            }
        }
    }
    
    public void addAdvListener(com.ti.ble.protocol.DeviceListener listener) {
        if (!advListeners.contains(listener)) {
            advListeners.add(listener);
        }
    }
    
    public void removeAdvListener(com.ti.ble.protocol.DeviceListener listener) {
        advListeners.remove(listener);
    }
    
    /**
     * With a device, it acts only if that device is waiting in pendingStore, removes it there and
     * notifies group listeners. With null, the previous device returns to pendingStore, but only
     * when no integer groups exist and recordNearestDevice accepts it. currentDevice changes even
     * when the method returns early.
     */
    @Override
    public void connectDevice(com.ti.ble.model.BleDevice device) {
        
        com.ti.ble.model.BleDevice oldDevice = currentDevice;
        
        this.currentDevice = device;
        
        String address;
        
        if (currentDevice != null) {

            com.ti.ble.model.BleDevice bleDevice = pendingStore.getDevice(currentDevice.getAddress());
            
            if (bleDevice == null) {
                return;
            }
            
            pendingStore.removeDevice(currentDevice.getAddress());
            
            address = currentDevice.getAddress();
            
        } else {
            
            if (oldDevice == null) {
                return;
            }
            
            if (groupStoreMap.size() != 0) {
                return;
            }
            
            if (!com.ti.ble.protocol.MonsterBleManager.recordNearestDevice(oldDevice)) {
                return;
            }
            
            pendingStore.addDevice(oldDevice);
            
            address = oldDevice.getAddress();
        }
        
        // Group listeners receive the address of the device that moved into or out of
        // pendingStore.
        notifyGroupChanged(address);
    }
    
    public void setName(String ownName) {
        close();
    }
    
    @Override
    public void setProductModel(MonsterProductModelAttr attr) {
    
    }
    
    @Override
    public MonsterProductModelAttr getProductModel() {
        // Mesh devices report no product model here.
        return MonsterProductModelAttr.None;
    }

    @Override
    public String getCurrentGroupIdString() {
        return this.curGroupIdString;
    }

    @Override
    public void removeDataListener(com.ti.ble.protocol.DataReceiveListener listener) {
        dataListeners.remove(listener);
    }

    @Override
    public void addDataListener(com.ti.ble.protocol.DataReceiveListener listener) {
        if (!dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    /**
     * arg is 0 for data about one node and 61183 for group commands decoded in processMeshData,
     * which lets listeners tell the two apart.
     */
    private void notifyDataListeners(String address, com.ti.ble.protocol.MonsterGattServiceAttr attr, final byte[] values, int arg, com.ti.ble.protocol.MonsterDataActionType actionType) {
        
        if (dataListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.protocol.DataReceiveListener listener : dataListeners) {
            listener.onDataReceived(address, attr, values, arg, actionType);
        }
    }

    /**
     * Writes an empty payload to the node's system-state buffer. Polling and timer 3 are pushed
     * back 6 s after the write, and the device is marked inactive, which makes enqueueReads queue
     * a system-state read for it the next time it is added to a read config.
     */
    @Override
    public void releaseDevice(String address) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        meshService.sendWriteRequest(nodeId, systemState, new byte[]{});
    
        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }

        if (isTimer3Enabled()) {
            handler.removeMessages(60003);
            handler.sendEmptyMessageDelayed(60003, 6000);
        }

        device.setActive(false);
    }

    /**
     * Performs the same write, timer delays and inactive marking as releaseDevice.
     */
    @Override
    public void removeDevice(String address) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        meshService.sendWriteRequest(nodeId, systemState, new byte[]{});
    
        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }
    
        if (isTimer3Enabled()) {
            handler.removeMessages(60003);
            handler.sendEmptyMessageDelayed(60003, 6000);
        }

        device.setActive(false);
    }

    /**
     * Returns the integer group id of the first device by name in the current mesh group, or 0
     * when no group is chosen, the group is unknown or it has no devices.
     */
    @Override
    public int getCurrentGroupId() {

        if (TextUtils.isEmpty(curGroupIdString)) {
            return 0;
        }

        com.ti.ble.model.BleDeviceStore store = groupStoreByGid.get(curGroupIdString);

        if (store == null) {
            return 0;
        }
        
        List<com.ti.ble.model.BleDevice> deviceList = store.getDevicesSortedByName();
        
        if (deviceList.isEmpty()) {
            return 0;
        }
        
        return deviceList.get(0).getDeviceState().getGroupId();
    }
    
    /**
     * Unknown addresses report Others. Any scanned address is looked up, not only devices of the
     * joined group.
     */
    @Override
    public MonsterBleDeviceConfigType getConfigType(String address) {
        
        com.ti.ble.model.BleDevice bleDevice = scannedDeviceStore.getDevice(address);
        
        if (bleDevice == null) {
            return MonsterBleDeviceConfigType.Others;
        }
        
        return bleDevice.getDeviceState().getConfigType();
    }

    @Override
    public void removeConnectionListener(com.ti.ble.protocol.ConnectionListener listener) {
        groupListeners.remove(listener);
    }

    /**
     * clearAndRescan passes the text "null", not a null reference, so listeners always receive a
     * string.
     */
    private void notifyGroupChanged(String address) {
        
        if (groupListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.protocol.ConnectionListener listener : groupListeners) {
            listener.onConnectionEvent(address);
        }
    }

    /**
     * True only when some device is joined, the control store exists and holds both the given
     * address and the joined address, and the given device is not flagged for retry.
     * pollNextDevice raises a device's retry count, and a read reply resets it in markReadState.
     */
    @Override
    public boolean isConnected(String address) {
        
        if (TextUtils.isEmpty(joinedBleAddress)) {
            return false;
        }
        
        if (groupControlStore == null) {
            return false;
        }
        
        com.ti.ble.model.BleDevice bleDevice = groupControlStore.getDevice(address);
        
        if (bleDevice == null) {
            return false;
        }
        
        com.ti.ble.model.BleDevice joinedDevice = groupControlStore.getDevice(joinedBleAddress);
        
        if (joinedDevice == null) {
            return false;
        }
    
        return !bleDevice.isRetryNeeded();
    }

    @Override
    public void removeDeviceListener(com.ti.ble.protocol.DeviceAddressListener listener) {
        // The containment check makes removing a listener that was never added a harmless no-op.
        if (eqListeners.contains(listener)) {
            eqListeners.remove(listener);
        }
    }

    /**
     * regroupDevices calls this with the address of the device it just processed.
     */
    private void notifyEqListeners(String address) {
        
        if (eqListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.protocol.DeviceAddressListener listener : eqListeners) {
            listener.onDeviceEvent(address);
        }
    }

    @Override
    public void stopScan() {
        if (scanner != null) {
            scanner.setScanning(-1, false);
        }
    }

    @Override
    public void disconnectDevice(String address) {
    }

    //==============================================================================================
    // Callback listeners
    //==============================================================================================

    public void enableNotify() {
        
        // Sends a system-state read to each node of the control store, strongest first; replies
        // update power and volume through processMeshData. Unlike the group commands, it does not
        // check isConnected first.
        if (groupControlStore == null) {
            return;
        }
        
        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();
        
        for (com.ti.ble.model.BleDevice device : list) {
            
            byte nodeId = device.getDeviceState().getNodeId();
            
            byte systemStateIndex = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
            
            meshService.sendReadRequest(nodeId, systemStateIndex);
        }
    }

    @Override
    public void joinMeshGroup(String aliasName) {
        Logger.log("meshManager setGroupControlCurrentMeshNetGroupIdString = " + aliasName);
        // The chosen id is stored before any check, so getCurrentGroupIdString reports it even
        // when the join is skipped.
        curGroupIdString = aliasName;

        // A null or empty id only clears the choice and starts nothing; clearAndRescan uses this
        // to reset the chosen group.
        if (TextUtils.isEmpty(aliasName)) {
            curGroupIdString = "";
            return;
        }
    
        // When already joined to a group whose strongest-device id equals the requested one,
        // nothing more is needed.
        if (groupControlStore != null && isConnected(joinedBleAddress)) {
            Logger.log("mGroupControlBleDeviceStore.getGroupIdString = " + groupControlStore.getStrongestMeshGroupId());
            String joinedGidString = groupControlStore.getStrongestMeshGroupId();
            if (!TextUtils.isEmpty(joinedGidString) && !TextUtils.isEmpty(aliasName) && joinedGidString.equals(aliasName)) {
                return;
            }
        }
        
        // Removing the group's read config means message 4203 finds no config for it and stops
        // driving reads there.
        readConfigMap.remove(aliasName);
    
        // When joined, leaving the mesh is enough, because meshReceiver's disconnect path starts
        // the next scan. When not joined, a four-second scan starts directly.
        if (isConnected(joinedBleAddress)) {
            close();
        } else {
            startScanAndAdvertising(4);
        }
    }

    @Override
    public void clearAndRescan(boolean scanAfterClear) {
        
        // Nothing can be scanned or joined before the service binds.
        if (meshService == null) {
            return;
        }
        
        Logger.log("clearAndRescan, scanAfterClear = " + scanAfterClear);
        
        // With false, a joined session is kept when its top prioritized device has light. Any node
        // still named "unknown" first gets both name reads.
        if (!scanAfterClear) {
            
            Logger.log("deviceIsConnected(mJoinedBleAddress) = " + isConnected(joinedBleAddress));
            
            if (isConnected(joinedBleAddress)) {
                
                for (com.ti.ble.model.BleDevice device : groupControlStore.getDevicesSortedByName()) {
                    if (device.getName().equals("unknown")) {
                        readNameHighAndLow(device.getAddress());
                    }
                }
                
                if (getDeviceInfo() != null) {
                    List<com.ti.ble.model.BleDevice> list = getDeviceInfo().getPrioritizedDevices();
                    if (!list.isEmpty() && list.get(0).hasLight()) {
                        return;
                    }
                }
            }
        }
        
        // Clears the chosen group so the coming scan picks a group by read state.
        joinMeshGroup(null);
        
        // Only the per-scan pools, the integer groups and the control store are emptied;
        // scannedDeviceStore, groupStoreByGid and readConfigMap keep their contents.
        if (pendingStore != null) {
            pendingStore.clear();
        }
        
        if (groupStoreMap != null) {
            groupStoreMap.clear();
        }
        
        if (scanStore != null) {
            scanStore.clear();
        }
        
        if (groupControlStore != null) {
            groupControlStore.clear();
        }
        
        notifyGroupChanged("null");
        
        // Uses an eight-second window, twice the four seconds used for rejoins elsewhere.
        startScanAndAdvertising(8);
    }

    //==============================================================================================
    // Data handling
    //==============================================================================================

    @Override
    public List<com.ti.ble.model.BleDeviceStore> getDeviceInfoList() {
        
        // Returns a new list of the integer-group stores with the store of the current mesh group
        // moved to the front. A store counts as current when its first device by name has that
        // mesh group id; example: a match at index 2 of [X, Y, Z] gives [Z, X, Y].
        List<com.ti.ble.model.BleDeviceStore> list = new ArrayList<>();
        
        list.addAll(groupStoreMap.values());
    
        String meshIdString = getCurrentGroupIdString();
    
        if (!TextUtils.isEmpty(meshIdString)) {
            
            int index = -1;
            
            for (int i = 0; i < list.size(); i++) {
    
                com.ti.ble.model.BleDeviceStore bleDeviceStore = list.get(i);
    
                List<com.ti.ble.model.BleDevice> bleDevices = bleDeviceStore.getDevicesSortedByName();
                
                if (bleDevices.isEmpty()) {
                    continue;
                }
                
                if (bleDevices.get(0).getDeviceState().getMeshGroupId().equals(meshIdString)) {
                    index = i;
                    break;
                }
            }
            
            // A match at index 0 is already first, so only later indexes move.
            if (index > 0) {
                list.add(0, list.remove(index));
            }
        }
        
        return list;
    }
    
    @Override
    public com.ti.ble.model.BleDevice getProfileByName(String address) {
        
        // Looks the address up in the joined group only; use getProfileById for any scanned
        // device.
        if (groupControlStore == null) {
            return null;
        }
        
        return groupControlStore.getDevice(address);
    }

    @Override
    public com.ti.ble.model.BleDeviceStore getInfo() {
        return pendingStore;
    }

    public void getInfo0(String address) {

    }

    @Override
    public void requestVolume(String address) {
        // Volume and system state share one buffer, so a single system-state read answers both.
        requestSystemState(address);
    }

    @Override
    public void requestSystemState(String address) {
        
        if (groupControlStore == null) {
            return;
        }

        // No isConnected check here; the read goes out whenever the device is in the control
        // store.
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        meshService.sendReadRequest(nodeId, systemState);
    }

    @Override
    public com.ti.ble.model.BleDevice getDevice() {
        return currentDevice;
    }

    @Override
    public Map<Integer, com.ti.ble.model.BleDeviceStore> getDeviceInfoMap() {
        return groupStoreMap;
    }

    @Override
    public void seekStation(String address, boolean flag) {
        // Sends command byte 0x30 with 3 when flag is true and 4 otherwise, through writeTwoBytes.
        writeTwoBytes(address, (byte) 0x30, flag ? (byte) 0x03 : (byte) 0x04);
    }

    @Override
    public void scanStation(String address, boolean flag) {
        // Uses the same 0x30 command as seekStation, with 3 when flag is true and 2 otherwise.
        writeTwoBytes(address, (byte) 0x30, flag ? (byte) 0x03 : (byte) 0x02);
    }

    @Override
    public void setEnabled(boolean flag) {
        // Switches grouping mode, which changes how scans, disconnects and replies behave.
        this.isInGrouping = flag;
    }

    @Override
    public void requestAlarmClock(String address) {

    }

    @Override
    public void setAllEq(byte a, byte b, byte c, byte d, byte e, byte f, byte g) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        // Same per-node eight-byte layout as setEq, sent to every node of the joined group,
        // strongest first.
        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();

        for (com.ti.ble.model.BleDevice device : list) {

            byte nodeId = device.getDeviceState().getNodeId();

            byte eqSetIndex = MeshBufferIndexAttr.eq_set.getIndex();

            byte[] data = {a, b, c, d, e, f, g, (byte) 0};

            meshService.sendWriteRequest(nodeId, eqSetIndex, data);
        }
    }

    @Override
    public void setAlarmControl(String address, int flag, MonsterStoredDataStatus.AlarmControlSource source) {
    
    }

    @Override
    public com.ti.ble.model.BleDevice getProfileById(String address) {

        // Looks in scannedDeviceStore, so any scanned mesh device is found, joined or not.
        return scannedDeviceStore.getDevice(address);
    }

    @Override
    public com.ti.ble.model.BleDevice getConnectedDevice() {
        
        if (groupControlStore == null) {
            return null;
        }
        
        // Returns the strongest device that has light, or null when the control store is missing,
        // empty or has no lit device.
        List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();
        
        if (list.isEmpty()) {
            return null;
        }
        
        for (com.ti.ble.model.BleDevice device : list) {
            if (device.hasLight()) {
                return device;
            }
        }

        return null;
    }

    @Override
    public void clearConfig(String address) {
        // The address is kept as the preferred device for the next join; controlSendFindMe passes
        // the find-me target here.
        this.chosenGid = address;
    }

    @Override
    public com.ti.ble.model.BleDeviceStore getMeshInfo() {
        return groupControlStore;
    }

    @Override
    public void requestGroupSettings(final String address) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte groupSetIndex = MeshBufferIndexAttr.group_set.getIndex();

        meshService.sendReadRequest(nodeId, groupSetIndex);
    }

    @Override
    public void setNoaaChannel(final String address, int value) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }
    
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
    
        if (device == null) {
            return;
        }
    
        byte nodeId = device.getDeviceState().getNodeId();
    
        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
    
        // Keeps only the low 16 bits, so 0x12345 is sent as 0x2345.
        value &= 0xffff;

        byte[] data = new byte[8];

        data[0] = (byte) (0x80 | 6);

        data[1] = (byte) ((value >> 8) & 0xff);

        data[2] = (byte) (value & 0xff);

        data[3] = 0;

        data[4] = 0;

        data[7] = (byte) 0xff;
        data[6] = (byte) 0xff;
        data[5] = (byte) 0xff;

        meshService.sendWriteRequest(nodeId, systemState, data);
    
        // Polling and timer 3 are pushed back 6 s after a write, and the device is marked inactive
        // so its state is read again later.
        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }
    
        if (isTimer3Enabled()) {
            handler.removeMessages(60003);
            handler.sendEmptyMessageDelayed(60003, 6000);
        }

        device.setActive(false);
    }

    @Override
    public void writeGroupConfig(final String address, int value, int another) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte groupSet = MeshBufferIndexAttr.group_set.getIndex();
        
        // group_set as its read decodes it: group id (3 bytes), then config id (3 bytes)
        byte[] groupSetData = new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value,
                (byte) (another >> 16), (byte) (another >> 8), (byte) another};

        // Example: value 0x0A0B0C with another 0x010203 sends 0A 0B 0C 01 02 03; bits above 24 are
        // dropped by the byte casts.
        meshService.sendWriteRequest(nodeId, groupSet, groupSetData);

        // kind keeps the intended group id. A later group_set read marks the device provisioned
        // only when the read id equals kind or kind is 0, so provisioned is cleared until that
        // check passes.
        device.setKind(value);

        device.setProvisioned(false);
    }

    public void setAdvertiseInterval(int dest) {
        // Passes the interval straight to the service, which must already be bound.
        meshService.setAdvertiseInterval(dest);
    }

    @Override
    public void setEq(String address, byte a, byte b, byte c, byte d, byte e, byte f, byte g) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte eqSetIndex = MeshBufferIndexAttr.eq_set.getIndex();

        byte[] data = {a, b, c, d, e, f, g, (byte) 0};

        meshService.sendWriteRequest(nodeId, eqSetIndex, data);
        
        handler.removeMessages(60002);
        handler.sendEmptyMessageDelayed(60002, 6000);
    }

    @Override
    public void sendLightFrame(String address, byte a, byte b, byte c, byte d, byte e, byte f, byte g) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte lightSetIndex = MeshBufferIndexAttr.light_set.getIndex();

        byte[] data = {a, b, c, d, e, f, g, (byte) 0};

        meshService.sendWriteRequest(nodeId, lightSetIndex, data);
    }

    @Override
    public void setDateTime(String address, byte a, byte b, byte c, byte d, byte e, byte f) {

    }

    @Override
    public void setVolumes(String address, byte a, byte b, byte c, byte d, byte e, byte f, byte g, byte h, byte i) {

    }

    @Override
    public void addDeviceListener(com.ti.ble.protocol.DeviceAddressListener listener) {
        if (!eqListeners.contains(listener)) {
            eqListeners.add(listener);
        }
    }

    @Override
    public void storePreset(String address, byte value) {

        // Preset slots 1 to 6 are accepted. Slot numbers are sent with command byte 0x50 to store
        // and 0x40 to recall.
        if (value < 1 || value > 6) {
            return;
        }

        writeTwoBytes(address, (byte) 0x50, value);
    }

    @Override
    public void addConnectionListener(com.ti.ble.protocol.ConnectionListener listener) {
        if (!groupListeners.contains(listener)) {
            groupListeners.add(listener);
        }
    }

    @Override
    public void setVolume(final String address, byte value) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
    
        if (device == null) {
            return;
        }
    
        // The stored level is updated before the write so readers see it at once; the mask turns
        // byte -1 into 255.
        device.getStoredDataStatus().setVolumeLevel(value & 0xff);

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        // Instructions for controlling equipment volume
        byte[] volume = new byte[8];

        volume[0] = (byte) 0xFF;
        
        volume[1] = (byte) 0xFF;
        
        volume[2] = (byte) 0xFF;

        volume[3] = (byte) 0x00;

        volume[4] = (byte) 0x00;
        volume[7] = value;
        volume[6] = value;
        volume[5] = value;

        meshService.sendBufferedWrite(nodeId, systemState, volume);
    
        // Only polling is pushed back here; timer 3 and the active flag are left as they are.
        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }
    }

    public void abort0(String address) {

    }

    @Override
    public void writeTwoBytes(final String address, byte value1, byte value2) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte volMode = MeshBufferIndexAttr.alarmClock_and_appCmd_set.getIndex();

        byte[] data = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, value1, value2};

        meshService.sendControlRequest(nodeId, volMode, data);
    }

    @Override
    public void setFmFrequency(String address, int value) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        value &= 0xffff;

        byte[] data = new byte[8];

        data[0] = (byte) (0x80 | 4);

        data[1] = (byte) ((value >> 8) & 0xff);

        data[2] = (byte) (value & 0xff);

        data[3] = 0;

        data[4] = 0;

        data[7] = (byte) 0xff;
        data[6] = (byte) 0xff;
        data[5] = (byte) 0xff;

        meshService.sendWriteRequest(nodeId, systemState, data);

        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }
    
        if (isTimer3Enabled()) {
            handler.removeMessages(60003);
            handler.sendEmptyMessageDelayed(60003, 6000);
        }
    
        device.setActive(false);
    }

    @Override
    public void saveDeviceName(String address, String name) {
        
        if (groupControlStore == null) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        device.setName(name);
    }

    private void sendFindMe(String address) {
        // findMeAddr is cleared before writing so a queued message 4205 does not send a second
        // find-me.
        findMeAddr = "";
        writeTwoBytes(address, (byte) 0x40, (byte) 0x10);
    }

    @Override
    public void requestEqSettings(String address) {
        
        com.ti.ble.model.BleDeviceStore bleDeviceStore = groupControlStore;
        
        if (bleDeviceStore == null) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = bleDeviceStore.getDevice(address);
        
        if (device == null) {
            return;
        }
        
        byte nodeId = device.getDeviceState().getNodeId();
        
        byte equalizerSet = MeshBufferIndexAttr.eq_set.getIndex();
        
        meshService.sendReadRequest(nodeId, equalizerSet);
    }
    
    @Override
    public void requestLightSettings(String address) {
        
        com.ti.ble.model.BleDeviceStore bleDeviceStore = groupControlStore;
        
        if (bleDeviceStore == null) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = bleDeviceStore.getDevice(address);
        
        if (device == null) {
            return;
        }
        
        byte nodeId = device.getDeviceState().getNodeId();
        
        byte lightSet = MeshBufferIndexAttr.light_set.getIndex();
        
        meshService.sendReadRequest(nodeId, lightSet);
    }
    
    @Override
    public void recallPreset(String address, byte firstAddress) {
        // Recall uses command 0x40 with the slot; find-me uses the same command byte with 0x10.
        if (firstAddress < 1 || firstAddress > 6) {
            return;
        }

        writeTwoBytes(address, (byte) 0x40, firstAddress);
    }

    @Override
    public void setAmFrequency(final String address, int value) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        value &= 0xffff;

        byte[] data = new byte[8];

        data[0] = (byte) (0x80 | 5);

        data[1] = (byte) ((value >> 8) & 0xff);

        data[2] = (byte) (value & 0xff);

        data[3] = 0;

        data[4] = 0;

        data[7] = (byte) 0xff;
        data[6] = (byte) 0xff;
        data[5] = (byte) 0xff;

        meshService.sendWriteRequest(nodeId, systemState, data);

        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }
    
        if (isTimer3Enabled()) {
            handler.removeMessages(60003);
            handler.sendEmptyMessageDelayed(60003, 6000);
        }
    
        device.setActive(false);
    }

    @Override
    public void selectSource(String address, byte state, int code) {

        if (groupControlStore == null || !isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }

        byte[] data = {state, (byte) (code >> 8), (byte) code, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff};

        meshService.sendWriteRequest(device.getDeviceState().getNodeId(),
                MeshBufferIndexAttr.systemState_and_volume_set.getIndex(), data);

        device.setActive(false);
    }

    @Override
    public void setStandby(final String address, boolean flag) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);

        if (device == null) {
            return;
        }
        
        device.getStoredDataStatus().setPowerFlag(flag);
        
        device.getStoredDataStatus().setNotified(true);

        byte nodeId = device.getDeviceState().getNodeId();

        byte systemState = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();

        byte[] data = new byte[8];

        data[0] = (byte) 0x80;

        data[1] = (byte) (0xfa);

        data[2] = (byte) (0xea);
    
        if (flag) {
        
            data[1] = (byte) (0xae);
        
            data[2] = (byte) (0xbf);
        }

        data[3] = 0;

        data[4] = 0;

        data[7] = (byte) 0xff;
        data[6] = (byte) 0xff;
        data[5] = (byte) 0xff;

        meshService.sendWriteRequest(nodeId, systemState, data);
    
        if (isPollingEnabled()) {
            handler.removeMessages(6000);
            handler.sendEmptyMessageDelayed(6000, 6000);
        }

        if (isTimer3Enabled()) {
            handler.removeMessages(60003);
            handler.sendEmptyMessageDelayed(60003, 6000);
        }
    
        device.setActive(false);
    }

    @Override
    public void saveAlarmList(String address, MonsterStoredDataStatus.AlarmList alarmList) {
    
    }

    @Override
    public com.ti.ble.model.BleDeviceStore getDeviceInfo() {
        return groupControlStore;
    }

    @Override
    public void writeText(String address, String ownName) {
    
        if (TextUtils.isEmpty(ownName)) {
            return;
        }
    
        byte[] nameBytes = ownName.getBytes();
    
        byte[] data = new byte[12];
    
        int length = nameBytes.length;
    
        // Shorter names leave zero bytes at the end; longer ones are cut at 12 bytes, which can
        // split a multi-byte character.
        System.arraycopy(nameBytes, 0, data, 0, length > data.length ? data.length : length);
    
        if (groupControlStore == null) {
            return;
        }
    
        if (!isConnected(address)) {
            return;
        }
    
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
    
        if (device == null) {
            return;
        }
    
        byte nodeId = device.getDeviceState().getNodeId();
    
        byte name_high = MeshBufferIndexAttr.name_high.getIndex();
        
        byte[] high = new byte[8];
        
        System.arraycopy(data, 0, high, 0, high.length);
        
        meshService.sendWriteRequest(nodeId, name_high, high);
    
        byte name_low = MeshBufferIndexAttr.name_low_and_config.getIndex();
    
        byte[] low = new byte[8];
    
        System.arraycopy(data, 8, low, 0, 4);
    
        low[4] = 0;
    
        low[5] = low[6] = low[7] = (byte) 0xff;
    
        meshService.sendWriteRequest(nodeId, name_low, low);
    
        // Clearing connected and paired makes enqueueReads queue both name reads again when the
        // device is next added to a read config.
        device.setConnected(false);
        
        device.setPaired(false);
    }

    public void resetAllMonster() {
    
    }

    // mesh network

    private String findMeAddr = "";
    
    /**
     * Watches only adapter state changes and logs when Bluetooth starts turning off; it changes no
     * state.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                Logger.log("BluetoothAdapter.STATE_TURNING_OFF");
            }
        }
    };

    /**
     * Receives the service's mesh events. Each event must carry the node address extra, and one
     * without it is logged and ignored.
     */
    private final BroadcastReceiver meshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            String bleAddress = intent.getStringExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS");
    
            if (bleAddress == null || TextUtils.isEmpty(bleAddress)) {
                Logger.log("bleAddress is error!");
                return;
            }

            if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED")) {
        
                Logger.log("ACTION_GATTSERVER_CONNECTED");
                // Connected: the join timeout is cancelled, update listeners hear true, and the
                // post-connect step runs after 10 ms. Polling, if enabled, resumes after 6 s.
                handler.removeMessages(4101);

                notifyConnectionListeners(bleAddress, true, 0);
        
                handler.sendEmptyMessageDelayed(4204, 10);
        
                if (isPollingEnabled()) {
                    handler.sendEmptyMessageDelayed(6000, 6000);
                }

            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED")
                    || action.equals("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL")) {
                
                // Disconnect and join failure share one path. The in-flight read goes back to the
                // front of its queue, the joined state is cleared, a four-second rescan starts
                // unless in test mode or grouping with its configuration over, and listeners hear
                // false.
                handler.removeMessages(4101);
    
                ReadMeshConfig readMeshConfig = readConfigMap.get(meshService.getServiceUuidSuffix());
    
                if (readMeshConfig != null && readMeshConfig.currentPost != null) {
                    readMeshConfig.requeueCurrent();
                }
                
                Logger.log(" ACTION_GATTSERVER_DISCONNECTED");

                joinedBleAddress = "";
            
                disconnectedAddr = bleAddress;

                if (groupControlStore != null) {
                    groupControlStore.setGroupId("");
                }
                
                if (!isTestMode()) {
    
                    Logger.log("isInGrouping = " + isInGrouping + ", isInGroupingConfigOver = " + isInGroupingConfigOver);
    
                    // While grouping with its configuration finished, no scan starts, so the phone
                    // stays out of the mesh.
                    if (!(isInGrouping && isInGroupingConfigOver)) {
        
                        startScanAndAdvertising(4);
                    }
                }
    
                notifyConnectionListeners(bleAddress, false, 0);
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS")) {
                // Join success: the joined address and the store's group id are set, which is what
                // makes isConnected true.
                joinedBleAddress = bleAddress;
                disconnectedAddr = "";
                
                Logger.log("mJoinedBleAddress = " + joinedBleAddress + ", shouldConnectAddr = " + meshService.getConnectAddress());
                
                if (groupControlStore != null) {
    
                    groupControlStore.setGroupId(joinedBleAddress);

                    // The service sequence starts at the group's device count, cast to a byte,
                    // which keeps the low eight bits.
                    meshService.setSequence((byte) groupControlStore.getDeviceMap().size());
                }
                
            } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")
                    || action.equals("monster.ble.mesh.ACTION_MESH_DATA_WRITE")) {

                // Read replies and write echoes carry a raw frame; processMeshData checks its
                // length and layout.
                byte[] data = intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA");
    
                if (data == null) {
                    return;
                }

                MonsterDataActionType actionType = MonsterDataActionType.DATA_WRITE;

                if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")) {
                    actionType = MonsterDataActionType.DATA_READ;
                }
                
                processMeshData(bleAddress, data, actionType);
    
                Logger.log("recv size =" + data.length + ", values = " + AppUtil.bytesToHex(data));
            }
        }
    };
    
    private void sendByteToDevice(String address, byte value) {
        
        if (groupControlStore == null) {
            return;
        }
        
        if (!isConnected(address)) {
            return;
        }
    
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
    
        if (device == null) {
            return;
        }

        byte nodeId = device.getDeviceState().getNodeId();

        meshService.sendVolumeControl(nodeId, value);
    }
    
    /**
     * Despite its name, this notifies the UpdateListener list registered through
     * addCommandListener.
     */
    private void notifyConnectionListeners(String bleAddress, boolean isConneted, int value) {
        
        if (attrListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.protocol.UpdateListener updateListener : attrListeners) {
            updateListener.onUpdate(bleAddress, isConneted, value);
        }
    }
    
    /**
     * Tells device listeners about a chosen device that startAdvertisingAfterScan will not join
     * because another phone holds it.
     */
    private void notifyAdvListeners(com.ti.ble.model.BleDevice device) {
        
        if (advListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.protocol.DeviceListener advListener : advListeners) {
            advListener.onDeviceEvent(device);
        }
    }

    public void controlLedOff() {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        byte index = MeshBufferIndexAttr.light_set.getIndex();

        byte[] values = new byte[]{(byte) 0x93, 0, 0, 0};

        meshService.sendDataWrite(index, values);

        Logger.log("control group light_set(ledoff), data = " + AppUtil.bytesToHex(values));
    
        handler.removeMessages(60001);
        handler.sendEmptyMessageDelayed(60001, 6000);
    }

    public void controlWithMusic() {

        if (groupControlStore == null) {
            return;
        }
    
        if (!isConnected(joinedBleAddress)) {
            return;
        }
    
        byte index = MeshBufferIndexAttr.light_set.getIndex();
    
        byte[] values = new byte[]{(byte) 0x94, 0, 0, 0};
    
        meshService.sendDataWrite(index, values);
    
        Logger.log("control group light_set(withMusic), data = " + AppUtil.bytesToHex(values));
        
        handler.removeMessages(60001);
        handler.sendEmptyMessageDelayed(60001, 6000);
    }

    public void controlGroupTimer(byte time) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        byte index = MeshBufferIndexAttr.light_set.getIndex();

        byte[] values = new byte[]{(byte) 0x92, 0, 0, time};

        meshService.sendDataWrite(index, values);

        Logger.log("control group light_set(timer), data = " + AppUtil.bytesToHex(values));
        
        handler.removeMessages(60001);
        handler.sendEmptyMessageDelayed(60001, 6000);
    }

    public void controlGroupRgbLight(byte red, byte green, byte blue, byte white) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        byte index = MeshBufferIndexAttr.light_set.getIndex();

        byte[] values = new byte[]{(byte) 0x90, red, green, blue};

        meshService.sendDataWrite(index, values);

        Logger.log("control group light_set(rgb), data = " + AppUtil.bytesToHex(values));
        
        handler.removeMessages(60001);
        handler.sendEmptyMessageDelayed(60001, 6000);

        byte[] rgbved = new byte[]{(byte) -1, -1, -1, -1, -1, -1, white};

        for (com.ti.ble.model.BleDevice device : groupControlStore.getDevicesSortedByName()) {

            device.storeData(MonsterGattServiceAttr.light_set, rgbved, MonsterDataActionType.DATA_WRITE);
        }
    }
    
    public void controlGroupWhiteLight(byte level, byte white) {
        
        if (groupControlStore == null) {
            return;
        }

        if (!isConnected(joinedBleAddress)) {
            return;
        }

        byte index = MeshBufferIndexAttr.light_set.getIndex();

        byte[] values = new byte[]{(byte) 0x91, 0, 0, level};

        meshService.sendDataWrite(index, values);

        Logger.log("control group light_set(white), data = " + AppUtil.bytesToHex(values));
        
        handler.removeMessages(60001);
        handler.sendEmptyMessageDelayed(60001, 6000);

        byte[] rgbved = new byte[]{(byte) -1, -1, -1, -1, -1, -1, white};

        for (com.ti.ble.model.BleDevice device : groupControlStore.getDevicesSortedByName()) {

            device.storeData(MonsterGattServiceAttr.light_set, rgbved, MonsterDataActionType.DATA_WRITE);
        }
    }

    private void startScanAndAdvertising(int advTimeSec) {
        
        if (isTestMode()) {
            return;
        }
        
        // 只允许进行一次扫描广播
        if (meshScanning.get()) {
            return;
        }
        meshScanning.set(true);
    
        // Example: an argument of 4 schedules message 4100 after 4000 ms, ending the window and
        // leading to group choice and advertising.
        int scanTimeSec = advTimeSec;
    
        Logger.log("start---meshScanDevicesAndAdvertising---scan second = " + scanTimeSec);

        // 停止当前广播
        MeshService service = meshService;
        if (service != null) {
            service.stopAdvertising2();
        }
        // Clearing the joined address before scanning makes isConnected false for the whole
        // window.
        joinedBleAddress = "";
        // Restarts the scanner by stopping and starting it, so results during the window come from
        // a fresh scan.
        disconnectAndStop();
        handler.sendEmptyMessageDelayed(4100, scanTimeSec * 1000);
    }
    
    public boolean isJoinedDevice() {
        // True when the joined node is present in the control store and not flagged for retry.
        return isConnected(joinedBleAddress);
    }
    
    private void onDeviceScanned(com.ti.ble.model.BleDevice meshDevice) {
        
        if (!com.ti.ble.protocol.MonsterBleManager.recordNearestDevice(meshDevice)) {
            return;
        }
    
        // Mesh group ids must be exactly four characters; a device with any other length is not
        // even stored.
        if (meshDevice.getDeviceState().getMeshGroupId().length() != 4) {
            Logger.log("error gidString, meshGroupIdString = " + meshDevice.getDeviceState().getMeshGroupId());
            return;
        }
    
        Logger.log("scanned device = " + meshDevice);
        
        scannedDeviceStore.addDevice(meshDevice);
        
        {
            // Every scanned device is walked each time, not only the new one, so group stores and
            // read queues pick up devices that earlier calls did not place.
            List<com.ti.ble.model.BleDevice> list = scannedDeviceStore.getDevicesSortedByRssi();

            for (com.ti.ble.model.BleDevice device : list) {
                
                String gidString = device.getDeviceState().getMeshGroupId();
    
                com.ti.ble.model.BleDeviceStore store = groupStoreByGid.get(gidString);
    
                if (store == null) {
                    
                    store = new com.ti.ble.model.BleDeviceStore();

                    groupStoreByGid.put(gidString, store);
                }
    
                // A device new to its group store gets its missing reads queued. currentPost is
                // dropped so the next queue step starts from the queue.
                if (store.getDevice(device.getAddress()) == null) {

                    ReadMeshConfig readMeshConfig = readConfigMap.get(gidString);
    
                    if (readMeshConfig == null) {

                        readMeshConfig = new ReadMeshConfig(gidString, store);

                        readConfigMap.put(gidString, readMeshConfig);
                    }
    
                    readMeshConfig.currentPost = null;
                    
                    readMeshConfig.addDevice(device);
                }
                
                store.addDevice(device);
    
                // Outside grouping, a device whose connected-by-others state changed is acted on
                // below.
                boolean confirmed = !isInGrouping;
    
                if (device instanceof MeshDevice && confirmed) {
                    
                    MeshDeviceState state = (MeshDeviceState) device.getDeviceState();
                    
                    if (state.isStateChangedOfConnectedByOthers()) {
                        
                        String deviceGid = device.getDeviceState().getMeshGroupId();

                        // The change is ignored when it concerns the group the service is
                        // targeting or the exact device it advertises to. An unbound service or an
                        // empty suffix or address counts as no match.
                        confirmed = (meshService == null || TextUtils.isEmpty(meshService.getServiceUuidSuffix())
                                || !meshService.getServiceUuidSuffix().equals(deviceGid))
                                && (meshService == null || TextUtils.isEmpty(meshService.getConnectAddress())
                                || !meshService.getConnectAddress().equals(device.getAddress()));
    
                        Logger.log("isStateChangedOfConnectedByOthersFromScanResult, device = " + device);
                        if (meshService != null) {
                            Logger.log("needKeepDoing = " + confirmed + ", meshService.getServiceUuidSuffix() = "
                                    + meshService.getServiceUuidSuffix() + ", meshService.getConnectAddress() = "
                                    + meshService.getConnectAddress());
                        }
    
                        if (!confirmed) {
                            continue;
                        }

                        boolean connectedByOthers = state.isConnectedByOthersFromScanResult();

                        // When another phone holds the group, its reads are dropped; otherwise the
                        // group is queued again with read reset to false, so it is read once more.
                        if (connectedByOthers) {
                            
                            readConfigMap.remove(deviceGid);

                        } else {

                            com.ti.ble.model.BleDeviceStore deviceStore = groupStoreByGid.get(deviceGid);
    
                            if (deviceStore == null) {

                                deviceStore = new com.ti.ble.model.BleDeviceStore();

                                groupStoreByGid.put(deviceGid, deviceStore);
                            }
    
                            ReadMeshConfig config = readConfigMap.get(deviceGid);

                            if (config == null) {
                
                                config = new ReadMeshConfig(deviceGid, deviceStore);

                                readConfigMap.put(deviceGid, config);
                            }

                            config.currentPost = null;
                            
                            config.addDevice(device);
                            
                            config.read = false;
                        }
                        
                        // The flag is copied to every device of the group, and
                        // startAdvertisingAfterScan and regroupDevices then skip them.
                        for (com.ti.ble.model.BleDevice tmpDevice : groupStoreByGid.get(deviceGid).getDevicesSortedByName()) {
                            tmpDevice.getDeviceState().setConnectedByOthersFromManualSet(connectedByOthers);
                        }
                    }
                }
            }
    
            // A device that appears in the scanned device's group is removed from every other
            // group store and that group's read queue, because it now belongs here.
            String currentDeviceGidString = meshDevice.getDeviceState().getMeshGroupId();
    
            for (String gidString : new ArrayList<>(groupStoreByGid.keySet())) {
    
                // 过滤当前设备所在的组
                if (currentDeviceGidString.equals(gidString)) {
                    continue;
                }

                // The scanned device's own group store was created in the first pass, so it is
                // present here.
                com.ti.ble.model.BleDeviceStore currentStore = groupStoreByGid.get(currentDeviceGidString);
    
                com.ti.ble.model.BleDeviceStore otherStore = groupStoreByGid.get(gidString);

                ReadMeshConfig readMeshConfig = readConfigMap.get(gidString);
    
                for (com.ti.ble.model.BleDevice curDevice : currentStore.getDevicesSortedByName()) {
                    
                    if (otherStore.getDevice(curDevice.getAddress()) == null) {
                        continue;
                    }
                
                    otherStore.removeDevice(curDevice.getAddress());
                    
                    if (readMeshConfig != null) {
                        readMeshConfig.removeDevice(curDevice);
                    }
                
                    Logger.log("******** curDevice addr = " + curDevice.getAddress() + ", meshIdString = " + curDevice.getDeviceState().getMeshGroupId() + ", currentDeviceGidString = " + currentDeviceGidString);
                
                    // During grouping, the device's integer group id takes its kind, the id most
                    // recently written through writeGroupConfig.
                    if (isInGrouping) {

                        Logger.log("" + Integer.toHexString(curDevice.getDeviceState().getGroupId())
                                + ", configGid = 0x" + Integer.toHexString(curDevice.getKind()));

                        curDevice.getDeviceState().setGroupId(curDevice.getKind());
                    }
                
                    notifyScanListeners(curDevice);
                }
                
                // A group left with no devices loses both its store and its read config.
                if (otherStore.getDeviceMap().size() == 0) {
                    
                    groupStoreByGid.remove(gidString);
                    
                    Logger.log("meshGroupNetStoreMap remove gidString = " + gidString);
                    
                    readConfigMap.remove(gidString);
                }
            }
            
            // drop groups in which no device is stronger than -94 dBm
            for (Iterator<Map.Entry<String, com.ti.ble.model.BleDeviceStore>> iterator = groupStoreByGid.entrySet().iterator(); iterator.hasNext();) {

                Map.Entry<String, com.ti.ble.model.BleDeviceStore> entry = iterator.next();

                boolean isGroupDisable = true;
    
                for (com.ti.ble.model.BleDevice bleDevice : entry.getValue().getDevicesSortedByRssi()) {
                    
                    // Example: averages of -95 and -97 dBm drop the group, while one device at -90
                    // dBm keeps it.
                    if (bleDevice.getAverageRssi() > -94) {
                        isGroupDisable = false;
                        break;
                    }
                }
    
                if (isGroupDisable) {
                    
                    // ConcurrentHashMap's entry iterator supports remove, so groups are dropped
                    // while walking the map.
                    iterator.remove();
                    
                    readConfigMap.remove(entry.getKey());
                }
            }
        }

        // If the scanned device's mesh group survived and the device is not the current device, it
        // waits in pendingStore. When the group was dropped, shouldNotify makes regroupDevices
        // take the device out of scanStore.
        com.ti.ble.model.BleDeviceStore groupStore = groupStoreByGid.get(meshDevice.getDeviceState().getMeshGroupId());

        boolean shouldNotify = groupStore == null;
    
        if (groupStore != null && (getDevice() == null || !meshDevice.getAddress().equals(getDevice().getAddress()))) {
            if (!com.ti.ble.protocol.MonsterBleManager.recordNearestDevice(meshDevice)) {
                return;
            }
            pendingStore.addDevice(meshDevice);
        }
    
        regroupDevices(meshDevice, shouldNotify);
    }
    
    private void resetAfterScan() {

        try {
            disconnectOnly();
            
            for (com.ti.ble.model.BleDevice device : scannedDeviceStore.getDevicesSortedByName()) {
                if (device instanceof MeshDevice) {
                    MeshDeviceState broadcastDataInfo = (MeshDeviceState) device.getDeviceState();
                    broadcastDataInfo.setValid(false);
                }
            }
    
            if (meshService != null) {
                meshService.setServiceUuidSuffix("ffff");
            }
            
            startAdvertisingAfterScan();
        } catch (Exception e) {
        }
    }
    
    private void disconnectAndStop() {
        
        stopScan();
        
        startScan();
    }
    
    private void disconnectOnly() {
        stopScan();
    }

    private void startAdvertisingAfterScan() {

        Logger.log("startAdvertisingToChooseGidStringAfterScan + curGroupIdString = " + curGroupIdString);

        for (Map.Entry<String, com.ti.ble.model.BleDeviceStore> entry : groupStoreByGid.entrySet()) {
            Logger.log("key = " + entry.getKey() + ", value = " + entry.getValue());
        }

        if (TextUtils.isEmpty(findMeAddr) && !isInGrouping && TextUtils.isEmpty(curGroupIdString)) {

            for (ReadMeshConfig readMeshConfig : readConfigMap.values()) {
    
                Logger.log("try read after scan, readMeshConfig = " + readMeshConfig);
                
                if (!readMeshConfig.read) {
                    break;
                }
            }
        }
        
        com.ti.ble.model.BleDevice chosenDevice = null;
        
        if (TextUtils.isEmpty(curGroupIdString)) {
            
            ReadMeshConfig config = null;
    
            for (ReadMeshConfig readMeshConfig : readConfigMap.values()) {
    
                Logger.log("here readMeshConfig = " + readMeshConfig);
    
                if (!readMeshConfig.read) {
                    config = readMeshConfig;
                    break;
                }
            }
            
            // When every group is fully read, read listeners are stopped and reading is declared
            // over. Nothing in this class clears readConfigOver again, so read listeners are not
            // started again.
            if (config == null) {

                notifyMeshReadOver();
                
                readConfigOver = true;

                Logger.log("read mesh devices over~~~~~~~~~");

                return;
            }
            
            startMeshReadListeners();

            Logger.log("config = " + config.groupIdString);

            groupControlStore = groupStoreByGid.get(config.groupIdString);
            
        } else {

            groupControlStore = groupStoreByGid.get(curGroupIdString);
            
            if (groupControlStore != null) {
        
                int primaryGroupId = groupControlStore.getPrimaryGroupId();
        
                com.ti.ble.model.BleDeviceStore primaryStore = groupStoreMap.get(primaryGroupId);
        
                if (primaryStore == null || primaryStore.getDeviceMap().isEmpty()) {
            
                } else {
    
                    // Example: a control store {A, B, C} with a primary store {A, C} loses B; when
                    // the primary store is missing or empty, nothing is removed.
                    List<com.ti.ble.model.BleDevice> devices = groupControlStore.getDevicesSortedByName();
                    
                    for (com.ti.ble.model.BleDevice device : devices) {
    
                        com.ti.ble.model.BleDevice meshDevice = primaryStore.getDevice(device.getAddress());
    
                        if (meshDevice == null) {
                            
                            groupControlStore.removeDevice(device.getAddress());
                        }
                    }
                }
            }
        }

        if (groupControlStore == null) {
            Logger.log("mGroupControlBleDeviceStore is null");
            return;
        }

        if (groupControlStore.getDeviceMap().isEmpty()) {
            Logger.log("mGroupControlBleDeviceStore is empty!!");
            return;
        }

        // Already joined, so there is nothing to advertise.
        if (isConnected(joinedBleAddress)) {

            Logger.log("mesh is joined, no need to join again  = " + meshService.getServiceUuidSuffix());
            Logger.log("mesh join addr  = " + joinedBleAddress + ", should = " + meshService.getConnectAddress());
            return;
        }

        // Choice order: the last disconnected device during grouping, then a node with a
        // duplicated id, then chosenGid, each later rule overriding the earlier one. A chosen
        // address missing from the store resets the pick to null, and the strongest device by RSSI
        // is used.
        if (isInGrouping && !TextUtils.isEmpty(disconnectedAddr)) {

            chosenDevice = groupControlStore.getDevice(disconnectedAddr);
        }
        
        currentConfig = groupControlStore.findDuplicateNode();

        if (currentConfig != null) {
            chosenDevice = groupControlStore.getDevice(currentConfig.getAddress());
        }
        
        if (!TextUtils.isEmpty(chosenGid)) {
            chosenDevice = groupControlStore.getDevice(chosenGid);
        }

        if (chosenDevice == null) {
            List<com.ti.ble.model.BleDevice> list = groupControlStore.getDevicesSortedByRssi();

            if (list.isEmpty()) {
                return;
            }

            chosenDevice = list.get(0);
        }

        Logger.log("try advertising meshDevice = " + chosenDevice);

        if (chosenDevice == null) {
            return;
        }

        com.ti.ble.model.BleDeviceState bleDeviceState = chosenDevice.getDeviceState();
        
        if (!(bleDeviceState instanceof MeshDeviceState)) {
            Logger.log("It is not MeshBroadcastDataInfo???!!!");
            return;
        }

        MeshDeviceState mbi = (MeshDeviceState) bleDeviceState;
        
        // A device held by another phone is not joined. Device listeners are told instead, and no
        // join timeout is started.
        if (mbi.isConnectedByOthersFromManualSet()) {
    
            notifyAdvListeners(chosenDevice);
            
            return;
        }

        // The service is given the target address, node id and mesh group id before advertising
        // starts.
        meshService.setConnectAddress(chosenDevice.getAddress());

        meshService.setNodeId(mbi.getNodeId());

        meshService.setServiceUuidSuffix(mbi.getMeshGroupId());

        meshService.startAdvertising();

        Logger.log("start advertising");
            
        joinedBleAddress = "";

        groupControlStore.setGroupId("");
            
        // If neither a connected nor a disconnected broadcast arrives within 15 s, message 4101
        // rescans.
        handler.sendEmptyMessageDelayed(4101, 15000);
    }
    
    private void regroupDevices(com.ti.ble.model.BleDevice meshDevice, boolean notified) {
        
        if (meshDevice == null) {
            return;
        }
        
        if (!com.ti.ble.protocol.MonsterBleManager.recordNearestDevice(meshDevice)) {
            return;
        }
    
        // notified true takes the device out of the pool, and false adds or refreshes it.
        if (notified) {
        
            scanStore.removeDevice(meshDevice.getAddress());
        
        } else {
            scanStore.addDevice(meshDevice);
        }
        
        List<com.ti.ble.model.BleDevice> list = scanStore.getDevicesSortedByName();

        List<com.ti.ble.model.BleDevice> copiedList = new ArrayList<>();

        for (com.ti.ble.model.BleDevice bleDevice : list) {
    
            com.ti.ble.model.BleDeviceState deviceState = bleDevice.getDeviceState();
    
            if (deviceState.isConnectedByOthersFromManualSet()) {
                continue;
            }
    
            int groupId = deviceState.getGroupId();
            int pid = deviceState.getPid();
    
            if (!isValidGid(groupId)) {
                continue;
            }
    
            if (groupId != pid) {
                continue;
            }
    
            copiedList.add(bleDevice);
        }
    
        // Cleared every time, so a group exists only if a seed for it is present now.
        groupStoreMap.clear();
    
        if (!copiedList.isEmpty()) {
        
            for (com.ti.ble.model.BleDevice device : copiedList) {
            
                com.ti.ble.model.BleDeviceState deviceState = device.getDeviceState();
            
                int groupId = deviceState.getGroupId();
            
                int pid = deviceState.getPid();
            
                com.ti.ble.model.BleDeviceStore store = groupStoreMap.get(groupId);
            
                // The first seed for a group id creates the store; a later seed with the same id
                // reuses it and is not added as a seed.
                if (store == null) {
                
                    store = new com.ti.ble.model.BleDeviceStore();
                
                    store.addDevice(device);
                
                    groupStoreMap.put(groupId, store);
                }
                
                for (com.ti.ble.model.BleDevice anotherDevice : list) {

                    com.ti.ble.model.BleDeviceState anotherState = anotherDevice.getDeviceState();
                
                    int anotherGroupId = anotherState.getGroupId();

                    int anotherPid = anotherState.getPid();
                    
                    if (device.getAddress().equals(anotherDevice.getAddress())) {
                        continue;
                    }
                
                    if (!isValidGid(anotherGroupId)) {
                        continue;
                    }
                
                    if (anotherGroupId != pid) {
                        continue;
                    }

                    List<com.ti.ble.model.BleDevice> groupDeviceList = store.getDevicesSortedByName();

                    boolean fooAdded = false;

                    for (com.ti.ble.model.BleDevice groupDevice : groupDeviceList) {
                    
                        // Two members sharing a config id conflict, and both are removed. Example:
                        // seed S (group 5, config 5) with X and Y both config 7 and group 5 ends
                        // as {S}, because adding Y removes Y and X.
                        if (groupDevice.getDeviceState().getPid() == anotherPid
                                && !groupDevice.getAddress().equals(anotherDevice.getAddress())) {
                            store.removeDevice(anotherDevice.getAddress());
                            store.removeDevice(groupDevice.getAddress());
                            fooAdded = true;
                        }
                    }

                    if (fooAdded) {
                        continue;
                    }

                    // A group holds at most eight devices; a ninth candidate goes to pendingStore
                    // if recordNearestDevice accepts it.
                    if (store.getDeviceMap().size() < 8) {
                        store.addDevice(anotherDevice);
                    
                        anotherDevice.getAddress().equals(meshDevice.getAddress());
                    } else {

                        if (!com.ti.ble.protocol.MonsterBleManager.recordNearestDevice(anotherDevice)) {
                            continue;
                        }

                        pendingStore.addDevice(anotherDevice);
                    }
                }
            }
        }
    
        // Device listeners hear the processed address after every regroup, whether or not the
        // groups changed.
        notifyEqListeners(meshDevice.getAddress());
        
        addCommand(meshDevice);
    }
    
    private boolean isValidGid(int groupId) {
        // Rejects 0 and two fixed marker values. 0xEFEFEF is also what processMeshData treats as
        // an unset group_set.
        return groupId != 0xEFEFEF && groupId != 0xFEFEFE && groupId != 0;
    }
    
    private void addCommand(com.ti.ble.model.BleDevice newMeshDevice) {
        
        if (newMeshDevice == null) {
            return;
        }
    
        boolean notified = false;
    
        int groupId = newMeshDevice.getDeviceState().getGroupId();
    
        com.ti.ble.model.BleDeviceStore store = groupStoreMap.get(groupId);
    
        if (store == null) {
    
            boolean valid = currentDevice != null && currentDevice.equals(newMeshDevice);
            
            if (!valid) {
                if (!com.ti.ble.protocol.MonsterBleManager.recordNearestDevice(newMeshDevice)) {
                    return;
                }
                pendingStore.addDevice(newMeshDevice);

                notified = true;
            }
            
        } else {
            List<com.ti.ble.model.BleDevice> listb = groupStoreMap.get(groupId).getDevicesSortedByName();

            for (com.ti.ble.model.BleDevice meshDevice : listb) {

                com.ti.ble.model.BleDevice pendingDevice = pendingStore.getDevice(meshDevice.getAddress());
    
                if (pendingDevice != null) {
                    
                    pendingStore.removeDevice(meshDevice.getAddress());

                    notified = true;
                }
            }
        }
        
        if (notified) {
            
            notifyGroupChanged(newMeshDevice.getAddress());
        }
    }
    
    private static int bytesToInt(byte[] bytes, int position, int len) {
        
        if (bytes.length < position + len) {
            return 0;
        }
        
        if (len < 0) {
            return 0;
        }
        
        if (len >= 4) {
            len = 4;
        }
        
        int v = 0;
        
        for (int i = 0; i < len; i++) {
            v |= ((bytes[position + i] & 0xff) << (len - i - 1) * 8);
        }
        return v;
    }

    public String getPendingName() {
        // The mesh group id used as the key for a manual test join.
        return ownName;
    }

    public String getPendingTarget() {
        // Address of the device a manual test join should target; empty means the strongest
        // device.
        return pendingTarget;
    }

    public void setPendingTarget(String pendingTarget) {
        this.pendingTarget = pendingTarget;
    }

    private String pendingTarget = "";

    private String ownName = "";

    public void setPendingName(String ownName) {
        this.ownName = ownName;
    }
    
    private void processMeshData(String bleAddress, byte[] data, com.ti.ble.protocol.MonsterDataActionType actionType) {
        
        if (data.length != 16) {
            return;
        }

        byte bufferIndex = actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE ? data[3] : data[4];
        
        byte nodeId = actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE ? data[2] : data[3];

        byte[] validData;

        int start = actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE ? 6 : 7;
        
        MeshBufferIndexAttr attr = indexOfAttr(bufferIndex);

        validData = new byte[8];

        System.arraycopy(data, start, validData, 0, 8);
    
        if (groupControlStore == null) {
            Logger.log("mGroupControlBleDeviceStore is null!!");
            return;
        }
        
        String address = bleAddress;
        
        // The broadcast address is only a fallback: a control-store device whose node id matches
        // the frame wins, and its address is used for storage and notifications.
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(bleAddress);

        for (com.ti.ble.model.BleDevice deviceB : groupControlStore.getDevicesSortedByName()) {
            if (deviceB.getDeviceState().getNodeId() == nodeId) {
                device = deviceB;
                address = deviceB.getAddress();
                break;
            }
        }

        Logger.log("processMeshData->nodeId = " + Integer.toHexString(nodeId & 0xff) + ", address = " + address + ", MeshBufferIndexAttr = " + attr + ", type = " + actionType + ", validCmd =" + AppUtil.bytesToHex(validData));
    
        if (device == null) {
            Logger.log("device is null!!");
            return;
        }
    
        // Any read reply from a joined node resets its retry count before the frame is checked
        // further.
        if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_READ) {

            markReadState(device.getAddress());
        }

        // Frames failing the layout checks may still be a timer acknowledgement or a group
        // command; anything else is dropped.
        if (!isValidMeshData(data, actionType)) {

            Logger.log("mesh data is invalid(maybe special), data = " + AppUtil.bytesToHex(data));

            if (isTimerAck(data, actionType)) {

                byte volumeByte = data[9];

                // The high bit marks a volume report in the low seven bits. Example: 0x8A reports
                // volume 10.
                if ((volumeByte & 0x80) != 0) {

                    int magnitude = (volumeByte & 0x7f);

                    byte[] magnitudes = new byte[]{(byte) magnitude, 0, 0};

                    device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.volume, magnitudes, actionType);
            
                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.volume, magnitudes, 0, actionType);
                }

                if (isPollingEnabled()) {

                    handler.removeMessages(6000);
                    handler.sendEmptyMessageDelayed(6000, 6000);
                }

                return;
            } else if (isCustomCmd(data, actionType)) {

                // Bytes 5 to 8 of the frame hold the group command. The first byte selects the
                // kind and the last carries the value, mirroring the four-byte frames that
                // setAllVolume and the control methods send.
                byte[] foo = new byte[4];

                for (int i = 0; i < 4; i++) {
                    foo[i] = data[i + 5];
                }

                if (foo[0] == (byte) 0x80) {

                    byte[] magnitudes = new byte[]{foo[3], 0, 0};

                    Logger.log("group command volume, data = " + AppUtil.bytesToHex(magnitudes) + ", type = " + actionType);

                    for (com.ti.ble.model.BleDevice bleDevice : groupControlStore.getDevicesSortedByName()) {

                        bleDevice.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.volume, magnitudes, actionType);
                    }

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.volume, magnitudes, 61183, actionType);

                    return;

                } else if (foo[0] == (byte) 0x90) {

                    // Stores red, green and blue in slots 1 to 3 on every node, with the fixed
                    // values shown in slots 0 and 4 to 6.
                    byte[] rgbved = new byte[]{0, foo[1], foo[2], foo[3], -1, 9, -1};
                    Logger.log("group command light_set(rgb), data = " + AppUtil.bytesToHex(rgbved) + ", type = " + actionType);

                    List<com.ti.ble.model.BleDevice> listb = groupControlStore.getDevicesSortedByName();

                    for (com.ti.ble.model.BleDevice bleDevice : listb) {

                        bleDevice.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, actionType);
                    }

                    if (!listb.isEmpty()) {

                        com.ti.ble.model.BleDevice candidateDevice = listb.get(0);

                        MonsterStoredDataStatus.LightSettings settings = candidateDevice.getStoredDataStatus().getLightSettings();

                        // The notification carries the first device's merged settings in the order
                        // white, red, green, blue, tint, mode, level, not the raw frame, so
                        // listeners see full state.
                        rgbved[0] = settings.white;
                        rgbved[1] = settings.red;
                        rgbved[2] = settings.green;
                        rgbved[3] = settings.blue;
                        rgbved[4] = settings.tint;
                        rgbved[5] = settings.mode;
                        rgbved[6] = settings.level;
                    }

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, 61183, actionType);
                    return;

                } else if (foo[0] == (byte) 0x91) {

                    byte[] rgbved = new byte[]{foo[3], 0, 0, 0, -1, 9, -1};
                    Logger.log("group command light_set(white), data = " + AppUtil.bytesToHex(rgbved) + ", type = " + actionType);

                    List<com.ti.ble.model.BleDevice> listb = groupControlStore.getDevicesSortedByName();

                    for (com.ti.ble.model.BleDevice bleDevice : listb) {

                        bleDevice.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, actionType);
                    }

                    if (!listb.isEmpty()) {

                        com.ti.ble.model.BleDevice candidateDevice = listb.get(0);

                        MonsterStoredDataStatus.LightSettings settings = candidateDevice.getStoredDataStatus().getLightSettings();

                        rgbved[0] = settings.white;
                        rgbved[1] = settings.red;
                        rgbved[2] = settings.green;
                        rgbved[3] = settings.blue;
                        rgbved[4] = settings.tint;
                        rgbved[5] = settings.mode;
                        rgbved[6] = settings.level;
                    }

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, 61183, actionType);
                    return;

                } else if (foo[0] == (byte) 0x92) {

                    // Only slot 4 carries the received time; the other slots are 0xFF.
                    byte[] rgbved = new byte[]{-1, -1, -1, -1, foo[3], -1, -1};
                    Logger.log("group command light_set(time), data = " + AppUtil.bytesToHex(rgbved) + ", type = " + actionType);

                    // Unlike the other group branches, this one takes devices in prioritized
                    // order.
                    List<com.ti.ble.model.BleDevice> listb = groupControlStore.getPrioritizedDevices();

                    for (com.ti.ble.model.BleDevice bleDevice : listb) {
                        bleDevice.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, actionType);
                    }
                    
                    if (!listb.isEmpty()) {
                        
                        com.ti.ble.model.BleDevice candidateDevice = listb.get(0);
                        
                        MonsterStoredDataStatus.LightSettings settings = candidateDevice.getStoredDataStatus().getLightSettings();
    
                        rgbved[0] = settings.white;
                        rgbved[1] = settings.red;
                        rgbved[2] = settings.green;
                        rgbved[3] = settings.blue;
                        rgbved[4] = settings.tint;
                        rgbved[5] = settings.mode;
                        rgbved[6] = settings.level;
                    }

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, 61183, actionType);
                    return;

                } else if (foo[0] == (byte) 0x93) {

                    // LED off stores zeros in the colour slots and in slots 5 and 6.
                    byte[] rgbved = new byte[]{0, 0, 0, 0, -1, 0, 0};
                    Logger.log("group command light_set(ledoff), data = " + AppUtil.bytesToHex(rgbved) + ", type = " + actionType);
                    
                    List<com.ti.ble.model.BleDevice> listb = groupControlStore.getDevicesSortedByName();

                    for (com.ti.ble.model.BleDevice bleDevice : listb) {
                        bleDevice.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, actionType);
                    }
                    
                    if (!listb.isEmpty()) {
                        
                        com.ti.ble.model.BleDevice candidateDevice = listb.get(0);
                        
                        MonsterStoredDataStatus.LightSettings settings = candidateDevice.getStoredDataStatus().getLightSettings();
    
                        rgbved[0] = settings.white;
                        rgbved[1] = settings.red;
                        rgbved[2] = settings.green;
                        rgbved[3] = settings.blue;
                        rgbved[4] = settings.tint;
                        rgbved[5] = settings.mode;
                        rgbved[6] = settings.level;
                    }

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, 61183, actionType);
                    return;

                } else if (foo[0] == (byte) 0x94) {
                    
                    // The empty array is stored on each device. When the group has devices it is
                    // replaced by the merged settings below; otherwise listeners receive it empty.
                    byte[] rgbved = new byte[]{};
                    Logger.log("group command light_set(with music), data = " + AppUtil.bytesToHex(rgbved) + ", type = " + actionType);

                    List<com.ti.ble.model.BleDevice> listb = groupControlStore.getDevicesSortedByName();

                    for (com.ti.ble.model.BleDevice bleDevice : listb) {
                        bleDevice.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, actionType);
                    }

                    if (!listb.isEmpty()) {

                        com.ti.ble.model.BleDevice candidateDevice = listb.get(0);

                        MonsterStoredDataStatus.LightSettings settings = candidateDevice.getStoredDataStatus().getLightSettings();

                        // the stored light settings need room for seven values
                        rgbved = new byte[7];

                        rgbved[0] = settings.white;
                        rgbved[1] = settings.red;
                        rgbved[2] = settings.green;
                        rgbved[3] = settings.blue;
                        rgbved[4] = settings.tint;
                        rgbved[5] = settings.mode;
                        rgbved[6] = settings.level;
                    }

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, 61183, actionType);
                    return;

                }
            }

            return;
        }

        // A buffer index no attribute matches resolves to none and falls to the default branch,
        // which ignores it.
        switch (attr) {
            case systemState_and_volume_set:
                // A read reply carries state in payload bytes 0 to 3 and volume in 5 to 7. Power
                // and source flags are mirrored into MeshDeviceState. Outside grouping, a reply
                // that answers the queued read clears it and steps the queue at once, and the
                // device is marked active.
                if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_READ) {

                    byte[] statuses = new byte[4];

                    System.arraycopy(validData, 0, statuses, 0, 4);

                    device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.system_state, statuses, actionType);

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.system_state, statuses, 0, actionType);

                    com.ti.ble.model.BleDeviceState deviceState = device.getDeviceState();

                    if (deviceState instanceof MeshDeviceState) {
                        MeshDeviceState mbi = (MeshDeviceState) deviceState;
    
                        // The on flag is stored as the inverse of the power flag.
                        mbi.setOn(!device.getStoredDataStatus().isPowerFlag());
                        mbi.setWifiTx(device.getStoredDataStatus().isSourceConfirmed());
                    }

                    byte[] values = new byte[3];

                    System.arraycopy(validData, 5, values, 0, 3);

                    device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.volume, values, actionType);

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.volume, values, 0, actionType);
    
                    if (!isInGrouping) {

                        ReadMeshConfig readMeshConfig = readConfigMap.get(meshService.getServiceUuidSuffix());
        
                        if (readMeshConfig != null) {
    
                            Logger.log("currentpost = " + readMeshConfig.currentPost);
    
                            ReadPost readPost = readMeshConfig.currentPost;
        
                            if (readPost != null && readPost.matches(attr, address)) {
                                readMeshConfig.currentPost = null;
                                handler.sendEmptyMessage(4203);
                            }
    
                            device.setActive(true);
                        }
                    }
                } else if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE) {

                    // Write echoes use 0xFF in bytes 0 to 2 or 5 to 7 to mean no change. Example:
                    // setVolume's FF FF FF 00 00 v v v stores only the volume.
                    if (validData[0] != -1 && validData[1] != -1 && validData[2] != -1) {
                        byte[] modes = new byte[4];

                        System.arraycopy(validData, 0, modes, 0, 4);

                        device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.system_state, modes, actionType);
                        device.getStoredDataStatus().setNotified(false);
                        notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.system_state, modes, 0, actionType);
                    }

                    if (validData[5] != -1 && validData[6] != -1 && validData[7] != -1) {
                        byte[] volumes = new byte[3];

                        System.arraycopy(validData, 5, volumes, 0, 3);

                        device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.volume, volumes, actionType);
                    }
                }
                return;

            // The first seven payload bytes are the light settings; the eighth is ignored.
            case light_set:
                byte[] rgbved = new byte[7];

                System.arraycopy(validData, 0, rgbved, 0, 7);

                Logger.log("light value = " + AppUtil.bytesToHex(rgbved));

                device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, actionType);

                notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.light_set, rgbved, 0, actionType);
                return;
                
            case eq_set:

                byte[] eq = new byte[7];

                System.arraycopy(validData, 0, eq, 0, 7);

                Logger.log("eqSet value = " + AppUtil.bytesToHex(eq));

                device.storeData(com.ti.ble.protocol.MonsterGattServiceAttr.eq_set, eq, actionType);

                notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.eq_set, eq, 0, actionType);
                return;
                
            case group_set:
                // A write echo schedules message 4202, which notifies data listeners 3 s later.
                if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE) {
                    handler.sendMessageDelayed(handler.obtainMessage(4202, address), 3000);
                }

                if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_READ) {

                    byte[] groupCode = new byte[3];
                    byte[] configCode = new byte[3];
    
                    System.arraycopy(validData, 0, groupCode, 0, 3);

                    System.arraycopy(validData, 3, configCode, 0, 3);

                    // Payload bytes 0 to 2 are the group id and 3 to 5 the config id, both
                    // big-endian.
                    int groupId = bytesToInt(groupCode, 0, 3);
                    int configId = bytesToInt(configCode, 0, 3);

                    device.getDeviceState().setGroupId(groupId);
                    device.getDeviceState().setPid(configId);
                    
                    // Both ids unset: the node is taken out of standby and its group_set is read
                    // again 5 s later.
                    if (groupId == 0xEFEFEF && configId == 0xEFEFEF) {

                        setStandby(device.getAddress(), false);
                        handler.sendMessageDelayed(handler.obtainMessage(4207, device.getAddress()), 5000);
                    }
    
                    // notified false keeps the node in scanStore so the groups are rebuilt with
                    // its new ids.
                    regroupDevices(device, false);

                    notifyDataListeners(address, com.ti.ble.protocol.MonsterGattServiceAttr.group_set, validData, 0, actionType);
                    
                    if (!isInGrouping) {

                        ReadMeshConfig readMeshConfig = readConfigMap.get(meshService.getServiceUuidSuffix());

                        if (readMeshConfig != null) {

                            Logger.log("~~~~~~~~~~~~~~~~~~~~~~currentpost = " + readMeshConfig.currentPost);
                            Logger.log("~~~~~~~~~~~~~~~~~~~~~~configGroupId = 0x" + Integer.toHexString(device.getKind())
                                    + ", groupID = 0x" + Integer.toHexString(groupId));

                            // A device whose read id differs from its intended kind stays
                            // unprovisioned, and its queued read stays outstanding, so message
                            // 4203 resends it up to six times.
                            device.setProvisioned(device.getKind() == 0 || device.getKind() == groupId);
        
                            ReadPost readPost = readMeshConfig.currentPost;
    
                            if (device.isProvisioned() && readPost != null && readPost.matches(attr, address)) {

                                readMeshConfig.currentPost = null;
                                handler.sendEmptyMessage(4203);
                            }
                        }
                    }
                }
                return;
                
            case name_high:
                // Stores the eight-byte name head, tells group listeners and, when the reply
                // answers the queued read, steps the queue; setConnected(true) stops further
                // name_high reads being queued.
                if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_READ) {
    
                    device.setNameHead(validData);
    
                    notifyGroupChanged(address);
    
                    Logger.log("address = " + address + ", nameHigh = " + new String(validData));
    
                    if (!isInGrouping) {

                        ReadMeshConfig readMeshConfig = readConfigMap.get(meshService.getServiceUuidSuffix());
        
                        if (readMeshConfig != null) {
    
                            Logger.log("currentpost = " + readMeshConfig.currentPost);
    
                            ReadPost readPost = readMeshConfig.currentPost;
        
                            if (readPost != null && readPost.matches(attr, address)) {
                                readMeshConfig.currentPost = null;
                                handler.sendEmptyMessage(4203);
                            }
    
                            device.setConnected(true);
                        }
                    }
                }
                return;
                
            case name_low_and_config:
                // Payload bytes 0 to 3 are the name tail and 5 to 7 the big-endian config id; byte
                // 4 is skipped, matching the layout writeText sends.
                if (actionType == com.ti.ble.protocol.MonsterDataActionType.DATA_READ) {

                    byte[] foo = new byte[4];

                    byte[] bar = new byte[3];

                    System.arraycopy(validData, 0, foo, 0, 4);
    
                    System.arraycopy(validData, 5, bar, 0, 3);
    
                    int configId = bytesToInt(bar, 0, 3);
    
                    Logger.log("address = " + address + "" + new String(foo) + ", configID = 0x" + Integer.toHexString(configId));
    
                    // add nameLow value
                    device.setNameTail(foo);
    
                    // add config
                    device.getDeviceState().setPid(configId);
    
                    notifyGroupChanged(address);
    
                    if (!isInGrouping) {

                        ReadMeshConfig readMeshConfig = readConfigMap.get(meshService.getServiceUuidSuffix());
        
                        if (readMeshConfig != null) {
    
                            Logger.log("currentpost = " + readMeshConfig.currentPost);
    
                            ReadPost readPost = readMeshConfig.currentPost;
        
                            if (readPost != null && readPost.matches(attr, address)) {
                                readMeshConfig.currentPost = null;
                                handler.sendEmptyMessage(4203);
                            }
    
                            // setPaired(true) stops further name_low_and_config reads being queued
                            // for this device.
                            device.setPaired(true);
                        }
                    }
                }
                return;
                
            default:
                return;
        }
    }
    
    private void markReadState(String bleAddress) {
        
        String connectedAddress = joinedBleAddress;

        if (!isConnected(connectedAddress)) {
            return;
        }

        try {

            // Failures here, such as a missing control store, are swallowed so the reply is still
            // processed.
            com.ti.ble.model.BleDevice device = getDeviceInfo().getDevice(bleAddress);

            if (device == null) {
                return;
            }

            if (!(device instanceof MeshDevice)) {
                return;
            }

            MeshDevice meshDevice = (MeshDevice) device;

            boolean stateChanged = meshDevice.isRetryNeeded();

            meshDevice.resetRetryCount();

            if (meshDevice.isRetryNeeded() != stateChanged) {
                notifyConnectionListeners(meshDevice.getAddress(), true, 0);
            }
            
        } catch (Exception e) {
        }
    }
    
    private boolean isCustomCmd(byte[] data, com.ti.ble.protocol.MonsterDataActionType actionType) {
        
        if (data.length != 16) {
            return false;
        }

        return data[0] == (byte) 0x03 && data[2] == (byte) 0x89;
    }

    private boolean isTimerAck(byte[] data, com.ti.ble.protocol.MonsterDataActionType actionType) {

        if (data.length != 16) {
            return false;
        }

        return data[0] == 0x0b && data[6] == 0x03 && data[7] == 0x01;
    }
    
    private boolean isValidMeshData(byte[] data, com.ti.ble.protocol.MonsterDataActionType dataActionType) {
        
        if (data.length != 16) {
            return false;
        }

        if (dataActionType == com.ti.ble.protocol.MonsterDataActionType.DATA_WRITE
                && data[0] == (byte) 0x02) {
            return true;
        } else if (dataActionType == com.ti.ble.protocol.MonsterDataActionType.DATA_READ
                && data[0] == 0x0b && data[5] == 0x00 && data[6] == 0x08) {
            return true;
        }

        return false;
    }
    
    private MeshBufferIndexAttr indexOfAttr(byte i) {
        
        MeshBufferIndexAttr attr = MeshBufferIndexAttr.none;

        for (MeshBufferIndexAttr meshBufferIndexAttr : MeshBufferIndexAttr.values()) {

            if (meshBufferIndexAttr.getIndex() == i) {
                attr = meshBufferIndexAttr;
                break;
            }
        }

        return attr;
    }

    private static final class ReadMeshConfig {

        boolean read;
        final String groupIdString;
        
        private List<ReadPost> readPendingPostQueue = new LinkedList<>();
        
        ReadPost currentPost;

        public ReadMeshConfig(String groupIdString, com.ti.ble.model.BleDeviceStore bleDeviceStore) {
            this.groupIdString = groupIdString;
    
            // Reads are queued for the group's devices strongest first, so stronger nodes are read
            // earlier.
            List<com.ti.ble.model.BleDevice> list = bleDeviceStore.getDevicesSortedByRssi();
            
            for (com.ti.ble.model.BleDevice bleDevice : list) {
        
                enqueueReads(bleDevice);
            }
            
            read = false;
        }
        
        private synchronized ReadPost pollPost() {
            // Takes the oldest post, or null when the queue is empty.
            if (readPendingPostQueue.isEmpty()) {
                return null;
            }
            return readPendingPostQueue.remove(0);
        }
        
        private synchronized void enqueueReads(com.ti.ble.model.BleDevice bleDevice) {
    
            String deviceAddress = bleDevice.getAddress();
    
            if (!bleDevice.isProvisioned()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.group_set, deviceAddress);
                if (!readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
            
            if (!bleDevice.isConnected()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.name_high, deviceAddress);
                if (!readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
            
            if (!bleDevice.isPaired()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.name_low_and_config, deviceAddress);
                if (!readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
            
            if (!bleDevice.isActive()) {
                ReadPost readPost = new ReadPost(MeshBufferIndexAttr.systemState_and_volume_set, deviceAddress);
                if (!readPendingPostQueue.contains(readPost)) {
                    readPendingPostQueue.add(readPost);
                }
            }
        }

        public synchronized void requeueCurrent() {
            // The in-flight post goes to the front so it is sent first after a rejoin; it is not
            // added twice.
            if (currentPost != null && !readPendingPostQueue.contains(currentPost)) {
                readPendingPostQueue.add(0, currentPost);
            }
        }
    
        public void executePost(MeshManager meshManager, ReadPost readPost) {
            // The post becomes current and its count is raised before sending. An attribute
            // without a read method still counts a send but sends nothing.
            currentPost = readPost;
    
            currentPost.postCount++;
    
            String address = readPost.address;
            
            switch (readPost.attr) {
                case systemState_and_volume_set:
                    meshManager.requestSystemState(address);
                    break;
                case group_set:
                    meshManager.requestGroupSettings(address);
                    break;
                case name_high:
                    meshManager.readNameHigh(address);
                    break;
                case name_low_and_config:
                    meshManager.readNameLow(address);
                    break;
                default:
                    break;
            }
        }
        
        public void addDevice(com.ti.ble.model.BleDevice device) {
            enqueueReads(device);
        }
        
        public synchronized void removeDevice(com.ti.ble.model.BleDevice device) {
            // Removes all four possible posts for the device; a current post for it is left as it
            // is.
            if (device == null) {
                return;
            }
    
            String deviceAddress = device.getAddress();
            
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.group_set, deviceAddress));
    
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.name_high, deviceAddress));
            
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.name_low_and_config, deviceAddress));
            
            readPendingPostQueue.remove(new ReadPost(MeshBufferIndexAttr.systemState_and_volume_set, deviceAddress));
        }
    
        @Override
        public String toString() {
            return "ReadMeshConfig: readPendingPostQueue = " + readPendingPostQueue + ", groupIdString = "
                    + groupIdString + ", read = " + read + ", currentReadPost = " + currentPost;
        }
    }

    private static final class ReadPost {

        final MeshBufferIndexAttr attr;

        final String address;

        int postCount;

        public ReadPost(MeshBufferIndexAttr attr, String address) {
            this.address = address;
            this.attr = attr;
            this.postCount = 0;
        }

        public boolean matches(MeshBufferIndexAttr bufferAttr, String address) {

            boolean result = bufferAttr.equals(attr);

            if (!result) {
                return false;
            }

            result = this.address.equals(address);

            if (!result) {
                return false;
            }

            return true;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (ReadPost.class != o.getClass()) {
                return false;
            }
            ReadPost that = (ReadPost) o;
            
            return address.equals(that.address) && attr.equals(that.attr);
        }
    
        @Override
        public int hashCode() {
    
            return Objects.hash(address, attr);
        }

        @Override
        public String toString() {
            return "readAddress + " + address + ", readAttr = " + attr + ", postCount = " + postCount;
        }
    }
    
    private void readNameHigh(String address) {
        
        if (groupControlStore == null) {
            return;
        }
        
        if (!isConnected(address)) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
        
        if (device == null) {
            return;
        }
        
        byte nodeId = device.getDeviceState().getNodeId();
        
        byte nameHigh = MeshBufferIndexAttr.name_high.getIndex();
        
        meshService.sendReadRequest(nodeId, nameHigh);
    }
    
    private void readNameLow(String address) {
        
        if (groupControlStore == null) {
            return;
        }
        
        if (!isConnected(address)) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
        
        if (device == null) {
            return;
        }
        
        byte nodeId = device.getDeviceState().getNodeId();
        
        byte nameLowAndConfig = MeshBufferIndexAttr.name_low_and_config.getIndex();
        
        meshService.sendReadRequest(nodeId, nameLowAndConfig);
    }
    
    private void pollNextDevice() {

        if (getDeviceInfo() == null) {
            
            return;
        }
        
        try {

            List<com.ti.ble.model.BleDevice> deviceList = getDeviceInfo().getDevicesSortedByName();

            if (deviceList.isEmpty()) {
                return;
            }

            pollIndex++;

            if (pollIndex >= deviceList.size()) {
                pollIndex = 0;
            }

            com.ti.ble.model.BleDevice candidateDevice = deviceList.get(pollIndex);

            if (candidateDevice != null) {

                if (candidateDevice instanceof MeshDevice) {

                    MeshDevice meshDevice = (MeshDevice) candidateDevice;

                    // 需要还是不需要重连
                    boolean oldState = meshDevice.isRetryNeeded();

                    meshDevice.incrementRetryCount();

                    if (meshDevice.isRetryNeeded() != oldState) {
                        notifyConnectionListeners(meshDevice.getAddress(), false, 0);
                    }
                }
                
                readSystemState(candidateDevice.getAddress());
            }
            
        } catch (Exception e) {

        } finally {

            // The next poll is scheduled 2 s later even after an exception or an empty list. A
            // missing control store returns before the try, and polling stops.
            if (isPollingEnabled()) {

                handler.sendEmptyMessageDelayed(6000, 2000);
            }
        }
    }
    
    private void sendLightSetRead() {
        
        com.ti.ble.model.BleDeviceStore store = groupControlStore;
        
        if (store == null) {
            return;
        }
        
        List<com.ti.ble.model.BleDevice> list = store.getPrioritizedDevices();
        
        if (list.isEmpty()) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = list.get(0);
        
        if (!device.hasLight()) {
            return;
        }
        
        byte nodeId = device.getDeviceState().getNodeId();
        
        byte lightSet = MeshBufferIndexAttr.light_set.getIndex();
        
        meshService.sendPolledRead(nodeId, lightSet);
    }
    
    private void pollLightSet() {
        
        if (getDeviceInfo() == null) {

            return;
        }

        try {

            List<com.ti.ble.model.BleDevice> deviceList = getDeviceInfo().getPrioritizedDevices();

            if (deviceList.isEmpty()) {

                return;
            }

            com.ti.ble.model.BleDevice candidateDevice = deviceList.get(0);

            if (candidateDevice != null) {

                sendLightSetRead();
            }

        } catch (Exception exception) {

        } finally {

            if (isTimer1Enabled()) {

                handler.sendEmptyMessageDelayed(60001, 2000);
            }
        }
    }

    /**
     * Index of the last polled device in the name-sorted list.
     */
    private int pollIndex = 0;

    private boolean pollingOn = false;
    
    private boolean timer3On = false;
    
    private boolean timer2On = false;
    
    private boolean timer1On = false;

    public boolean isPollingEnabled() {
        return pollingOn;
    }

    public void setPollingEnabled(boolean enabled) {

        pollingOn = enabled;

        if (pollingOn) {
            
            pollIndex = 0;
            
            handler.sendEmptyMessageDelayed(6000, 6000);
        } else {
            
            handler.removeMessages(6000);
        }
    }

    public boolean isTimer3Enabled() {
        return timer3On;
    }
    
    public void setTimer3Enabled(boolean enabled) {

        timer3On = enabled;

        if (timer3On) {

            handler.sendEmptyMessageDelayed(60003, 6000);
        } else {

            handler.removeMessages(60003);
        }
    }
    
    public boolean isTimer2Enabled() {
        return timer2On;
    }
    
    public void setTimer2Enabled(boolean enabled) {

        timer2On = enabled;

        if (timer2On) {

            handler.sendEmptyMessageDelayed(60002, 6000);
        } else {

            handler.removeMessages(60002);
        }
    }
    
    public boolean isTimer1Enabled() {
        return timer1On;
    }
    
    public void setTimer1Enabled(boolean enabled) {
        // Timer 1 drives pollLightSet; the group light commands restart it six seconds out.
        timer1On = enabled;

        if (timer1On) {

            handler.sendEmptyMessageDelayed(60001, 6000);
        } else {

            handler.removeMessages(60001);
        }
    }
    
    private void onTimer3() {
    
    }

    private void onTimer2() {
        
    }

    public Map<String, com.ti.ble.model.BleDeviceStore> getGroupStores() {
        // Returns the live map, not a copy, so callers see later changes to it.
        return groupStoreByGid;
    }

    public void removeMeshReadListener(com.ti.ble.mesh.MeshController meshReadConfigListener) {
        
        meshReadListeners.remove(meshReadConfigListener);
    }
    
    public void removeDeviceListener(MeshDeviceListener listener) {
        scanListeners.remove(listener);
    }
    
    private void notifyScanListeners(com.ti.ble.model.BleDevice meshDevice) {
        
        if (scanListeners.isEmpty()) {
            return;
        }
        
        for (MeshDeviceListener scanListener : scanListeners) {
            scanListener.onDeviceFound(meshDevice);
        }
    }
    
    public void notifyMeshReadOver() {
        
        if (meshReadListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.mesh.MeshController meshReadConfigListener : meshReadListeners) {
            meshReadConfigListener.stop();
        }
    }
    
    private void startMeshReadListeners() {
        
        if (readConfigOver) {
            return;
        }

        Logger.log("meshReadConfigListenerList = " + meshReadListeners);

        if (meshReadListeners.isEmpty()) {
            return;
        }
        
        for (com.ti.ble.mesh.MeshController meshReadConfigListener : meshReadListeners) {
            meshReadConfigListener.start();
        }
    }
    
    private boolean readConfigOver = false;
    
    public void controlSendFindMe(String address) {

        Logger.log("controlSendFindMe => addr = " + address);

        this.findMeAddr = address;

        if (TextUtils.isEmpty(address)) {
            return;
        }

        if (isConnected(address)) {

            sendFindMe(address);
            
        } else {

            com.ti.ble.model.BleDevice candidateDevice = scannedDeviceStore.getDevice(address);

            if (candidateDevice == null) {
                return;
            }

            if (candidateDevice.getDeviceState().isConnectedByOthersFromManualSet()) {
                return;
            }

            clearConfig(findMeAddr);

            Logger.log("2222 controlSendFindMe => add = " + address);

            joinMeshGroup(candidateDevice.getDeviceState().getMeshGroupId());
        }
    }
    
    public void readSystemState(String address) {
        
        com.ti.ble.model.BleDeviceStore bleDeviceStore = groupControlStore;
        
        if (bleDeviceStore == null) {
            return;
        }
        
        com.ti.ble.model.BleDevice device = bleDeviceStore.getDevice(address);
        
        if (device == null) {
            return;
        }
        
        byte nodeId = device.getDeviceState().getNodeId();
        
        byte index = MeshBufferIndexAttr.systemState_and_volume_set.getIndex();
        
        meshService.sendPolledRead(nodeId, index);
    }
    
    public void readNameHighAndLow(String address) {
    
        if (groupControlStore == null) {
            return;
        }
    
        if (!isConnected(address)) {
            return;
        }
    
        com.ti.ble.model.BleDevice device = groupControlStore.getDevice(address);
    
        if (device == null) {
            return;
        }
    
        byte nodeId = device.getDeviceState().getNodeId();
    
        byte nameHigh = MeshBufferIndexAttr.name_high.getIndex();
    
        meshService.sendReadRequest(nodeId, nameHigh);
    
        byte nameLowAndConfig = MeshBufferIndexAttr.name_low_and_config.getIndex();
    
        meshService.sendReadRequest(nodeId, nameLowAndConfig);
    }

    @Override
    public void close() {
        
        MeshService meshService = this.meshService;
    
        if (meshService == null) {
            return;
        }
    
        meshService.leaveMesh();
    }

    @Override
    public void requestData(String address) {
        removeDevice(address);
    }

    @Override
    public void selectDevice(String address) {
        releaseDevice(address);
    }

    @Override
    public void syncDevice(String address) {
        requestSystemState(address);
    }

    @Override
    public void suspend() {
        stopScan();
    }

    @Override
    public void resume() {
        startScan();
    }
}
