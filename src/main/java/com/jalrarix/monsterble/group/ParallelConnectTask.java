/*
 * Connects all devices of a group at once. setGroupId selects the group and copies its device
 * addresses from the mesh info. execute disconnects connected devices outside the group, then
 * scans while a connection listener removes each address as it connects. The task calls onComplete
 * when the pending list empties or when a timeout of 15 s per pending device passes; meanwhile
 * scanning is restarted every 4 s.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import lib.util.common.Logger;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.UpdateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParallelConnectTask extends BaseConnectTask{
    /**
     * Addresses still waiting for a connection. The list shrinks on each connect and grows again
     * when a group device drops.
     */
    private List<String> connectAddresses = new ArrayList<String>();;
    /**
     * The group's full address set, used to decide whether a disconnected address should be waited
     * for again.
     */
    private final List<String> groupAddresses = new ArrayList<String>();
    private int timeoutMillis = 15000;
    private UpdateListener connectCallback = new UpdateListener() {
        @Override
        public void onUpdate(String address, boolean isConnected,
                int rssi) {
            Logger.log("ConnectBuilder onChanged address = "+address+", connected ="+isConnected);
            if (connectAddresses == null || connectAddresses.isEmpty()) {
                Logger.log("error : groupBleDeviceList = "+connectAddresses);
                return;
            }
            // Example: pending is [A, B]. A connects, leaving [B]; A drops, giving [B, A]; then B
            // and A connect, leaving the list empty, which posts MSG_CONNECT_OK.
            if (isConnected) {
                connectAddresses.remove(address);
                if (connectAddresses.isEmpty()) {
                    handler.sendEmptyMessage(MSG_CONNECT_OK);
                }
            } else if (groupAddresses.contains(address) && !connectAddresses.contains(address)) {
                connectAddresses.add(address);
            }
        }
    };
    private static final int MSG_CONNECT_TIMEOUT = 2001;
    private static final int MSG_CONNECT_OK = 2000;
    private static final int MSG_ENABLE_SCAN = 20001;
    private final ConnectTimeoutHandler handler = new ConnectTimeoutHandler(this);

    private static final class ConnectTimeoutHandler extends Handler {
        private final WeakReference<ParallelConnectTask> owner;
        private ConnectTimeoutHandler(ParallelConnectTask owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<ParallelConnectTask>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ParallelConnectTask owner = this.owner.get();
            if (owner == null) return;
            switch (msg.what) {
                // Success and timeout end the same way: stop, then onComplete.
                case MSG_CONNECT_OK:
                case MSG_CONNECT_TIMEOUT:
                    owner.stop();
                    if (owner.finishListener != null) {
                        owner.finishListener.onComplete();
                    }
                    break;
                case MSG_ENABLE_SCAN:
                    owner.protocol.startScan();
                    // Posts itself again, so the scan restarts every 4 s until stop removes the
                    // message.
                    sendEmptyMessageDelayed(MSG_ENABLE_SCAN, 4000);
                    break;
            }
        }
    }

    @Override
    public BaseConnectTask setGroupId(int groupID) {
        protocol.selectGroup(groupID);
        Logger.log("groupID = 0x" + Integer.toHexString(groupID));

        // Without mesh info, both address lists keep whatever they held before.
        if (protocol.getMeshInfo() != null) {
            Map<String, BleDevice> deviceMap = protocol.getMeshInfo().getDeviceMap();
            connectAddresses.clear();
            connectAddresses.addAll(deviceMap.keySet());
            groupAddresses.clear();
            groupAddresses.addAll(deviceMap.keySet());
        }

        Logger.log("connectBleAddressList = " +connectAddresses);
        return this;
    }

    @Override
    public void cancel() {
        stop();
    }

    public ParallelConnectTask(Context context) {
        super(context);
    }



    @Override
    public void execute() {
        protocol.clearConfig(null);
        protocol.setPaused(false);
        List<BleDevice> connectedDeviceList = protocol.getDeviceInfo().getDevicesSortedByName();
        List<String> connectAddressList = new ArrayList<String>(connectAddresses);
        Logger.log("connectedDeviceList = " +connectedDeviceList);
        for (BleDevice connectedDevice : connectedDeviceList) {
            boolean isMember = false;
            // A connected device counts as a member when its address is listed or when its group
            // id equals the manager's current group. In the second case every listed address is
            // removed from pending.
            for (String address : connectAddressList) {
                if (connectedDevice.getAddress().equals(address)
                    || connectedDevice.getDeviceState().getGroupId() == protocol.getCurrentGroupId()){
                    connectAddresses.remove(address);
                    isMember = true;
                }
            }
            if (!isMember) {
                // Connected devices that are not members of the group are disconnected.
                protocol.disconnectDevice(connectedDevice.getAddress());
            }
        }

        // With nothing left to wait for, completion is reported at once and no scan is started.
        if (connectAddresses.isEmpty()) {
            if (finishListener != null) {
                finishListener.onComplete();
            }
            stop();
            return;
        }

        protocol.startScan();
        handler.sendEmptyMessageDelayed(MSG_ENABLE_SCAN, 2000);
        protocol.addCommandListener(connectCallback);
        showConnecting();
        // Example: 3 pending addresses give an overall timeout of 45 s.
        timeoutMillis = connectAddresses.size() * 15000;
        handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, timeoutMillis);
        setBusy(true);
    }

    /**
     * Stops the scan and listening but does not close connections, so the devices that connected
     * stay connected.
     */
    public void stop() {
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        handler.removeMessages(MSG_CONNECT_OK);
        handler.removeMessages(MSG_ENABLE_SCAN);
        protocol.removeCommandListener(connectCallback);
        protocol.stopScan();
        dismissProgress();
        setBusy(false);
    }

}
