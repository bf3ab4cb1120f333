/*
 * Writes one group id to a list of devices, one device at a time, using a state machine of
 * messages on a main-looper Handler. execute registers a connection listener and a data listener,
 * puts the header device first and posts MSG_CONFIG_DEVICE_DONE. Each device is connected (or
 * found already connected) and sent writeGroupConfig; it counts as done when its UART notify of
 * 0xE0 0x01 arrives, and both the connect and config steps have 15 s timeouts. After the last
 * device the list is walked once more, then onGroupComplete fires. stop removes every message and
 * listener and disables the manager.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrarix.monsterble.R;
import lib.util.common.AppUtil;
import lib.util.common.Logger;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.UpdateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GroupConfigTask extends BaseGroupTask {
    /**
     * Devices to configure, in order; execute puts the header device, if any, at index 0. Both
     * setters append, so a second call keeps the earlier members as well.
     */
    private List<BleDevice> devices = new ArrayList<BleDevice>();
    /**
     * One flag per position, sized in execute. A flag is set when the acknowledgement notify
     * arrives, so a repeated notify sends MSG_CONFIG_DEVICE_CMD_OK only once.
     */
    private boolean[] notifyReceived;
    /**
     * One flag per position, set on acknowledgement. The connection callback ignores a disconnect
     * at a position that is already done.
     */
    private boolean[] configDone;

    private static final int MSG_CONFIG_DEVICE_DONE = 2000;
    private static final int MSG_CONNECT_DEVICE = 2001;
    private static final int MSG_CONNECT_DEVICE_OK = 2002;
    private static final int MSG_CONFIG_DEVICE_CMD = 2003;
    private static final int MSG_CONFIG_DEVICE_CMD_OK = 2004;
    private static final int MSG_CONFIG_DEVICE_NEXT = 2005;
    private static final int MSG_CONFIG_DEVICE_OVER = 2006;
    private static final int MSG_CONNECT_DEVICE_TIMEOUT = 2007;
    private static final int MSG_CONFIG_DEVICE_TIMEOUT = 2008;

    private static final int MSG_ENABLE_SCAN = 20001;
    /**
     * Counts the extra passes already started. With the check against 1, the list is walked one
     * more time after the first full pass, then the run ends.
     */
    private int reconfigCount;
    /**
     * Disconnects seen for the current device before it was acknowledged. It is reset when moving
     * to the next device and at the start of each pass.
     */
    private int disconnectCount = 0;
    /**
     * Index into devices. The data and connection callbacks react only to the device at this
     * index.
     */
    private int currentPosition;
    /**
     * Group id written to every device. It comes from setGroup's pairedId or from the header
     * device's pid.
     */
    private int configGroupId;
    /**
     * Restarts used after the header run's primary device timed out. Two restarts are allowed; the
     * next timeout shows an alert and stops the task.
     */
    private int configRetryCount;
    private BleDevice headerDevice;

    @Override
    public BaseGroupTask setGroup(int pairedId, List<BleDevice> memberList) {
        // With no header device, a timeout on any device just moves on to the next one instead of
        // restarting the pass.
        headerDevice = null;
        this.devices.addAll(memberList) ;
        this.configGroupId = pairedId;
        return this;
    }

    @Override
    public BaseGroupTask setHeaderDevice(BleDevice headDevice, List<BleDevice> memberList) {
        this.headerDevice = headDevice;
        Logger.log("headerDevice = " +headerDevice);
        devices.addAll(memberList);
        // The header device's pid becomes the target group id. With a null header, the previous id
        // is kept.
        if (this.headerDevice != null) this.configGroupId = headerDevice.getDeviceState().getPid();
        return this;
    }

    @Override
    public void cancel() {
        stop();
    }

    public GroupConfigTask(Context context) {
        super(context);
    }

    /**
     * Runs on the main looper, so every state step and every message posted by the callbacks runs
     * in order on one thread. It holds the task weakly, so a pending delayed message does not keep
     * the task alive.
     */
    private static final class GroupConfigHandler extends Handler {
        private final WeakReference<GroupConfigTask> owner;
        private GroupConfigHandler(GroupConfigTask owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<GroupConfigTask>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupConfigTask owner = this.owner.get();
            if (owner == null) return;
            try {
                switch (msg.what) {
                    case MSG_CONFIG_DEVICE_DONE:
                        // Starts, or restarts, a pass from position 0 and clears the per-device
                        // flags, so every device is checked again.
                        owner.currentPosition = 0;
                        owner.disconnectCount = 0;
                        for(int i=0;i<owner.devices.size();i++) {
                            owner.configDone[i] = false;
                            owner.notifyReceived[i] = false;
                        }
                        sendEmptyMessage(MSG_CONNECT_DEVICE);
                        break;
                    case MSG_CONNECT_DEVICE:
                        Logger.log("MSG_CONNECT_DEVICE");
                        // Drops timeouts left over from the previous device, so they cannot fire
                        // against this one.
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        owner.protocol.clearConfig(null);
                        String address = owner.devices.get(owner.currentPosition).getAddress();
                        BleDevice device = owner.protocol.getProfileById(address);
                        if (device != null) {
                            BleDeviceState info = device.getDeviceState();
                            Logger.log("address = " +address
                                + ", info.getGroupID() = 0x"+Integer.toHexString(info.getGroupId())
                                +", configGroupID = 0x"+Integer.toHexString(owner.configGroupId));
                            // already in the target group: skip to the next device
                            if (info.getGroupId() == owner.configGroupId) {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                                break;
                            }
                        }
                        // An already connected device goes straight to writing. Otherwise
                        // clearConfig is called with its address, and the connection callback has
                        // 15 s to post MSG_CONNECT_DEVICE_OK before MSG_CONNECT_DEVICE_TIMEOUT
                        // fires.
                        if (owner.protocol.isConnected(address)) {
                            sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                        } else {
                            owner.protocol.clearConfig(address);
                            sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, 15000);
                            Logger.log("try connect device = "+owner.devices.get(owner.currentPosition).getAddress());
                        }
                        break;
                    case MSG_CONNECT_DEVICE_OK:
                        Logger.log("MSG_CONNECT_DEVICE_OK");

                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        sendEmptyMessage(MSG_CONFIG_DEVICE_CMD);
                        break;
                    case MSG_CONFIG_DEVICE_CMD:
                        Logger.log("MSG_CONFIG_DEVICE_CMD");

                        // The group id is checked again once connected; a match skips the write
                        // and moves on.
                        address = owner.devices.get(owner.currentPosition).getAddress();
                        device = owner.protocol.getProfileById(address);
                        if (device != null) {
                            BleDeviceState info = device.getDeviceState();
                            Logger.log("22 address = " +address
                                + ", info.getGroupID() = 0x"+Integer.toHexString(info.getGroupId())
                                + ", configGroupID = "+Integer.toHexString(owner.configGroupId));
                            if (info.getGroupId() == owner.configGroupId) {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                                break;
                            }
                        }
                        BleDevice bleDevice = owner.devices.get(owner.currentPosition);
                        if (bleDevice != null) {
                            // Sends configGroupId together with the device's own pid. The
                            // acknowledgement arrives later through dataCallback.
                            owner.protocol.writeGroupConfig(bleDevice.getAddress(),
                                    owner.configGroupId, bleDevice.getDeviceState().getPid());
                        }
                        // If no acknowledgement comes within 15 s, MSG_CONFIG_DEVICE_TIMEOUT takes
                        // over.
                        sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_TIMEOUT, 15000);
                        break;
                    case MSG_CONFIG_DEVICE_CMD_OK:
                        Logger.log("MSG_CONFIG_DEVICE_CMD_OK");

                        owner.configDone[owner.currentPosition] = true;
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        break;
                    case MSG_CONFIG_DEVICE_NEXT:
                        Logger.log("MSG_CONFIG_DEVICE_NEXT");

                        // Closes the current connection and removes every pending per-device
                        // message before advancing, so a late timeout cannot act on the next
                        // index.
                        owner.protocol.clearConfig(null);
                        owner.protocol.close();
                        owner.disconnectCount = 0;
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        removeMessages(MSG_CONFIG_DEVICE_CMD);
                        removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        owner.currentPosition++;
                        // Example with 3 devices: after index 2 the position becomes 3. The first
                        // time, reconfigCount goes from 0 to 1 and a new pass starts 6 s later.
                        // The second time, MSG_CONFIG_DEVICE_OVER ends the task.
                        if (owner.currentPosition >= owner.devices.size()) {
                            if (owner.reconfigCount < 1) {
                                owner.reconfigCount++;
                                Logger.log("====> reconfigCount = "+owner.reconfigCount);
                                sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_DONE, 6000);
                            } else {
                                sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                            }
                        } else {
                            // Waits 300 ms after closing the previous connection before connecting
                            // the next device.
                            sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 300);
                        }
                        break;
                    case MSG_CONFIG_DEVICE_OVER:
                        Logger.log("MSG_CONFIG_DEVICE_OVER");
                        // Stops before notifying, so the listener already sees a task that is not
                        // busy.
                        owner.stop();
                        if (owner.listener != null) {
                            owner.listener.onGroupComplete(owner.configGroupId);
                        }
                        break;
                    case MSG_CONNECT_DEVICE_TIMEOUT:
                        Logger.log("MSG_CONNECT_DEVICE_TIMEOUT");
                        removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                        // Restarts scanning: the scan stops now and MSG_ENABLE_SCAN starts it
                        // again 2 s later.
                        owner.protocol.stopScan();
                        removeMessages(MSG_ENABLE_SCAN);
                        sendEmptyMessageDelayed(MSG_ENABLE_SCAN, 2000);
                        // falls through: a connect timeout is handled like a config timeout
                    case MSG_CONFIG_DEVICE_TIMEOUT:
                        removeMessages(MSG_CONFIG_DEVICE_CMD);
                        removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
                        Logger.log("MSG_CONFIG_DEVICE_TIMEOUT");
                        // Only in a header run does a timeout on a device whose isPrimary is true
                        // restart the pass. The pass restarts from the first device after 2 s, up
                        // to two times, and a third such timeout shows an alert and stops. Any
                        // other device that times out is skipped.
                        if (owner.headerDevice != null && owner.devices.get(owner.currentPosition).isPrimary()) {
                            if (owner.configRetryCount < 2) {
                                owner.configRetryCount++;
                                sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_DONE, 2000);
                            } else {
                                owner.showAlert(R.string.gb_failed_to_configure_tx);
                                owner.stop();
                            }
                            break;

                        }
                        sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        break;
                    case MSG_ENABLE_SCAN:
                        owner.protocol.startScan();
                        break;
                }
            } catch (Exception e) {
                // Any exception thrown by a step stops the task and shows the grouping failure
                // alert.
                owner.stop();
                owner.showAlert(R.string.gb_failed_to_group);
            }
        }
    }

    private final GroupConfigHandler handler = new GroupConfigHandler(this);

    /**
     * Only a UART notify from the device at currentPosition can acknowledge a write. Other
     * services, other data types and other addresses are ignored.
     */
    private DataReceiveListener dataCallback = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr serviceNo, byte[] data, int length,
                MonsterDataActionType dataType) {

            if (serviceNo == null) {
                return;
            }
            if (serviceNo == MonsterGattServiceAttr.uart) {
                Logger.log("bleAddress = " + bleAddress + ", uart values = " + AppUtil.bytesToHex(data));
                if (dataType == MonsterDataActionType.DATA_NOTIFY) {
                    // Copies the position once, so the address check and the flags use the same
                    // index.
                    final int pos = currentPosition;
                    if (!bleAddress.equals(devices.get(pos).getAddress()))
                        return;

                    // The acknowledgement must be exactly two bytes, 0xE0 then 0x01. The flag
                    // keeps a duplicate notify from advancing the state twice.
                    if (data.length == 2 && data[0] == (byte) 0xE0 && data[1] == (byte) 0x01 && !notifyReceived[pos]) {
                        notifyReceived[pos] = true;
                        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_CMD_OK);
                    }
                }
            }
        }
    };

    /**
     * Turns connection changes of the current device into handler messages; events for any other
     * address are ignored.
     */
    private UpdateListener connectCallback = new UpdateListener() {
        @Override
        public void onUpdate(String address, boolean isConnected,
                int rssi) {
            Logger.log("GroupBuilder onChanged address = "+address+", connected ="+isConnected);
            if (devices == null || devices.isEmpty()) {
                Logger.log("error : groupBleDeviceList = "+devices);
                return;
            }

            // The position can equal the list size after the last device, until the next pass
            // resets it. Events arriving in that gap are dropped.
            if (currentPosition >= devices.size()) {
                Logger.log("error : currentConfigPosition = "+currentPosition+", size = "+devices.size());
                return;
            }

            if (address.equals(devices.get(currentPosition).getAddress())) {
                if (isConnected) {
                    handler.sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                } else {
                    Logger.log("111 pos = "+currentPosition+", had = "+configDone[currentPosition]);
                    // A disconnect before acknowledgement reconnects the device. The first four
                    // disconnects retry, and the fifth skips the device via
                    // MSG_CONFIG_DEVICE_NEXT.
                    if (!configDone[currentPosition]) {
                        disconnectCount++;
                        if (disconnectCount < 5) {
                            handler.sendEmptyMessage(MSG_CONNECT_DEVICE);
                        } else {
                            handler.sendEmptyMessage(MSG_CONFIG_DEVICE_NEXT);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void execute() {
        // Shows an alert and returns at once when there is neither a header device nor any member.
        if (headerDevice == null && devices.isEmpty() == true) {
            showAlert(R.string.gb_error);
            return;
        }

        // Resets the manager: it clears config, selects group 0, closes, enables, then pauses.
        // Scanning starts 2 s later through MSG_ENABLE_SCAN.
        protocol.clearConfig(null);
        protocol.selectGroup(0);
        protocol.close();
        protocol.setEnabled(true);

        handler.sendEmptyMessageDelayed(MSG_ENABLE_SCAN, 2000);
        protocol.setPaused(true);
        if (headerDevice != null) {
            devices.add(0, headerDevice);
        }
        Logger.log("GroupBuilder, configBleDeviceList = " +devices);
        // The arrays are sized after the header is inserted, so they match devices index for
        // index.
        configDone = new boolean[devices.size()];
        notifyReceived = new boolean[devices.size()];
        protocol.addCommandListener(connectCallback);
        protocol.addDataListener(dataCallback);
        showGroupingDialog();
        // The first step is queued, not run inline. When execute runs on the main thread, the
        // counter resets below therefore happen before that step runs.
        handler.sendEmptyMessage(MSG_CONFIG_DEVICE_DONE);
        setBusy(true);
        reconfigCount = 0;
        configRetryCount = 0;
    }

    /**
     * Cancels every pending step, including the scan restart, and detaches both listeners. It then
     * closes and disables the manager, hides the progress dialog and clears the busy flag.
     */
    public void stop() {
        protocol.clearConfig(null);
        handler.removeMessages(MSG_ENABLE_SCAN);
        handler.removeMessages(MSG_CONFIG_DEVICE_DONE);
        handler.removeMessages(MSG_CONNECT_DEVICE);
        handler.removeMessages(MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD);
        handler.removeMessages(MSG_CONFIG_DEVICE_CMD_OK);
        handler.removeMessages(MSG_CONFIG_DEVICE_NEXT);
        handler.removeMessages(MSG_CONFIG_DEVICE_OVER);
        handler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(MSG_CONFIG_DEVICE_TIMEOUT);
        protocol.removeCommandListener(connectCallback);
        protocol.removeDataListener(dataCallback);
        protocol.clearConfig(null);
        protocol.close();
        protocol.setEnabled(false);
        dismissProgress();
        setBusy(false);
    }

}
