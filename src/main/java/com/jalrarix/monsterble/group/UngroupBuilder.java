/*
 * Removes a list of devices from their group one at a time, driven by UngroupHandler on the main
 * looper. setGroupId or setDevice picks the device list. execute resets the protocol, registers
 * the listeners, schedules a scan 2 s later and posts MSG_START. For each position the handler
 * skips devices whose group id already has either of two fixed values. Otherwise it waits for a
 * connection, writes a new group config, and waits up to 15 s for a two-byte uart notify that
 * dataListener turns into MSG_CONFIG_DEVICE_CMD_OK, then closes and moves on. After the last
 * device the whole pass runs once more, then reset shows success. A timeout on a primary device
 * restarts the pass, and any exception resets with a failure alert.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.UpdateListener;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UngroupBuilder extends BaseUngroupTask {
    /**
     * Counts disconnects of the current unfinished device; on the fifth the device is skipped, so
     * it gets four reconnect attempts.
     */
    private int connectRetryCount = 0;
    /**
     * Set from the store key or from the device state; in the code shown it is only logged.
     */
    private int configGroupId;
    /**
     * Indexed by currentConfigPosition; its order sets the order in which devices are handled.
     */
    private List<BleDevice> configBleDeviceList;

    /**
     * Extra full passes already started; one is allowed.
     */
    private int reconfigCount;
    /**
     * Primary-device timeouts that restarted the pass; reset only by execute, not by MSG_START.
     */
    private int configTimeoutCount;

    private int currentConfigPosition;
    /**
     * Both arrays match the list size, are created in execute, and are cleared on every MSG_START.
     */
    private boolean[] configDoneFlags;
    private boolean[] notifyReceivedFlags;
    private final UngroupHandler handler;

    /**
     * Only a uart DATA_NOTIFY from the device at the current position counts, and only a two-byte
     * payload with the exact byte values tested below.
     */
    private DataReceiveListener dataListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attr, byte[] value, int len, MonsterDataActionType actionType) {
            if (attr == null) {
                return;
            }
            if (attr == MonsterGattServiceAttr.uart) {
                Logger.info("bleAddress" + address + ", uart values = " + AppUtil.bytesToHex(value));
                // The bounds check keeps a late notify, arriving after the last position, from
                // indexing past the list.
                if (actionType == MonsterDataActionType.DATA_NOTIFY &&
                        currentConfigPosition < configBleDeviceList.size() &&
                        address.equals(configBleDeviceList.get(currentConfigPosition).getAddress())) {
                    if (value.length == 2) {
                        if ((value[0] == (byte) 0xE0 && value[1] == (byte) 0x01)) {
                            // The flag makes sure a device sends at most one CMD_OK per pass, even
                            // if it repeats the notify.
                            if (!notifyReceivedFlags[currentConfigPosition]) {
                                notifyReceivedFlags[currentConfigPosition] = true;
                                handler.sendEmptyMessage(UngroupHandler.MSG_CONFIG_DEVICE_CMD_OK);
                            }
                        }
                    }
                }
            }
        }
    };

    private UpdateListener connectionListener = new UpdateListener() {
        @Override
        public void onUpdate(String bleAddress, boolean connected, int rssi) {
            Logger.info("UngroupBuilder onChanged address = " + bleAddress + ", connected =" + connected);
            // Updates that arrive before a list is set, or after the pass has moved past the end,
            // are ignored.
            if (configBleDeviceList == null || configBleDeviceList.isEmpty()) {
                Logger.info("error : groupBleDeviceList = " + configBleDeviceList);
                return;
            }
            if (currentConfigPosition >= configBleDeviceList.size()) {
                Logger.info("error : currentConfigPosition = " + currentConfigPosition + ", size = " + configBleDeviceList.size());
                return;
            }
            if (bleAddress.equals(configBleDeviceList.get(currentConfigPosition).getAddress())) {
                if (connected) {
                    // The address rides along as the message object.
                    Message msg = handler.obtainMessage(UngroupHandler.MSG_CONNECT_DEVICE_OK, bleAddress);
                    handler.sendMessage(msg);
                } else {
                    Logger.info("111 pos = " + currentConfigPosition + ", had = " + configDoneFlags[currentConfigPosition]);
                    // A disconnect after the config is done is expected, because
                    // MSG_CONFIG_DEVICE_NEXT closes the link, so it is not retried.
                    if (!configDoneFlags[currentConfigPosition]) {
                        connectRetryCount++;
                        if (connectRetryCount < 5) {
                            handler.sendEmptyMessage(UngroupHandler.MSG_CONNECT_DEVICE);
                        } else {
                            handler.sendEmptyMessage(UngroupHandler.MSG_CONFIG_DEVICE_NEXT);
                        }
                    }
                }
            }
        }
    };

    /**
     * --------------------------------------------------
     * Constructor
     * --------------------------------------------------
     */
    public UngroupBuilder(Context c) {
        super(c);
        handler = new UngroupHandler(this);
    }

    @Override
    public BaseUngroupTask setGroupId(int id) {
        configGroupId = id;
        Logger.info("configGroupID = " + Integer.toHexString(id));
        // The store is looked up by group id; if it is missing the alert shows and any earlier
        // list stays in place.
        BleDeviceStore store = protocol.getDeviceInfoMap().get(configGroupId);
        if (store == null) {
            showAlert(R.string.ub_error);
            return this;
        }
        configBleDeviceList = store.getPrioritizedDevices();
        return this;
    }

    @Override
    public BaseUngroupTask setDevice(BleDevice device) {
        // A null device leaves the current settings unchanged.
        if (device == null) return this;

        BleDeviceState state = device.getDeviceState();
        configGroupId = state.getGroupId();
        configBleDeviceList = new ArrayList<>();
        configBleDeviceList.add(device);
        return this;
    }

    @Override
    public void cancel() {
        reset();
    }

    @Override
    public void execute() {
        // Without devices nothing is changed; only the error alert is shown.
        if (configBleDeviceList == null || configBleDeviceList.isEmpty()) {
            showAlert(R.string.ub_error);
            return;
        }
        Logger.info("UngroupBuilder, configBleDeviceList = " + configBleDeviceList);
        // Reset the protocol
        protocol.clearConfig(null);
        protocol.selectGroup(0);
        protocol.close();
        protocol.setEnabled(true);
        handler.sendEmptyMessageDelayed(UngroupHandler.MSG_START_SCAN, 2000);
        protocol.setPaused(true);

        // The arrays must exist before MSG_START runs, because it writes every index.
        configDoneFlags = new boolean[configBleDeviceList.size()];
        notifyReceivedFlags = new boolean[configBleDeviceList.size()];

        protocol.addCommandListener(connectionListener);
        protocol.addDataListener(dataListener);
        showUngroupingDialog();
        handler.sendEmptyMessage(UngroupHandler.MSG_START);
        setBusy(true);
        // Both counters restart here only, so they limit retries per execute call, not per pass.
        reconfigCount = 0;
        configTimeoutCount = 0;
    }

    /**
     * Shared by cancel, success, failure and the exception path; it removes every message type,
     * detaches both listeners, closes and re-enables the protocol, and clears busy.
     */
    public void reset() {
        handler.removeMessages(UngroupHandler.MSG_START_SCAN);
        handler.removeMessages(UngroupHandler.MSG_START);
        handler.removeMessages(UngroupHandler.MSG_CONNECT_DEVICE);
        handler.removeMessages(UngroupHandler.MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(UngroupHandler.MSG_CONFIG_DEVICE_CMD);
        handler.removeMessages(UngroupHandler.MSG_CONFIG_DEVICE_CMD_OK);
        handler.removeMessages(UngroupHandler.MSG_CONFIG_DEVICE_NEXT);
        handler.removeMessages(UngroupHandler.MSG_CONFIG_DEVICE_OVER);
        handler.removeMessages(UngroupHandler.MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(UngroupHandler.MSG_CONFIG_DEVICE_TIMEOUT);
        protocol.removeCommandListener(connectionListener);
        protocol.removeDataListener(dataListener);
        protocol.clearConfig(null);
        protocol.close();
        protocol.setEnabled(true);
        dismissProgress();
        setBusy(false);
    }


    /**
     * ------------------------------------------------------------------------------
     * For ungrouping
     * ------------------------------------------------------------------------------
     */
    private static final class UngroupHandler extends Handler {
        /**
         * Message codes for the handler's steps; only their distinctness matters here.
         */
        private static final int MSG_START_SCAN = 20001;
        private static final int MSG_START = 2000;
        private static final int MSG_CONNECT_DEVICE = 2001;
        private static final int MSG_CONNECT_DEVICE_OK = 2002;
        private static final int MSG_CONFIG_DEVICE_CMD = 2003;
        private static final int MSG_CONFIG_DEVICE_CMD_OK = 2004;
        private static final int MSG_CONFIG_DEVICE_NEXT = 2005;
        private static final int MSG_CONFIG_DEVICE_OVER = 2006;
        private static final int MSG_CONNECT_DEVICE_TIMEOUT = 2007;
        private static final int MSG_CONFIG_DEVICE_TIMEOUT = 2008;

        final WeakReference<UngroupBuilder> owner;

        private UngroupHandler(UngroupBuilder builder) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(builder);
        }

        @Override
        public void handleMessage(Message msg) {
            UngroupBuilder handler = owner.get();
            if (handler == null) return;

            try {
                switch (msg.what) {
                    case MSG_START_SCAN: {
                        handler.protocol.startScan();
                    }
                    break;
                    case MSG_START: {
                        Logger.info("MSG_START");
                        // Starting again at position 0 with cleared flags means a restarted pass
                        // repeats every device, including ones already done.
                        handler.currentConfigPosition = 0;
                        handler.connectRetryCount = 0;
                        for (int i = 0; i < handler.configBleDeviceList.size(); i++) {
                            handler.configDoneFlags[i] = false;
                            handler.notifyReceivedFlags[i] = false;
                        }
                        sendEmptyMessage(MSG_CONNECT_DEVICE);
                    }
                    break;
                    case MSG_CONNECT_DEVICE: {
                        Logger.info("MSG_CONNECT_DEVICE");
                        // Drops timeouts left over from the previous device before this one is
                        // started.
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        handler.protocol.clearConfig(null);
                        String address = handler.configBleDeviceList.get(handler.currentConfigPosition).getAddress();
                        BleDevice device = handler.protocol.getProfileById(address);
                        if (device != null) {
                            BleDeviceState info = device.getDeviceState();
                            Logger.info("address = " + address + ", info.getGroupID() = 0x" + Integer.toHexString(info.getGroupId())
                                    + ", configGroupID = 0x" + Integer.toHexString(handler.configGroupId));
                            // A device whose cached group id already equals either value written
                            // by MSG_CONFIG_DEVICE_CMD is skipped; return leaves handleMessage
                            // without reaching break.
                            if (info.getGroupId() == 15724527 || info.getGroupId() == 16711422) {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                                return;
                            }
                        }
                        // When not connected it calls clearConfig for this address and waits up to
                        // 15 s for connectionListener to report the connection.
                        if (!handler.protocol.isConnected(address)) {
                            handler.protocol.clearConfig(address);
                            sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, 15000);
                            Logger.info("try connect device = " + handler.configBleDeviceList.get(handler.currentConfigPosition).getAddress());
                        } else {
                            sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                        }
                    }
                    break;
                    case MSG_CONNECT_DEVICE_OK: {
                        Logger.info("MSG_CONNECT_DEVICE_OK");
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
                    }
                    break;
                    case MSG_CONFIG_DEVICE_CMD: {
                        Logger.info("MSG_CONFIG_DEVICE_CMD");
                        // Repeats the skip check, since the device's cached state may have changed
                        // while connecting.
                        String address = handler.configBleDeviceList.get(handler.currentConfigPosition).getAddress();
                        BleDevice device = handler.protocol.getProfileById(address);
                        if (device != null) {
                            BleDeviceState info = device.getDeviceState();
                            Logger.info("22 address = " + address + ", info.getGroupID() = 0x" + Integer.toHexString(info.getGroupId())
                                    + ", configGroupID = " + Integer.toHexString(handler.configGroupId));
                            if (info.getGroupId() == 15724527 || info.getGroupId() == 16711422) {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                                return;
                            }
                        }
                        // Send the config command
                        BleDeviceState info = handler.configBleDeviceList.get(handler.currentConfigPosition).getDeviceState();
                        // The new id depends on the group id stored in the list entry: if it
                        // equals the device's pid the first value is written, otherwise the
                        // second.
                        int newGroupId = (info.getGroupId() == info.getPid()) ? 15724527 : 16711422;
                        handler.protocol.writeGroupConfig(handler.configBleDeviceList.get(handler.currentConfigPosition).getAddress(), newGroupId, info.getPid());
                        // Cleared by CMD_OK; if no matching notify arrives in 15 s, the config
                        // timeout path runs.
                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_TIMEOUT, 15000);
                    }
                    break;
                    case MSG_CONFIG_DEVICE_CMD_OK: {
                        Logger.info("MSG_CONFIG_DEVICE_CMD_OK");
                        handler.configDoneFlags[handler.currentConfigPosition] = true;
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        // Moves to the next device 100 ms later.
                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_NEXT, 100);
                    }
                    break;
                    case MSG_CONFIG_DEVICE_NEXT: {
                        Logger.info("MSG_CONFIG_DEVICE_NEXT");
                        handler.protocol.clearConfig(null);
                        handler.protocol.close();
                        handler.connectRetryCount = 0;
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_CMD);
                        removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        // For example, with three devices, leaving position 2 makes the position
                        // 3: the first time reconfigCount goes from 0 to 1 and MSG_START follows
                        // after 6 s, and the second time the task ends.
                        handler.currentConfigPosition++;
                        if (handler.currentConfigPosition >= handler.configBleDeviceList.size()) {
                            if (handler.reconfigCount < 1) {
                                handler.reconfigCount++;
                                Logger.info("====> reconfigCount = " + handler.reconfigCount);
                                sendEmptyMessageDelayed(MSG_START, 6000);
                            } else {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                            }
                        } else {
                            sendEmptyMessage(MSG_CONNECT_DEVICE);
                        }
                    }
                    break;
                    case MSG_CONFIG_DEVICE_OVER: {
                        Logger.info("MSG_CONFIG_DEVICE_OVER");
                        // Reset runs before the alert, so the dialog is dismissed and listeners
                        // are gone before success is shown.
                        handler.reset();
                        handler.showAlert(R.string.ub_succeeded);
                    }
                    break;
                    // A connect timeout also restarts scanning in 2 s, then shares the
                    // config-timeout logic below.
                    case MSG_CONNECT_DEVICE_TIMEOUT: {
                        Logger.info("MSG_CONNECT_DEVICE_TIMEOUT");
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        handler.protocol.stopScan();
                        removeMessages(MSG_START_SCAN);
                        sendEmptyMessageDelayed(MSG_START_SCAN, 2000);
                    }
                    // Falls through to the config timeout handling
                    case MSG_CONFIG_DEVICE_TIMEOUT: {
                        Logger.info("MSG_CONFIG_DEVICE_TIMEOUT");
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        // A primary device restarts the whole pass: with configTimeoutCount at 0
                        // or 1 it restarts after 1 s, and on the third timeout it alerts and
                        // resets; other devices are simply skipped.
                        if (handler.configBleDeviceList.get(handler.currentConfigPosition).isPrimary()) {
                            if (handler.configTimeoutCount < 2) {
                                handler.configTimeoutCount++;
                                sendEmptyMessageDelayed(MSG_START, 1000);
                            } else {
                                handler.showAlert(R.string.ub_failed_to_ungroup_tx);
                                handler.reset();
                            }
                        } else {
                            sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        }
                    }
                    break;
                }
            } catch (Exception ex) {
                handler.reset();
                handler.showAlert(R.string.ub_ungroup_failed);
            }
        }
    }

}
