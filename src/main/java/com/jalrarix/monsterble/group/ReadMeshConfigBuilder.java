/*
 * Connects the phone to the selected mesh group and then reads each device's settings one at a
 * time, all driven by messages to ConnectHandler on the main looper. execute registers the
 * listeners and posts MSG_CONNECT_START. The handler either joins the group or goes straight on if
 * already joined, then fills ReadMeshConfigQueue: a light-settings read for the connected device
 * and a system-state read for each inactive device in the mesh store. meshDataListener clears the
 * in-flight entry when a matching reply arrives and triggers the next send. An unanswered entry is
 * posted again every 3.5 s, up to three posts, and when the queue is empty the finish listener
 * runs and cancel removes every listener and pending message. setGroupId must run before execute
 * so groupIdString holds the target group.
 */
package com.jalrarix.monsterble.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ti.ble.mesh.MeshBufferIndexAttr;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.DeviceListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.UpdateListener;

import lib.util.common.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Talks to the device layer through the inherited protocol field, and uses the inherited
 * finishListener and busy flag to report completion.
 */
public class ReadMeshConfigBuilder extends BaseConnectTask {
    /**
     * Stays empty until setGroupId runs; isJoinedToGroup compares against it, and joinMeshGroup
     * sends it.
     */
    private String groupIdString = "";
    private final ConnectHandler handler;
    private Context context2;

    private ReadMeshConfigQueue readMeshConfig;


    /**
     * Maps the GATT attribute of an incoming reply to a mesh buffer index; any other attribute
     * maps to none, which never equals the attribute of a queued entry.
     */
    private DataReceiveListener meshDataListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attr, byte[] value, int len, MonsterDataActionType actionType) {
            if (attr == null) {
                return;
            }
            MeshBufferIndexAttr readAttr = MeshBufferIndexAttr.none;
            if (attr.equals(MonsterGattServiceAttr.light_set)) {
                readAttr = MeshBufferIndexAttr.light_set;
            } else if (attr.equals(MonsterGattServiceAttr.system_state)) {
                readAttr = MeshBufferIndexAttr.systemState_and_volume_set;
            }
            // Only an exact match on both address and attribute counts as the reply to the
            // in-flight read; it nulls currentRead so the next handler pass polls a new entry
            // instead of resending.
            if (readMeshConfig.currentRead != null) {
                if (readMeshConfig.currentRead.matches(readAttr, address)) {
                    readMeshConfig.currentRead = null;
                }
            }
            // Posted for every reply, matched or not, so an unmatched reply resends the current
            // entry at once and counts toward its three posts.
            handler.sendEmptyMessage(ConnectHandler.MSG_READ_NEXT_READ_POST);
        }
    };

    /**
     * Registered only in mesh mode, on the MeshManager's advertising events; if a device reports
     * it is connected by someone else, the whole task is cancelled.
     */
    private DeviceListener bleConnectListener = new DeviceListener() {
        @Override
        public void onDeviceEvent(BleDevice device) {
            if (device.getDeviceState().isConnectedByOthersFromManualSet()) {
                handler.sendEmptyMessage(ConnectHandler.MSG_CONNECT_DEVICE_CONNECTED_BY_OTHERS);
            }
        }
    };

    private UpdateListener connectionListener = new UpdateListener() {
        @Override
        public void onUpdate(String bleAddress, boolean connected, int rssi) {
            Logger.info("onChanged bleAddress = " + bleAddress + ", connected = " + connected);
            if (connected) {
                // Any connected update, for any address, schedules MSG_CONNECT_DEVICE_OK 500 ms
                // later; repeated updates can queue the read list again, and enqueue skips entries
                // already pending.
                handler.sendEmptyMessageDelayed(ConnectHandler.MSG_CONNECT_DEVICE_OK, 500);
            }
        }
    };

    public ReadMeshConfigBuilder(Context c) {
        super(c);
        context2 = c;
        handler = new ConnectHandler(this);
        readMeshConfig = new ReadMeshConfigQueue();
    }

    /**
     * The store's group id is used as a device address key; this is true only when it is
     * non-empty, that device exists, and its mesh group id equals groupIdString.
     */
    private boolean isJoinedToGroup() {
        BleDeviceStore store = protocol.getDeviceInfo();
        if (store != null) {
            String joinedBleAddress = store.getGroupId();
            Logger.info("joinedBleAddress = " + joinedBleAddress);
            if (!TextUtils.isEmpty(joinedBleAddress)) {
                BleDevice device = store.getDevice(joinedBleAddress);
                if (device != null && device.getDeviceState().getMeshGroupId().equals(groupIdString)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public BaseConnectTask setGroupId(int id) {
        // Selects the group first, because getCurrentGroupIdString reads back the group that is
        // currently selected.
        protocol.selectGroup(id);
        groupIdString = protocol.getCurrentGroupIdString();
        Logger.info("mCurrentGroupIdString = " + groupIdString);
        return this;
    }

    @Override
    public void cancel() {
        // Clears busy before anything else, so a later MSG_CONFIG_DEVICE_OVER check sees the task
        // as finished and does not call onComplete again.
        setBusy(false);
        // Remove pending messages
        handler.removeMessages(ConnectHandler.MSG_CONNECT_START);
        handler.removeMessages(ConnectHandler.MSG_CONNECT_DEVICE);
        handler.removeMessages(ConnectHandler.MSG_CONNECT_DEVICE_OK);
        handler.removeMessages(ConnectHandler.MSG_CONNECT_DEVICE_TIMEOUT);
        handler.removeMessages(ConnectHandler.MSG_READ_NEXT_READ_POST);
        handler.removeMessages(ConnectHandler.MSG_TIMER_FOR_NEXT_READ_POST);
        handler.removeMessages(ConnectHandler.MSG_REPOST_CURRENT_READ_POST);
        handler.removeMessages(ConnectHandler.MSG_CONFIG_DEVICE_OVER);

        protocol.removeCommandListener(connectionListener);
        protocol.removeDataListener(meshDataListener);
        // Mirrors execute, which adds the advertising listener only in mesh mode.
        if (protocol.isMeshMode()) {
            // Remove connect handler for ble
            MeshManager manager = (MeshManager) protocol.getController();
            manager.removeAdvListener(bleConnectListener);
        }
        dismissProgress();
    }

    @Override
    public void execute() {
        // Listeners are registered before the start message is posted, so replies to the join or
        // to reads that the handler triggers reach this task.
        setBusy(true);
        showConnecting();
        protocol.addCommandListener(connectionListener);
        protocol.addDataListener(meshDataListener);
        if (protocol.isMeshMode()) {
            // Add connect handler for ble
            MeshManager manager = (MeshManager) protocol.getController();
            manager.addAdvListener(bleConnectListener);
        }
        handler.sendEmptyMessage(ConnectHandler.MSG_CONNECT_START);
    }

    /**
     * Identity is address plus attribute; postCount is left out of equals and hashCode, so an
     * entry still counts as a duplicate whatever its retry count.
     */
    private static final class ReadPostEntry {
        final String readAddress;
        final MeshBufferIndexAttr readAttr;
        int postCount;
        public ReadPostEntry(MeshBufferIndexAttr bufferIndexAttr, String address) {
            this.readAddress = address;
            this.readAttr = bufferIndexAttr;
            this.postCount = 0;
        }

        public boolean matches(MeshBufferIndexAttr readAttr, String address) {
            return readAttr.equals(this.readAttr) &&
                    this.readAddress.equals(address);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReadPostEntry entry = (ReadPostEntry) o;
            return readAddress.equals(entry.readAddress) && readAttr.equals(entry.readAttr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(readAddress, readAttr);
        }

        @Override
        public String toString() {
            return "readAddress + " + readAddress +
                    ", readAttr = " + readAttr +
                    ", postCount = " + postCount;
        }
    }

    /**
     * ------------------------------------------------------------------------------
     * For connect already connected config
     * ------------------------------------------------------------------------------
     */
    private static final class ConnectHandler extends Handler {
        /**
         * Message codes for the handler's steps; only their distinctness matters here.
         */
        private static final int MSG_CONNECT_START = 16724224;
        private static final int MSG_CONNECT_DEVICE = 16724225;
        private static final int MSG_CONNECT_DEVICE_OK = 16724226;
        private static final int MSG_CONFIG_DEVICE_OVER = 16724230;
        private static final int MSG_CONNECT_DEVICE_TIMEOUT = 16724231;
        private static final int MSG_CONNECT_DEVICE_CONNECTED_BY_OTHERS = 16724233;

        private static final int MSG_TIMER_FOR_NEXT_READ_POST = 16724235;
        private static final int MSG_READ_NEXT_READ_POST = 16724234;
        private static final int MSG_REPOST_CURRENT_READ_POST = 16724236;


        /**
         * Join attempts give up on the third 20 s timeout; a read gets three posts spaced 3.5 s
         * apart.
         */
        private static final int MAX_CON_COUNT = 3;
        private static final int CON_WAITING_TIME = 20000;
        private static final int NEXT_READ_POST_DELAY_TIME = 3500;
        private static final int READ_POST_RETRY_TIME = 3;

        /**
         * Set only in the constructor, so timeouts add up across every run of the same builder.
         */
        private int timeoutCount = 0;
        /**
         * Weak, so a pending delayed message does not keep the builder alive; messages that arrive
         * after it has been collected are dropped.
         */
        final WeakReference<ReadMeshConfigBuilder> owner;

        private ConnectHandler(ReadMeshConfigBuilder builder) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(builder);
            timeoutCount = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            ReadMeshConfigBuilder handler = owner.get();
            if (handler == null) return;

            switch (msg.what) {
                case MSG_CONNECT_START:
                    // An already joined group skips joinMeshGroup and goes straight to building
                    // the read list.
                    if (handler.isJoinedToGroup()) {
                         sendEmptyMessage(MSG_CONNECT_DEVICE_OK);
                    } else {
                        sendEmptyMessage(MSG_CONNECT_DEVICE);
                    }
                    break;
                case MSG_CONNECT_DEVICE:
                    handler.protocol.joinMeshGroup(handler.groupIdString);
                    // The join is judged by this timeout; MSG_CONNECT_DEVICE_OK removes it when a
                    // connection update arrives first.
                    sendEmptyMessageDelayed(MSG_CONNECT_DEVICE_TIMEOUT, CON_WAITING_TIME);
                    break;
                case MSG_CONNECT_DEVICE_OK:
                    Logger.info("MSG_CONNECT_DEVICE_OK");
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                    BleDevice sdk = handler.protocol.getConnectedDevice();
                    // The connected device gets a light-settings read unless another phone has
                    // claimed it.
                    if (sdk != null && !sdk.getDeviceState().isConnectedByOthersFromManualSet()) {
                        handler.readMeshConfig.enqueue(sdk.getAddress(), MeshBufferIndexAttr.light_set);
                    }
                    BleDeviceStore store = handler.protocol.getMeshInfo();
                    // With no mesh store there is nothing to list, so the task finishes at once.
                    if (store == null) {
                        Logger.info("111 connect builder store is null");
                        sendEmptyMessage(MSG_CONFIG_DEVICE_OVER);
                    } else {
                        List<BleDevice> devices = store.getDevicesSortedByName();
                        for (BleDevice device : devices) {
                            // Only inactive devices are queued for a system-state read.
                            if (!device.isActive()) {
                                handler.readMeshConfig.enqueue(device.getAddress(), MeshBufferIndexAttr.systemState_and_volume_set);
                            }
                        }
                        Logger.info("connect: builder.readMeshConfig = " + handler.readMeshConfig);
                        sendEmptyMessage(MSG_READ_NEXT_READ_POST);
                    }
                    break;
                case MSG_READ_NEXT_READ_POST:
                    // Dropping duplicate triggers and the pending repost means several nudges
                    // result in a single send.
                    removeMessages(MSG_READ_NEXT_READ_POST);
                    removeMessages(MSG_REPOST_CURRENT_READ_POST);
                    {
                        // An unanswered entry is resent before any new entry is taken; a null here
                        // means the last one was answered or given up on.
                        ReadPostEntry postEntry = handler.readMeshConfig.currentRead;
                        if (postEntry == null) {
                            postEntry = handler.readMeshConfig.pollNext();
                        }
                        if (postEntry == null) {
                            // An empty queue ends the task after 100 ms.
                            sendEmptyMessageDelayed(MSG_CONFIG_DEVICE_OVER, 100);
                        } else {
                            handler.readMeshConfig.sendRead(handler.protocol, postEntry);
                            // For example, the third post sets postCount to 3, so the entry is
                            // dropped right away and the next one is sent without waiting for a
                            // reply.
                            if (postEntry.postCount >= READ_POST_RETRY_TIME) {
                                // Skip and read the next
                                handler.readMeshConfig.currentRead = null;
                                sendEmptyMessage(MSG_TIMER_FOR_NEXT_READ_POST);
                            } else {
                                sendEmptyMessageDelayed(MSG_REPOST_CURRENT_READ_POST, NEXT_READ_POST_DELAY_TIME);
                            }
                        }
                    }
                    break;
                case MSG_TIMER_FOR_NEXT_READ_POST:
                    removeMessages(MSG_TIMER_FOR_NEXT_READ_POST);
                    sendEmptyMessage(MSG_READ_NEXT_READ_POST);
                    break;
                // Fires 3.5 s after a post that got no reply and loops back so the same entry is
                // sent again.
                case MSG_REPOST_CURRENT_READ_POST:
                    removeMessages(MSG_REPOST_CURRENT_READ_POST);
                    sendEmptyMessage(MSG_READ_NEXT_READ_POST);
                    break;
                case MSG_CONFIG_DEVICE_OVER:
                    removeMessages(MSG_CONFIG_DEVICE_OVER);
                    removeMessages(MSG_TIMER_FOR_NEXT_READ_POST);
                    // onComplete is called only while still busy, so a task that has already been
                    // cancelled does not report completion.
                    if (handler.finishListener != null
                        && handler.isBusy()) {
                        handler.finishListener.onComplete();
                    }
                    handler.cancel();
                    break;
                case MSG_CONNECT_DEVICE_TIMEOUT:
                    removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                    timeoutCount++;
                    // With MAX_CON_COUNT 3, the first two timeouts restart the join and the third
                    // gives up, about 60 s after the first attempt.
                    if (timeoutCount >= MAX_CON_COUNT) {
                        handler.cancel();
                        handler.protocol.setEnabled(true);
                        Toast.makeText(handler.context2, "Timeout to connect, please check!", Toast.LENGTH_LONG).show();
                    } else {
                        sendEmptyMessage(MSG_CONNECT_START);
                    }
                    break;
                // Another phone holds the group: pending finish and timer messages are dropped so
                // no completion is reported, and the user is told.
                case MSG_CONNECT_DEVICE_CONNECTED_BY_OTHERS:
                    removeMessages(MSG_CONNECT_DEVICE_CONNECTED_BY_OTHERS);
                    removeMessages(MSG_CONFIG_DEVICE_OVER);
                    removeMessages(MSG_TIMER_FOR_NEXT_READ_POST);
                    handler.cancel();
                    Toast.makeText(handler.context2, "The Group is Connected by other phone, please check!", Toast.LENGTH_LONG).show();
                    handler.protocol.setEnabled(true);
                    break;
            }
        }
    }
    /**
     * A FIFO of pending reads plus the single entry in flight.
     */
    private static final class ReadMeshConfigQueue {
        ReadPostEntry currentRead;

        private List<ReadPostEntry> pendingQueue = new LinkedList<>();

        public ReadMeshConfigQueue() { }

        private synchronized ReadPostEntry pollNext() {
            if (pendingQueue.isEmpty()) {
                return null;
            } else {
                return pendingQueue.remove(0);
            }
        }

        /**
         * The duplicate check covers only pending entries, not currentRead, so an entry that is in
         * flight can be queued a second time.
         */
        private synchronized void enqueue(String address, MeshBufferIndexAttr attr) {
            ReadPostEntry newEntry = new ReadPostEntry(attr, address);
            if (!pendingQueue.contains(newEntry)) {
                pendingQueue.add(newEntry);
            }
        }

        /**
         * Marks the entry as in flight and counts the post before asking for data; an attribute
         * outside the two cases sends nothing but still counts as a post.
         */
        public void sendRead(MonsterBleManager manager, ReadPostEntry entry) {
            currentRead = entry;
            entry.postCount++;
            switch (entry.readAttr) {
                case light_set:
                    manager.requestLightSettings(entry.readAddress);
                    break;
                case systemState_and_volume_set:
                    manager.requestSystemState(entry.readAddress);
                    break;
            }
        }

        @Override
        public String toString() {
            return "ReadMeshConfig: readPendingPostQueue = " + pendingQueue + ", currentReadPost = " + currentRead;
        }
    }
}
