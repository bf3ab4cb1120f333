/*
 * Runs an ungroup pass over BLE devices as a message-driven state machine on the main looper.
 * setGroupId or setDevice sorts the target devices into per-mesh-group stores and a pending set of
 * devices whose mesh group id is not "0000". execute registers the data, connection and mesh
 * listeners and posts MSG_START. For each group, the handler joins the group's strongest mesh id
 * and waits for a connection, then loops over a config per device: read group_set, write the group
 * config, wait for the E0 01 uart reply, with a timeout on every wait. After the last group, mesh
 * mode rescans and retries up to three rounds on devices still pending before cancel tears
 * everything down.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.mesh.MeshDeviceListener;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.UpdateListener;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupConfigController extends BaseUngroupTask {

    /**
     * Devices that still have a mesh group id other than "0000"; the mesh listener removes each
     * one once it is seen again with "0000", and the pass ends early when this empties.
     * groupDevices only adds to it and never clears it.
     */
    private BleDeviceStore pendingDevices = new BleDeviceStore();

    /**
     * Mesh group id string mapped to the devices carrying it, rebuilt by groupDevices;
     * currentGroup looks up the cursor's current id here.
     */
    private Map<String, BleDeviceStore> groupStores = new HashMap<>();
    /**
     * Walks the group ids of groupStores; advance moves to the next group, and a null current id
     * means no group is left and the handler goes to MSG_CONFIG_DEVICE_OVER.
     */
    private GroupIdCursor groupCycler;
    /**
     * Per-group tracker keyed by device address, replaced on every MSG_START; the listeners check
     * it for null because they can fire before the first MSG_START.
     */
    private ConfigTracker configQueue;

    /**
     * Private message ids for the handler, all offsets from one base; cancel removes each of them
     * by id, so a new id must also be added there.
     */
    private static final int MSG_START = 0x00ff3100;
    private static final int MSG_CONNECT_DEVICE = MSG_START + 1;
    private static final int MSG_CONNECT_DEVICE_OK = MSG_START + 2;
    private static final int MSG_CONFIG_DEVICE_CMD = MSG_START + 3;
    private static final int MSG_CONFIG_DEVICE_CMD_OK = MSG_START + 4;
    private static final int MSG_CONFIG_DEVICE_NEXT = MSG_START + 5;
    private static final int MSG_CONFIG_DEVICE_OVER = MSG_START + 6;
    private static final int MSG_CONNECT_DEVICE_TIMEOUT = MSG_START + 7;

    private static final int MSG_CONFIG_DEVICE_TIMEOUT = MSG_START + 8;
    private static final int MSG_CONFIG_DEVICE_DISMISS = MSG_START + 9;
    private static final int MSG_READ_DEVICE = MSG_START + 10;
    private static final int MSG_READ_DEVICE_OK = MSG_START + 11;
    private static final int MSG_CONFIG_DEVICE_CHECK = MSG_START + 13;

    private static final int MSG_READ_DEVICE_TIMEOUT = MSG_START + 12;

    /**
     * Single handler that serialises every step; listener callbacks only post messages to it, so
     * all state changes run on the main thread.
     */
    private final ConfigHandler handler = new ConfigHandler(this);

    /**
     * Number of post-rescan retry rounds already started; it raises the connect timeout and makes
     * MSG_CONNECT_DEVICE re-enable the protocol.
     */
    private int retryCount;

    public GroupConfigController(Context context) {
        super(context);
        this.groupStores.clear();
        this.retryCount = 0;
    }

    /**
     * Example: devices A and B with id "0001" and C with "0000" give groupStores {"0001": [A, B],
     * "0000": [C]} and add A and B to pendingDevices. Groups keyed "0000" are still visited by the
     * cursor.
     */
    private void groupDevices(List<BleDevice> devices) {
        groupStores.clear();
        for (BleDevice d : devices) {
            final String groupId = d.getDeviceState().getMeshGroupId();
            BleDeviceStore store = groupStores.get(groupId);
            if (store == null) {
                store = new BleDeviceStore();
                groupStores.put(groupId, store);
            }
            store.addDevice(d);
        }
        Logger.log("ungroup meshGroupNetBleStoreMap = " + groupStores);
        // The cursor is rebuilt over the new key set, so every call restarts the walk at the
        // cursor's start.
        groupCycler = new GroupIdCursor(groupStores.keySet());

        for (BleDevice device : devices) {
            if (!"0000".equals(device.getDeviceState().getMeshGroupId())) {
                pendingDevices.addDevice(device);
            }
        }
        Logger.log("ungroup gidStringWillChangedStore = " + pendingDevices);
    }

    /**
     * Returns null when the cursor has no current id. When the id is not a key of groupStores, the
     * map lookup also returns null.
     */
    private BleDeviceStore currentGroup() {
        final String currentTryConnectGroupIdString = groupCycler.currentGroupId();
        Logger.log("================>currentTryConnectGroupIdString = " + currentTryConnectGroupIdString);
        if (currentTryConnectGroupIdString == null) {
            return null;
        }
        return groupStores.get(currentTryConnectGroupIdString);
    }

    @Override
    public BaseUngroupTask setGroupId(int groupId) {
        // The protocol's device map is looked up by the integer group id; an unknown id shows an
        // error and leaves groupStores as it was, so a later execute also alerts when no group was
        // set before.
        BleDeviceStore bleDeviceStore = protocol.getDeviceInfoMap().get(groupId);
        if (bleDeviceStore == null) {
            showAlert(R.string.ub_error);
            return this;
        }

        // Ordering by RSSI makes the strongest device first in each group store.
        List<BleDevice> deviceList = bleDeviceStore.getDevicesSortedByRssi();
        groupDevices(deviceList);
        return this;
    }

    @Override
    public BaseUngroupTask setDevice(BleDevice device) {
        // Wraps the single device in a list so it goes through the same grouping path as a whole
        // group.
        List<BleDevice> deviceList = new ArrayList<>();
        deviceList.add(device);
        groupDevices(deviceList);
        return this;
    }

    @Override
    public void cancel() {
        // Drops every queued or delayed step, including pending timeouts, so no step runs after
        // cancel. groupStores, pendingDevices and retryCount are left as they are.
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);
        handler.removeMessages(MSG_CONFIG_DEVICE_OVER);
        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_DISMISS);
        handler.removeMessages(MSG_READ_DEVICE);
        handler.removeMessages(MSG_READ_DEVICE_OK);
        handler.removeMessages(MSG_READ_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_CHECK);

        // Disables the protocol and detaches the listeners in the reverse of execute's setup; the
        // mesh listener is only detached in mesh mode, matching where it was added.
        protocol.setEnabled(false);
        // remove listeners
        protocol.removeDataListener(bleListener);
        protocol.removeCommandListener(connectionListener);

        if (protocol.isMeshMode()) {
            MeshManager meshManager = protocol.getMeshController();
            meshManager.removeDeviceListener(meshListener);
        }
        dismissProgress();

        setBusy(false);
    }

    @Override
    public void execute() {
        // Requires setGroupId or setDevice to have filled groupStores first; otherwise the task
        // only alerts and never goes busy.
        if (groupStores.isEmpty()) {
            showAlert(R.string.ub_error);
            return;
        }

        setBusy(true);

        showUngroupingDialog();

        // Listeners are registered before MSG_START is posted, so no connection or data event of
        // the first step is missed.
        protocol.setEnabled(true);
        // register listeners
        protocol.addDataListener(bleListener);
        protocol.addCommandListener(connectionListener);
        if (protocol.isMeshMode()) {
            MeshManager meshManager = protocol.getMeshController();
            meshManager.addDeviceListener(meshListener);
            meshManager.setGroupingConfigOver(false);
        }
        // start
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * Turns raw protocol data into handler messages: the uart notification completes a config
     * write, and a group_set read completes a read request.
     */
    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr attr, byte[] values, int formatType, MonsterDataActionType actionType) {
            if (attr == null) {
                return;
            }
            switch (attr) {
                case uart:
                    // an E0 01 notification confirms the config command
                    Logger.log("bleAddress = " + bleAddress + ", uart values = " + AppUtil.bytesToHex(values));
                    if (actionType == MonsterDataActionType.DATA_NOTIFY && values.length == 2 && values[0] == (byte) 0xe0 && values[1] == (byte) 0x01) {
                        if (configQueue == null) {
                            return;
                        }
                        // Goes on only when the tracker accepts this address as a config reply;
                        // other devices' E0 01 notifications are dropped.
                        if (!configQueue.connectConfig(bleAddress)) {
                            return;
                        }
                        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                    }

                    break;
                case group_set:
                    // a read of group_set from the pending device answers the read request
                    Logger.log("bleAddress = " + bleAddress + ", type = " + actionType + ", group_set values = " + AppUtil.bytesToHex(values));
                    if (configQueue == null) {
                        return;
                    }
                    DeviceConfig config = configQueue.nextPendingConfig();
                    // Only a DATA_READ from the device at the head of the pending configs counts,
                    // so late replies from a device that already timed out do not advance the
                    // loop.
                    if (actionType == MonsterDataActionType.DATA_READ && config != null && config.getAddress().equals(bleAddress)) {
                        handler.sendEmptyMessage(MSG_READ_DEVICE_OK);
                    }
                    break;
            }
        }
    };

    /**
     * A connect from the protocol resumes the state machine at MSG_CONNECT_DEVICE_OK, which also
     * cancels the connect timeout.
     */
    private UpdateListener connectionListener = new UpdateListener() {
        @Override
        public void onUpdate(String bleAddress, boolean connected, int productType) {
            Logger.log("onChanged bleAddress = " + bleAddress + ", connected = " + connected);
            if (connected) {
                if (configQueue != null) {
                    // Binds the tracker to the newly connected address and the current group
                    // before the read loop starts.
                    configQueue.resetConnection(bleAddress, currentGroup());
                }
                handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
            } else {
                if (configQueue != null) {
                    // On a disconnect the tracker forgets its connection, and no message is
                    // posted; a pending connect, read or config timeout moves the loop on.
                    configQueue.resetConnection(null, null);
                }
            }
        }
    };

    /**
     * Each rediscovered device that now reports "0000" counts as ungrouped; once none are pending,
     * the device rejoins "0000" and the pass is dismissed even if groups remain.
     */
    private MeshDeviceListener meshListener = new MeshDeviceListener() {
        @Override
        public void onDeviceFound(BleDevice device) {
            Logger.log("onMeshGroupIdStringChangedListener device = " + device);
            for (BleDevice d : pendingDevices.getDevicesSortedByName()) {
                Logger.log("onMeshGroupIdStringChangedListener ChangeBefore  d = " + d);
            }

            final String strongestMeshGroupId = device.getDeviceState().getMeshGroupId();
            // Devices reporting any other id stay pending and are handled again in the next retry
            // round.
            if (strongestMeshGroupId.equals("0000")) {
                pendingDevices.removeDevice(device.getAddress());
            }

            for (BleDevice d : pendingDevices.getDevicesSortedByName()) {
                Logger.log("onMeshGroupIdStringChangedListener ChangeAfter  d = " + d);
            }

            if (pendingDevices.getDeviceMap().isEmpty()) {
                Logger.log("gidStringWillChangedStore After 0 !!");
                protocol.joinMeshGroup("0000");
                handler.sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
            }
        }
    };

    /**
     * Static with a weak reference, so queued messages do not keep the controller reachable;
     * messages that arrive after it is collected are ignored.
     */
    private static final class ConfigHandler extends Handler {

        private final WeakReference<GroupConfigController> owner;

        private ConfigHandler(GroupConfigController controller) {
            // use only the main looper
            super(Looper.getMainLooper());
            owner = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final GroupConfigController controller = owner.get();
            if (controller == null) {
                return;
            }

            int what = msg.what;
            switch (what) {
                // Starts one group: it builds a fresh tracker for the group, then either reuses
                // the current connection or asks to connect.
                case GroupConfigController.MSG_START:
                    Logger.log("MSG_START");
                    if (controller.currentGroup() == null) {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_OVER);
                        Logger.log("ready to send device over");
                        return;
                    }
                    // Configs are put in RSSI order, strongest first, for each device of the
                    // current group.
                    controller.configQueue = null;
                    controller.configQueue = new ConfigTracker();
                    for (BleDevice d : controller.currentGroup().getDevicesSortedByRssi()) {
                        controller.configQueue.putConfig(d.getAddress(), new DeviceConfig(d.getAddress()));
                    }

                    // The protocol's device info is used as the joined device: its group id string
                    // is treated as a device address.
                    BleDeviceStore deviceStore = controller.protocol.getDeviceInfo();
                    if (deviceStore != null) {
                        final String joinedBleAddress = deviceStore.getGroupId();
                        Logger.log("joinedBleAddress = " + joinedBleAddress);
                        if (!TextUtils.isEmpty(joinedBleAddress)) {
                            BleDevice bleDevice = deviceStore.getDevice(joinedBleAddress);
                            // When the joined device already has the current group's mesh id,
                            // there is no connect wait; the strongest id is joined and the loop
                            // goes straight to the read step.
                            if (bleDevice != null && bleDevice.getDeviceState().getMeshGroupId().equals(controller.groupCycler.currentGroupId())) {
                                controller.protocol.joinMeshGroup(controller.currentGroup().getStrongestMeshGroupId());
                                if (controller.currentGroup().getDevice(joinedBleAddress) != null) {
                                    // The tracker is bound only when that address is a member of
                                    // the current group; otherwise it stays unbound.
                                    controller.configQueue.resetConnection(joinedBleAddress, controller.currentGroup());
                                }
                                sendEmptyMessage(GroupConfigController.MSG_CONNECT_DEVICE_OK);
                                return;
                            }
                        }
                    }
                    // Any other case falls through to an explicit connect and its timeout.
                    sendEmptyMessage(GroupConfigController.MSG_CONNECT_DEVICE);
                    break;

                case GroupConfigController.MSG_CONNECT_DEVICE:
                    Logger.log("MSG_CONNECT_DEVICE");
                    if (controller.currentGroup() == null) {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_OVER);
                        return;
                    }

                    // Retry rounds come after a rescan, so the protocol is enabled again here; the
                    // first round relies on execute having enabled it.
                    if (controller.retryCount > 0) {
                        controller.protocol.setEnabled(true);
                    }

                    // Joining the group's strongest mesh id starts the connection. The timeout
                    // adds 4 ms per retry, for example 20008 ms when retryCount is 2.
                    controller.protocol.joinMeshGroup(controller.currentGroup().getStrongestMeshGroupId());
                    // give up on this group if the connection does not come up in time
                    sendEmptyMessageDelayed(GroupConfigController.MSG_CONNECT_DEVICE_TIMEOUT, (20000 + 4 * controller.retryCount));
                    break;

                // No connection in time: the group is skipped without being configured and the
                // next group starts after 3 s.
                case GroupConfigController.MSG_CONNECT_DEVICE_TIMEOUT:
                    Logger.log("MSG_CONNECT_DEVICE_TIMEOUT");
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                    controller.groupCycler.advance();
                    sendEmptyMessageDelayed(GroupConfigController.MSG_START, 3000);
                    break;

                // Runs for both a real connect and the MSG_START shortcut; the 1 s delay comes
                // before the first group_set read.
                case GroupConfigController.MSG_CONNECT_DEVICE_OK:
                    Logger.log("MSG_CONNECT_DEVICE_OK");
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);

                    if (controller.currentGroup() == null) {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    sendEmptyMessageDelayed(GroupConfigController.MSG_READ_DEVICE, 1000);
                    break;

                case GroupConfigController.MSG_CONFIG_DEVICE_CMD:
                    Logger.log("MSG_CONFIG_DEVICE_CMD");
                    if (controller.currentGroup() == null) {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    // Write step for the device at the head of the pending configs; once none
                    // remain, the loop moves to the next group.
                    DeviceConfig configAddress = controller.configQueue.nextPendingConfig();
                    if (configAddress != null) {
                        Logger.log("configAddress.configAddress = " + configAddress.getAddress());
                        // devices of these product types need no config
                        final BleDevice device = controller.protocol.getProfileById(configAddress.getAddress());
                        if (device != null) {
                            int productType = device.getDeviceState().getGroupId();
                            // Devices whose product type is one of these values, or 0, are marked
                            // configured without a write, and the loop goes on through
                            // MSG_CONFIG_DEVICE_CMD_OK.
                            if (productType == 15724527
                                    || productType == 16711422 || productType == 0) {
                                Logger.log("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
                                configAddress.setConfigured(true);
                                sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_CMD_OK);
                                return;
                            }
                        }
                        BleDevice bleDevice = controller.currentGroup().getDevice(configAddress.getAddress());
                        if (bleDevice != null) {
                            int groupDigit = bleDevice.getDeviceState().getPid();
                            // The value written is one of the two values skipped above, picked by
                            // isPrimary, and the device's pid is sent with it. A device missing
                            // from the current group gets no write, but the timeout is still
                            // armed.
                            int groupType = bleDevice.isPrimary() ? 15724527 : 16711422;
                            controller.protocol.writeGroupConfig(configAddress.getAddress(), groupType, groupDigit);
                        }
                        // The config is attached to the timeout message so that, after 13 s
                        // without an E0 01 reply, the timeout branch can mark this device done.
                        sendMessageDelayed(obtainMessage(GroupConfigController.MSG_CONFIG_DEVICE_TIMEOUT, configAddress), 13000);
                    } else {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_NEXT);
                    }
                    break;

                // Returns to the read step, which picks the next pending config; whether this
                // device leaves the pending list here depends on the tracker.
                case GroupConfigController.MSG_CONFIG_DEVICE_CMD_OK:
                    Logger.log("MSG_CONFIG_DEVICE_CMD_OK");
                    removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                    sendEmptyMessage(GroupConfigController.MSG_READ_DEVICE);
                    break;

                case GroupConfigController.MSG_CONFIG_DEVICE_NEXT:
                    Logger.log("MSG_CONFIG_DEVICE_NEXT");
                    // The group is finished once no pending config is left; the next group starts
                    // after a 2 s pause, or the pass ends.
                    controller.groupCycler.advance();
                    if (controller.currentGroup() == null) {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    sendEmptyMessageDelayed(GroupConfigController.MSG_START, 2000);
                    break;

                case GroupConfigController.MSG_CONFIG_DEVICE_OVER:
                    Logger.log("MSG_CONFIG_DEVICE_OVER");
                    removeMessages(MSG_CONFIG_DEVICE_OVER);
                    // In mesh mode, the mesh connection and its config are dropped and a rescan
                    // starts; the rescan lets onDeviceFound see each device's new id, and the
                    // result is checked after 20 s.
                    if (controller.protocol.isMeshMode()) {
                        MeshManager meshManager = controller.protocol.getMeshController();
                        meshManager.setGroupingConfigOver(true);
                        meshManager.close();
                        meshManager.clearConfig("");
                        meshManager.clearAndRescan(true);
                        sendEmptyMessageDelayed(GroupConfigController.MSG_CONFIG_DEVICE_CHECK, 20000);
                    } else {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_DISMISS);
                    }
                    break;

                case GroupConfigController.MSG_CONFIG_DEVICE_DISMISS:
                    // Ends the pass: the pending check is cancelled and cancel removes every other
                    // message and listener. The device then rejoins "0000".
                    removeMessages(MSG_CONFIG_DEVICE_CHECK);
                    Logger.log("MSG_CONFIG_DEVICE_DISMISS");
                    removeMessages(MSG_CONFIG_DEVICE_DISMISS);
                    if (controller.protocol.isMeshMode()) {
                        MeshManager meshManager = controller.protocol.getMeshController();
                        meshManager.setGroupingConfigOver(true);
                    }
                    controller.cancel();
                    controller.protocol.joinMeshGroup("0000");
                    break;

                case GroupConfigController.MSG_CONFIG_DEVICE_CHECK:
                    removeMessages(MSG_CONFIG_DEVICE_CHECK);
                    Logger.log("MSG_CONFIG_DEVICE_CHECK, count = " + controller.pendingDevices.getDeviceMap().size());
                    // Post-increment means retry rounds run while the count is 0, 1 and 2; on the
                    // fourth check the pass is dismissed even if devices are still pending.
                    controller.protocol.notifyMeshReadOver();

                    if (!controller.pendingDevices.getDeviceMap().isEmpty()) {
                        if (controller.retryCount++ < 3) {// retry 3 times
                            // Only the devices still pending are regrouped, sorted by name, so
                            // each retry round starts a fresh cursor over their groups.
                            controller.groupDevices(controller.pendingDevices.getDevicesSortedByName());
                            sendEmptyMessage(GroupConfigController.MSG_START);
                            if (controller.protocol.isMeshMode()) {
                                MeshManager meshManager = controller.protocol.getMeshController();
                                meshManager.setGroupingConfigOver(false);
                            }
                            return;
                        }
                    }
                    sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_DISMISS);
                    break;

                // A read timeout and a config timeout are handled the same way: both timeouts and
                // any queued read or write step are removed, and the device attached to the
                // message is marked configured so it is skipped.
                case MSG_READ_DEVICE_TIMEOUT:
                case GroupConfigController.MSG_CONFIG_DEVICE_TIMEOUT:
                    Logger.log("MSG_CONFIG_DEVICE_TIMEOUT");
                    removeMessages(MSG_READ_DEVICE_TIMEOUT);
                    removeMessages(GroupConfigController.MSG_CONFIG_DEVICE_TIMEOUT);
                    removeMessages(MSG_READ_DEVICE);
                    removeMessages(MSG_CONFIG_DEVICE_CMD);

                    if (msg.obj instanceof DeviceConfig) {
                        ((DeviceConfig) msg.obj).setConfigured(true);
                    }
                    // Goes back to the read step after 1 s; with the failed device marked done,
                    // the next pending config is tried.
                    sendEmptyMessageDelayed(GroupConfigController.MSG_READ_DEVICE, 1000);
                    break;

                case GroupConfigController.MSG_READ_DEVICE:
                    Logger.log("MSG_READ_DEVICE");
                    if (controller.currentGroup() == null) {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_OVER);
                        return;
                    }
                    // Read step: asks the head pending device for its group settings, or moves to
                    // the next group when none are left.
                    DeviceConfig addressConfig = controller.configQueue.nextPendingConfig();
                    if (addressConfig != null) {
                        Logger.log("configAddress.configAddress = " + addressConfig.getAddress());
                        // devices of these product types need no read
                        final BleDevice device = controller.protocol.getProfileById(addressConfig.getAddress());
                        if (device != null) {
                            int productType = device.getDeviceState().getGroupId();
                            if (productType == 16711422
                                    || productType == 15724527
                                    || productType == 0) {
                                Logger.log("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
                                addressConfig.setConfigured(true);
                                sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_CMD_OK);
                                return;
                            }
                        }
                        controller.protocol.requestGroupSettings(addressConfig.getAddress());
                        // After 3.5 s without a matching group_set read, the timeout branch marks
                        // this device done.
                        sendMessageDelayed(obtainMessage(MSG_READ_DEVICE_TIMEOUT, addressConfig), 3500);
                    } else {
                        sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_NEXT);
                    }
                    break;

                // A matching read arrived, so the write for the same device follows at once.
                case GroupConfigController.MSG_READ_DEVICE_OK:
                    Logger.log("MSG_READ_DEVICE_OK");
                    removeMessages(MSG_READ_DEVICE_TIMEOUT);
                    sendEmptyMessage(GroupConfigController.MSG_CONFIG_DEVICE_CMD);
                    break;
            }
        }
    }
}
