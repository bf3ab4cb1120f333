/*
 * Connects a group's devices one at a time. setGroupId selects the group and fills the pending
 * address list. execute starts scanning and posts the first MSG_CONNECT_DEVICE 100 ms later. Each
 * step takes the head of the list, passes it to clearConfig and waits 15 s; a connect event for
 * that address, or the timeout, removes it and moves on. The task calls onComplete when the list
 * empties or when the overall timeout of 15 s per address passes.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import lib.util.common.Logger;
import common.config.AppConfig;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.UpdateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SequentialConnectTask extends BaseConnectTask{
    /**
     * Pending addresses in connection order; the head of the list is always the next device tried.
     */
    private List<String> connectAddresses = new ArrayList<String>();;
    private int timeoutMillis = 15000;
    private static final int MSG_CONNECT_TIMEOUT = 2001;
    private static final int MSG_CONNECT_OK = 2000;
    private static final int MSG_ENABLE_SCAN = 20001;
    private static final int MSG_CONNECT_DEVICE = 23471;
    private static final int MSG_CONNECT_GROUP_DEVICE_FAILED = 23482;
    /**
     * Address of the device being connected now; the listener ignores events for any other
     * address.
     */
    private String currentAddress = "abcd001";
    private UpdateListener connectCallback = new UpdateListener() {
        @Override
        public void onUpdate(String address, boolean isConnected,
                int rssi) {
            Logger.log("ConnectBuilder onChanged address = "+address+", connected ="+isConnected);
            if (connectAddresses == null || connectAddresses.isEmpty()) {
                Logger.log("error : groupBleDeviceList = "+connectAddresses);
                return;
            }
            // Only a connect event for the awaited device advances the sequence, and disconnect
            // events are not acted on.
            if (isConnected && currentAddress.equals(address)) {
                // Cancels the per-device timeout, so it cannot remove the next address in the
                // list.
                handler.removeMessages(MSG_CONNECT_GROUP_DEVICE_FAILED);
                connectAddresses.remove(address);
                if (connectAddresses.isEmpty()) {
                    handler.sendEmptyMessage(MSG_CONNECT_OK);
                } else {
                    handler.sendEmptyMessage(MSG_CONNECT_DEVICE);
                }
            }
        }
    };
    private final SequentialConnectHandler handler = new SequentialConnectHandler(this);

    private static final class SequentialConnectHandler extends Handler {
        private final WeakReference<SequentialConnectTask> owner;
        private SequentialConnectHandler(SequentialConnectTask owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<SequentialConnectTask>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SequentialConnectTask owner = this.owner.get();
            if (owner == null) return;
            switch (msg.what) {
                case MSG_CONNECT_OK:
                case MSG_CONNECT_TIMEOUT:
                    owner.stop();
                    if (owner.finishListener != null) {
                        owner.finishListener.onComplete();
                    }
                    break;
                case MSG_ENABLE_SCAN:
                    owner.protocol.startScan();
                    sendEmptyMessageDelayed(MSG_ENABLE_SCAN, 4000);
                    break;
                case MSG_CONNECT_DEVICE:
                    owner.protocol.clearConfig(null);
                    if (owner.connectAddresses.size() > 0) {
                        // The address stays in the list until it connects or its per-device
                        // timeout fires, so devices are tried strictly in list order.
                        owner.currentAddress = owner.connectAddresses.get(0);
                        owner.protocol.clearConfig(owner.currentAddress);
                        // Allows each device 15 s before MSG_CONNECT_GROUP_DEVICE_FAILED skips it.
                        sendEmptyMessageDelayed(MSG_CONNECT_GROUP_DEVICE_FAILED, 15000);
                    } else {
                        sendEmptyMessage(MSG_CONNECT_OK);
                    }
                    break;
                case MSG_CONNECT_GROUP_DEVICE_FAILED:
                    // A timed-out address is dropped without a retry.
                    owner.connectAddresses.remove(owner.currentAddress);
                    if (owner.connectAddresses.isEmpty()) {
                        sendEmptyMessage(MSG_CONNECT_OK);
                    } else {
                        sendEmptyMessage(MSG_CONNECT_DEVICE);
                    }
                    break;
            }
        }
    }

    @Override
    public BaseConnectTask setGroupId(int groupID) {
        protocol.selectGroup(groupID);
        Logger.log("groupID = 0x" + Integer.toHexString(groupID));
        connectAddresses.clear();
        if (protocol.getMeshInfo() != null) {
            // With AppConfig.keepConnected set, only devices not already connected are queued, in
            // name order. Otherwise every address in the mesh device map is queued.
            if (AppConfig.keepConnected) {
                List<BleDevice> deviceList = protocol.getMeshInfo().getDevicesSortedByName();
                if (deviceList != null) {
                    for (int i=0; i<deviceList.size();i++) {
                        BleDevice device = deviceList.get(i);
                        if (device != null && !protocol.isConnected(device.getAddress())) {
                            connectAddresses.add(device.getAddress());
                        }
                    }
                }
            } else {
                Map<String, BleDevice> deviceMap = protocol.getMeshInfo().getDeviceMap();
                connectAddresses.addAll(deviceMap.keySet());

            }
        }

        Logger.log("connectBleAddressList = " +connectAddresses);
        return this;
    }

    @Override
    public void cancel() {
        stop();
    }

    public SequentialConnectTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        protocol.clearConfig(null);
        protocol.setPaused(false);
        // Without keepConnected, existing connections are closed first, which matches setGroupId
        // having queued every device.
        if (!AppConfig.keepConnected) {
            protocol.close();
        }


        // With nothing queued, completion is reported immediately and no scan is started.
        if (connectAddresses.isEmpty()) {
            if (finishListener != null) {
                finishListener.onComplete();
            }
            stop();
            return;
        }

        protocol.startScan();
        handler.sendEmptyMessageDelayed(MSG_ENABLE_SCAN, 2000);
        handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 100);
        protocol.addCommandListener(connectCallback);
        showConnecting();
        // Example: 4 addresses give 60 s, the same as four per-device waits of 15 s.
        timeoutMillis = connectAddresses.size() * 15000;
        handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, timeoutMillis);
        setBusy(true);
    }

    /**
     * Clears config, removes every message and the listener, stops scanning, hides the dialog and
     * clears the busy flag. Connections already made are left open.
     */
    public void stop() {
        protocol.clearConfig(null);
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        handler.removeMessages(MSG_CONNECT_OK);
        handler.removeMessages(MSG_ENABLE_SCAN);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_CONNECT_GROUP_DEVICE_FAILED);
        protocol.removeCommandListener(connectCallback);
        protocol.stopScan();
        dismissProgress();
        setBusy(false);
    }
}
