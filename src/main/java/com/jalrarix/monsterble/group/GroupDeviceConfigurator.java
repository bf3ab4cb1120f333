/*
 * Runs a grouping pass that walks BLE devices one mesh group id at a time and writes a target
 * group number to each device. setGroup or setHeaderDevice buckets the devices by mesh group id
 * and fixes a header mesh group id. execute attaches data, connection and mesh listeners and posts
 * MSG_START to a main-looper handler, which drives the sequence as a chain of messages. For each
 * group it joins the mesh and waits for a connection, then reads and writes each pending device,
 * with timeouts that skip a device or a whole group. Listener callbacks update the shared
 * ConfigTracker and post the matching OK messages. After the last group, mesh mode rescans, then
 * rechecks the devices not yet in the header mesh group, restarting a limited number of times
 * before cancel and the completion callback.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jalrarix.monsterble.R;
import com.ti.ble.mesh.MeshDeviceListener;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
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

public class GroupDeviceConfigurator extends BaseGroupTask {
    /**
     * Codes are consecutive from MSG_START, and cancel removes each one by name, so any new code
     * must also be removed there.
     */
    private static final int MSG_START = 0xFF3100;//启动配网
    private static final int MSG_CONNECT_DEVICE = MSG_START + 1;//连接设备
    private static final int MSG_CONNECT_DEVICE_OK = MSG_START + 2;//设备连接成功
    private static final int MSG_CONFIG_DEVICE_CMD = MSG_START + 3;//向设备写入配网参数
    private static final int MSG_CONFIG_DEVICE_CMD_OK = MSG_START + 4;//设置组成功
    private static final int MSG_CONFIG_DEVICE_NEXT = MSG_START + 5;
    private static final int MSG_CONFIG_DEVICE_OVER = MSG_START + 6;
    private static final int MSG_CONNECT_DEVICE_TIMEOUT = MSG_START + 7;//连接超时
    private static final int MSG_CONFIG_DEVICE_TIMEOUT = MSG_START + 8;//配网超时
    private static final int MSG_CONFIG_DEVICE_DISMISS = MSG_START + 9;
    private static final int MSG_READ_DEVICE = MSG_START + 10;//写入配网参数之前需要获取之前的分组id
    private static final int MSG_READ_DEVICE_OK = MSG_START + 11;//成功返回分组
    private static final int MSG_READ_DEVICE_TIMEOUT = MSG_START + 12;
    private static final int MSG_CONFIG_DEVICE_CHECK = MSG_START + 13;

    /**
     * Forwards UART confirmations and group_set read replies to the handler; it does nothing until
     * MSG_START has created a tracker.
     */
    private DataReceiveListener bleDataListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr msgGattServiceAttr, byte[] data, int i, MonsterDataActionType type) {
            if (msgGattServiceAttr == null) {
                return;
            }

            if (msgGattServiceAttr == MonsterGattServiceAttr.uart) {
                Logger.debug("bleAddress = " + address + ", uart values = " + AppUtil.bytesToHex(data));
                // Only a two-byte notify with exactly these values counts as confirmation of a
                // written config. Because connectConfig succeeds once per pending device,
                // duplicate notifies post no extra MSG_CONFIG_DEVICE_CMD_OK.
                if (type == MonsterDataActionType.DATA_NOTIFY && data.length == 2 && data[0] == (byte) 0xe0 && data[1] == 0x01) {
                    if (connectTrackerAddress == null) {
                        return;
                    }

                    if (connectTrackerAddress.connectConfig(address)) {
                        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                    }
                }
            } else if (msgGattServiceAttr == MonsterGattServiceAttr.group_set) {
                Logger.debug("bleAddress = " + address + ", type = " + type + ", group_set values = " + AppUtil.bytesToHex(data));
                if (connectTrackerAddress == null) {
                    return;
                }

                // A read reply counts only from the device nextPendingConfig currently picks,
                // which is the device MSG_READ_DEVICE requested; other replies are ignored and
                // left to the read timeout.
                DeviceConfig currentAddress = connectTrackerAddress.nextPendingConfig();
                if (type == MonsterDataActionType.DATA_READ && currentAddress != null && currentAddress.getAddress().equals(address)) {
                    handler.sendEmptyMessage(MSG_READ_DEVICE_OK);
                }
            }
        }
    };
    /**
     * On connect, the tracker records the device as connected only if it is in the current group's
     * bucket. MSG_CONNECT_DEVICE_OK is posted even when no tracker exists. On disconnect, only the
     * connected config is dropped.
     */
    private UpdateListener connectionListener = new UpdateListener() {
        @Override
        public void onUpdate(String bleAddress, boolean isConnected, int i) {
            Logger.debug("onChanged bleAddress = " + bleAddress + ", connected = " + isConnected);
            if (isConnected) {
                if (connectTrackerAddress != null) {
                    connectTrackerAddress.resetConnection(bleAddress, getCurrentGroupStore());
                }

                handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
            } else {
                if (connectTrackerAddress != null) {
                    connectTrackerAddress.resetConnection(null, null);
                }
            }
        }
    };

    /**
     * Replaced on every MSG_START for the current group; null before the first MSG_START runs.
     */
    private ConfigTracker connectTrackerAddress;

    /**
     * Mesh group id every device should end up with. It comes from setGroup or setHeaderDevice, or
     * from the first device meshGroupListener reports when it is still empty.
     */
    private String headerGroupIdString;

    /**
     * Devices whose mesh group id differs from the header's. checkDeviceList adds to it without
     * clearing it first, and meshGroupListener removes devices as they show the header id.
     */
    private BleDeviceStore gidStringWillChangedStore = new BleDeviceStore();

    /**
     * Target group number written to devices and passed to onGroupComplete; devices already
     * reporting it are skipped.
     */
    private int groupId;
    /**
     * Counts recheck rounds in MSG_CONFIG_DEVICE_CHECK. A nonzero value also makes
     * MSG_CONNECT_DEVICE re-enable the protocol and lengthens the connect timeout.
     */
    private int retryCount;
    /**
     * Replaced by each checkDeviceList call, so every rebucketing restarts at the first group.
     */
    private GroupIdCursor groupCursor;
    private Map<String, BleDeviceStore> meshGroupNetBleStoreMap = new HashMap<>();

    public GroupDeviceConfigurator(Context context) {
        super(context);
        meshGroupNetBleStoreMap.clear();
        retryCount = 0;
    }

    /**
     * Rebuilds the per-group buckets from the list and resets the cursor over them. It then adds
     * every device whose mesh group id differs from headerGroupIdString to the change store, or
     * every device when no header id is set. Example: A and B in "g1" and C in "g2" give two
     * buckets, and with header "g1" only C is added.
     */
    private void checkDeviceList(List<BleDevice> meshDeviceList) {
        meshGroupNetBleStoreMap.clear();
        BleDeviceStore tmpStore = null;
        String tmpGid = null;
        for (BleDevice ble : meshDeviceList) {
            tmpGid = ble.getDeviceState().getMeshGroupId();
            tmpStore = meshGroupNetBleStoreMap.get(tmpGid);
            if (tmpStore == null) {
                tmpStore = new BleDeviceStore();
                meshGroupNetBleStoreMap.put(tmpGid, tmpStore);
            }

            tmpStore.addDevice(ble);
        }

        Logger.debug("meshGroupNetBleStoreMap = " + meshGroupNetBleStoreMap);
        // Groups are visited in the key set's iteration order, which HashMap does not specify.
        groupCursor = new GroupIdCursor(meshGroupNetBleStoreMap.keySet());

        for (BleDevice b : meshDeviceList) {
            if (TextUtils.isEmpty(headerGroupIdString) || !headerGroupIdString.equals(b.getDeviceState().getMeshGroupId())) {
                gidStringWillChangedStore.addDevice(b);
            }
        }

        Logger.debug("gidStringWillChangedStore = " + gidStringWillChangedStore);
    }

    //仅仅获取当前分组的那些蓝牙列表
    private BleDeviceStore getCurrentGroupStore() {
        // Null means the cursor has passed the last group; most handler states then finish with
        // MSG_CONFIG_DEVICE_OVER.
        String currentTryConnectGroupIdString = groupCursor.currentGroupId();
        Logger.debug("================>currentTryConnectGroupIdString = " + currentTryConnectGroupIdString);
        if (currentTryConnectGroupIdString == null) {
            return null;
        }

        BleDeviceStore currentGroupStore = meshGroupNetBleStoreMap.get(currentTryConnectGroupIdString);
        return currentGroupStore;
    }

    //设置网络
    @Override
    public BaseGroupTask setGroup(int groupId, List<BleDevice> deviceList) {
        // The header id is the strongest mesh group id of the device-info store whose key equals
        // the target group; if no key matches, the previous header id stays.
        Map<Integer, BleDeviceStore> monsterGatewayMap = protocol.getDeviceInfoMap();
        for (Integer key : monsterGatewayMap.keySet()) {
            if (key.intValue() == groupId) {
                headerGroupIdString = monsterGatewayMap.get(key).getStrongestMeshGroupId();
                break;
            }
        }

        this.groupId = groupId;

        // Must run after headerGroupIdString is set, because it compares every device against it.
        checkDeviceList(deviceList);

        return this;
    }

    //设置设备，需要根据设备建立网络信息
    @Override
    public BaseGroupTask setHeaderDevice(BleDevice headerBleDevice, List<BleDevice> otherDeviceList) {
        // A null header changes nothing, so execute fails with gb_error unless an earlier call
        // filled the buckets.
        if (headerBleDevice == null) {
            return this;
        }

        // The header's pid becomes the target group. The header mesh id is taken from the first
        // other device already in that group; otherwise the previous value stays.
        groupId = headerBleDevice.getDeviceState().getPid();
        for (BleDevice d : otherDeviceList) {
            if (d.getDeviceState().getGroupId() == groupId) {
                headerGroupIdString = d.getDeviceState().getMeshGroupId();
                break;
            }
        }

        // The header joins a copy of the list so its own mesh group is bucketed too, and the
        // caller's list is not modified.
        List<BleDevice> meshList = new ArrayList<>(otherDeviceList);
        meshList.add(headerBleDevice);
        checkDeviceList(meshList);

        Logger.debug("group headerBleDevice = " + headerBleDevice);
        Logger.debug("group otherDeviceList = " + otherDeviceList);

        return this;
    }

    /**
     * Ends a run by removing every queued and delayed message, detaching the listeners and
     * disabling the protocol, then hiding the dialog and clearing busy. MSG_CONFIG_DEVICE_DISMISS
     * calls it before the completion callback.
     */
    @Override
    public void cancel() {
        //移除消息
        handler.removeMessages(MSG_START);

        //移除消息
        handler.removeMessages(MSG_CONNECT_DEVICE);

        //移除消息
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);

        handler.removeMessages(MSG_CONFIG_DEVICE_CMD);

        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);

        //移除消息
        handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);

        //移除消息
        handler.removeMessages(MSG_CONFIG_DEVICE_OVER);

        //移除消息
        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);

        handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);

        handler.removeMessages(MSG_CONFIG_DEVICE_DISMISS);

        handler.removeMessages(MSG_READ_DEVICE);

        handler.removeMessages(MSG_READ_DEVICE_OK);

        handler.removeMessages(MSG_READ_DEVICE_TIMEOUT);

        handler.removeMessages(MSG_CONFIG_DEVICE_CHECK);

        protocol.setEnabled(false);

        protocol.removeDataListener(bleDataListener);

        protocol.removeCommandListener(connectionListener);

        // The mesh listener was added only in mesh mode, so it is removed only then.
        if (protocol.isMeshMode()) {
            MeshManager mesh = protocol.getMeshController();
            mesh.removeDeviceListener(meshGroupListener);
        }

        dismissProgress();
        setBusy(false);
    }

    @Override
    public void execute() {
        // An empty bucket map means no setup call ran or it had no devices; nothing is registered
        // in that case.
        if (meshGroupNetBleStoreMap.isEmpty()) {
            showAlert(R.string.gb_error);
            return;
        }

        setBusy(true);
        showGroupingDialog();

        // Enabled, and listeners attached, before MSG_START is queued, so callbacks from the first
        // join reach the listeners.
        protocol.setEnabled(true);

        protocol.addDataListener(bleDataListener);

        protocol.addCommandListener(connectionListener);

        if (protocol.isMeshMode()) {
            MeshManager mesh = protocol.getMeshController();
            mesh.addDeviceListener(meshGroupListener);
            // 进入组网配置
            mesh.setGroupingConfigOver(false);
        }

        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * Compares each device the mesh reports against the header mesh id; with no header id yet, the
     * first reported id becomes it. Matching devices leave the change store. Once the store is
     * empty, the header group is joined and the run is dismissed, even in the middle of the
     * sequence.
     */
    private MeshDeviceListener meshGroupListener = new MeshDeviceListener() {
        @Override
        public void onDeviceFound(BleDevice bleDevice) {
            Logger.debug("onMeshGroupIdStringChangedListener device = " + bleDevice);
            List<BleDevice> devices = gidStringWillChangedStore.getDevicesSortedByName();
            for (BleDevice d : devices) {
                Logger.debug("onMeshGroupIdStringChangedListener ChangeBefore  d = " + d);
            }

            if (TextUtils.isEmpty(headerGroupIdString)) {
                headerGroupIdString = bleDevice.getDeviceState().getMeshGroupId();
                gidStringWillChangedStore.removeDevice(bleDevice.getAddress());
            } else if (bleDevice.getDeviceState().getMeshGroupId().equals(headerGroupIdString)) {
                gidStringWillChangedStore.removeDevice(bleDevice.getAddress());
            }

            devices = gidStringWillChangedStore.getDevicesSortedByName();
            for (BleDevice d : devices) {
                Logger.debug("onMeshGroupIdStringChangedListener ChangeAfter  d = " + d);
            }
            if (gidStringWillChangedStore.getDeviceMap().isEmpty()) {
                Logger.debug("gidStringWillChangedStore After 0 !!");
                protocol.joinMeshGroup(headerGroupIdString);
                handler.sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
            }
        }
    };

    /**
     * Every state runs on the main looper, one message at a time. The configurator is held weakly,
     * and messages that arrive after it has been collected are dropped.
     */
    private static final class ConfigHandler extends Handler {

        private final WeakReference<GroupDeviceConfigurator> ref;

        private ConfigHandler(GroupDeviceConfigurator configurator) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(configurator);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupDeviceConfigurator configurator = ref.get();
            if (configurator == null) {
                return;
            }

            switch (msg.what) {
                case MSG_START:
                    Logger.debug("MSG_START");
                    if (configurator.getCurrentGroupStore() == null) {
                        this.sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        Logger.debug("ready to send device over");
                        break;
                    }

                    // A fresh tracker per group holds one pending config per device of the current
                    // bucket. They are added in RSSI order, but nextPendingConfig picks by
                    // address.
                    configurator.connectTrackerAddress = null;
                    configurator.connectTrackerAddress = new ConfigTracker();

                    List<BleDevice> stores = configurator.getCurrentGroupStore().getDevicesSortedByRssi();
                    for (BleDevice i : stores) {
                        configurator.connectTrackerAddress.putConfig(i.getAddress(), new DeviceConfig(i.getAddress()));
                    }

                    int what = MSG_CONNECT_DEVICE;
                    // If the protocol already reports a joined device in the current mesh group,
                    // the connect step and its timeout are skipped. The group is joined again, the
                    // device is recorded as connected if it is in the bucket, and the flow jumps
                    // to MSG_CONNECT_DEVICE_OK.
                    BleDeviceStore deviceStore = configurator.protocol.getDeviceInfo();
                    if (deviceStore != null) {
                        String joinedBleAddress = deviceStore.getGroupId();
                        Logger.debug("group joinedBleAddress = " + joinedBleAddress);
                        if (!TextUtils.isEmpty(joinedBleAddress)) {
                            BleDevice device = deviceStore.getDevice(joinedBleAddress);
                            if (device != null) {
                                String deviceMac = device.getDeviceState().getMeshGroupId();
                                if (deviceMac.equals(configurator.groupCursor.currentGroupId())) {//判断该设备是否是当前组的设备
                                    configurator.protocol.joinMeshGroup(configurator.getCurrentGroupStore().getStrongestMeshGroupId());//连接当前组的设备
                                    if (configurator.getCurrentGroupStore().getDevice(joinedBleAddress) != null) {
                                        configurator.connectTrackerAddress.resetConnection(joinedBleAddress, configurator.getCurrentGroupStore());
                                    }
                                    what = MSG_CONNECT_DEVICE_OK;
                                }
                            }
                        }
                    }

                    sendEmptyMessage(what);
                    break;
                case MSG_CONNECT_DEVICE:
                    Logger.debug("MSG_CONNECT_DEVICE");

                    if (configurator.getCurrentGroupStore() == null) {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        break;
                    }

                    // From the first recheck round on, the protocol is enabled again before
                    // joining.
                    if (configurator.retryCount > 0) {
                        configurator.protocol.setEnabled(true);
                    }

                    configurator.protocol.joinMeshGroup(configurator.getCurrentGroupStore().getStrongestMeshGroupId());

                    // The timeout is 20 s plus 4 ms per recheck round, for example 20008 ms when
                    // retryCount is 2; MSG_CONNECT_DEVICE_OK removes it.
                    sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, 20 * 1000 + configurator.retryCount * 4);
                    break;
                case MSG_CONNECT_DEVICE_OK:
                    Logger.debug("MSG_CONNECT_DEVICE_OK");
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);

                    if (configurator.getCurrentGroupStore() == null) {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        break;
                    }

                    // Reading starts one second after the connection is confirmed.
                    sendEmptyMessageDelayed(MSG_READ_DEVICE, 1000);
                    break;
                case MSG_READ_DEVICE:
                    Logger.debug("MSG_READ_DEVICE");
                    if (configurator.getCurrentGroupStore() == null) {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        break;
                    }

                    // A device already in the target group is marked done without a read, and the
                    // loop continues through MSG_CONFIG_DEVICE_CMD_OK. Otherwise its group
                    // settings are requested and a 3.5 s timeout carrying the config is armed.
                    // With nothing pending, MSG_CONFIG_DEVICE_NEXT moves on to the next group.
                    DeviceConfig c = configurator.connectTrackerAddress.nextPendingConfig();
                    if (c != null) {
                        Logger.debug("configAddress.configAddress = " + c.getAddress());
                        BleDevice device = configurator.protocol.getProfileById(c.getAddress());
                        if (device != null && device.getDeviceState().getGroupId() == configurator.groupId) {
                            Logger.debug("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
                            c.setConfigured(true);
                            sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        } else {
                            configurator.protocol.requestGroupSettings(c.getAddress());
                            Message msg1 = obtainMessage(MSG_READ_DEVICE_TIMEOUT, c);
                            sendMessageDelayed(msg1, 3500);
                        }
                    } else {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                    }

                    break;
                case MSG_READ_DEVICE_OK:
                    Logger.debug("MSG_READ_DEVICE_OK");
                    // The write then targets the same config, since nextPendingConfig returns the
                    // same pick while no flag has changed.
                    removeMessages(MSG_READ_DEVICE_TIMEOUT);
                    sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
                    break;
                case MSG_CONFIG_DEVICE_CMD:
                    Logger.debug("MSG_CONFIG_DEVICE_CMD");
                    if (configurator.getCurrentGroupStore() == null) {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                        break;
                    }

                    DeviceConfig d = configurator.connectTrackerAddress.nextPendingConfig();
                    if (d != null) {
                        Logger.debug("configAddress.configAddress = " + d.getAddress());
                        BleDevice device = configurator.protocol.getProfileById(d.getAddress());
                        // The group check is repeated here, so a device that reached the target
                        // group after the read is marked done without a write.
                        if (device != null && device.getDeviceState().getGroupId() == configurator.groupId) {
                            Logger.debug("11 direct to MSG_CONFIG_DEVICE_CMD_OK");
                            d.setConfigured(true);
                            sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                        } else {
                            // The number written along with groupId is the device's pid as held in
                            // the current bucket.
                            int groupNumber = configurator.getCurrentGroupStore().getDevice(d.getAddress()).getDeviceState().getPid();
                            configurator.protocol.writeGroupConfig(d.getAddress(), configurator.groupId, groupNumber);
                            // Waits 13 s for the UART confirmation, which arrives as
                            // MSG_CONFIG_DEVICE_CMD_OK.
                            sendMessageDelayed(obtainMessage(MSG_CONFIG_DEVICE_TIMEOUT, d), 13 * 1000);
                        }
                    } else {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                    }
                    break;
                // Both timeouts share this path. Pending read and write steps are cleared, and the
                // config in msg.obj is marked configured, so the next MSG_READ_DEVICE moves on to
                // another device instead of retrying this one.
                case MSG_CONFIG_DEVICE_TIMEOUT:
                    //写入命令超时
                case MSG_READ_DEVICE_TIMEOUT:
                    Logger.debug("MSG_CONFIG_DEVICE_TIMEOUT");
                    removeMessages(MSG_READ_DEVICE);
                    removeMessages(MSG_READ_DEVICE_TIMEOUT);
                    removeMessages(MSG_CONFIG_DEVICE_CMD);
                    removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                    if (msg.obj instanceof DeviceConfig) {
                        ((DeviceConfig) msg.obj).setConfigured(true);
                    }

                    sendEmptyMessageDelayed(MSG_READ_DEVICE, 1000);
                    break;
                case MSG_CONFIG_DEVICE_CMD_OK:
                    Logger.debug("MSG_CONFIG_DEVICE_CMD_OK");
                    // Confirmation cancels the write timeout and returns straight to
                    // MSG_READ_DEVICE for the next pending device.
                    removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                    sendEmptyMessage(MSG_READ_DEVICE);
                    break;
                case MSG_CONFIG_DEVICE_CHECK:
                    removeMessages(MSG_CONFIG_DEVICE_CHECK);
                    Logger.debug("MSG_CONFIG_DEVICE_CHECK, count = " + configurator.gidStringWillChangedStore.getDeviceMap().size());

                    configurator.protocol.notifyMeshReadOver();

                    // The run ends when the change store is empty or on the fourth non-empty
                    // check. retryCount++ is evaluated only for a non-empty store: old values 0 to
                    // 2 restart, and 3 dismisses.
                    if (configurator.gidStringWillChangedStore.getDeviceMap().isEmpty()
                            || configurator.retryCount++ >= 3) {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
                    } else {
                        // The remaining devices are rebucketed, which resets the cursor, and the
                        // whole sequence restarts from the first of their groups.
                        configurator.checkDeviceList(configurator.gidStringWillChangedStore.getDevicesSortedByName());
                        sendEmptyMessage(MSG_START);
                        if (configurator.protocol.isMeshMode()) {
                            MeshManager meshManager = configurator.protocol.getMeshController();
                            meshManager.setGroupingConfigOver(false);
                        }
                    }
                    break;
                case MSG_CONFIG_DEVICE_NEXT:
                    Logger.debug("MSG_CONFIG_DEVICE_NEXT");
                    // Past the last group the run ends; otherwise the next group starts after one
                    // second.
                    configurator.groupCursor.advance();
                    if (configurator.getCurrentGroupStore() == null) {
                        this.sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                    } else {
                        sendEmptyMessageDelayed(MSG_START, 1000);
                    }
                    break;
                case MSG_CONFIG_DEVICE_OVER:
                    Logger.debug("MSG_CONFIG_DEVICE_OVER");
                    removeMessages(MSG_CONFIG_DEVICE_OVER);
                    // Only in mesh mode is the 20 s check scheduled. Otherwise the task is
                    // dismissed straight away.
                    if (configurator.protocol.isMeshMode()) {
                        // Grouping mode is marked over, and the mesh is closed, cleared and
                        // rescanned before the delayed check.
                        MeshManager meshManager1 = configurator.protocol.getMeshController();
                        //组网配置结束
                        meshManager1.setGroupingConfigOver(true);
                        meshManager1.close();
                        meshManager1.clearConfig("");
                        meshManager1.clearAndRescan(true);
                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_CHECK, 20 * 1000);
                    } else {
                        sendEmptyMessage(MSG_CONFIG_DEVICE_DISMISS);
                    }
                    break;
                // A group that never connected is skipped: the cursor advances and MSG_START tries
                // the next group after 3 s, or ends the run if none is left.
                case MSG_CONNECT_DEVICE_TIMEOUT:
                    Logger.debug("MSG_CONNECT_DEVICE_TIMEOUT");
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                    configurator.groupCursor.advance();
                    sendEmptyMessageDelayed(MSG_START, 3000);
                    break;
                // Reports the target groupId to the listener after cancel, whether or not every
                // device changed its mesh group.
                case MSG_CONFIG_DEVICE_DISMISS:
                    removeMessages(MSG_CONFIG_DEVICE_CHECK);
                    Logger.debug("MSG_CONFIG_DEVICE_DISMISS");
                    removeMessages(MSG_CONFIG_DEVICE_DISMISS);
                    if (configurator.protocol.isMeshMode()) {
                        MeshManager meshManager1 = configurator.protocol.getMeshController();
                        meshManager1.setGroupingConfigOver(true);
                    }
                    configurator.cancel();
                    if (configurator.listener != null) {
                        configurator.listener.onGroupComplete(configurator.groupId);
                    }
                    break;
            }
        }
    }

    /**
     * Used by all three listeners and by every state; it posts to the main looper.
     */
    private final ConfigHandler handler = new ConfigHandler(this);
}
