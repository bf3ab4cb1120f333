/*
 * Runs a BLE peripheral that exposes one primary service with a write characteristic and a notify
 * characteristic, advertises mesh service data, and exchanges 16-byte frames with the first
 * central that enables notifications. Callers build frames through the public send methods, which
 * hand them to enqueueCommandFiltered; that method prunes the shared payloadQueue under queueLock
 * and wakes pollTask on a single-thread executor. pollTask sends one frame at a time, encrypted
 * with the stored key, then sets the waiting flag and blocks up to POLL_INTERVAL_MS until a
 * response or a MeshHandler message clears it. Incoming writes are handled in gattServerCallback:
 * a handshake is answered with the encrypted challenge, and decrypted replies are passed on as
 * package-scoped broadcasts. onCreate must run first, since it creates the locks, queue, executor
 * and handler that the other methods use.
 */
package com.ti.ble.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import lib.util.common.AppUtil;
import lib.util.common.Logger;
import com.ti.ble.mesh.utils.crypto.AesGcmUtils;
import com.ti.ble.mesh.utils.crypto.PrivateData;
import com.ti.ble.protocol.MonsterDataActionType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bound service that runs a BLE GATT server and advertiser for the mesh,
 * and sends queued, encrypted commands to the connected node.
 */
public class MeshService extends Service {

    /**
     * Message codes for MeshHandler: 200 and 201 drive a Bluetooth power cycle, 300 clears
     * waiting, 100 re-queues a stored read, and 101 and 102 report a frame the worker has just
     * sent.
     */
    private static final int MSG_RESTART_BT = 200;
    private static final int MSG_RESTART_POWERON = 201;
    private static final int MSG_DELAY_UNLOCK_WAITING = 300;
    private static final int MSG_SEND_DATA = 100;
    private static final int MSG_DATA_WRITE = 101;
    private static final int MSG_DATA_READ = 102;

    /**
     * Longest time, in ms, the worker waits for a response to the last sent frame before it moves
     * on to the next one.
     */
    private static final int POLL_INTERVAL_MS = 3000;

    /**
     * Created in initLocks on the main looper and set to null by releaseResources.
     */
    private MeshHandler handler;

    /**
     * Null until startAdvertising and again after stopAdvertising2, so stopAdvertising2 acts only
     * once per start.
     */
    private AdvertiseCallback advertiseCallback;
    /**
     * Pasted into the 16-bit slot of the Bluetooth base UUID by buildAdvertiseData, so it must be
     * set before startAdvertising; with null, the text "null" lands in the UUID string and parsing
     * throws.
     */
    private String serviceUuidSuffix; //4 hex digits

    /**
     * Published as byte 1 of the advertised service data; stays 0xff until setNodeId is called.
     */
    private byte nodeId = (byte) 0xff;
    /**
     * Set when a central subscribes in onDescriptorWriteRequest and reported in status broadcasts;
     * it is not cleared on disconnect.
     */
    private String connectAddress = "";
    /**
     * Copied into byte 2 of every handshake reply.
     */
    private byte sequence = 0x1;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    /** this device GATT server. */
    private BluetoothGattServer gattServer;
    /**
     * The notify characteristic created by addQppService; every outgoing frame, handshake reply
     * and info reply is sent through it.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * The first central that wrote ENABLE_NOTIFICATION_VALUE to the notify characteristic's
     * descriptor, cleared when that same device disconnects. While it is null, the worker drops
     * commands and no notifications go out.
     */
    private BluetoothDevice notifyDevice;

    /**
     * Set by setWaiting once a frame is sent and cleared by clearWaiting; while it is true,
     * waitForResponse blocks the worker.
     */
    private volatile boolean waiting = false;
    /** ms waited between two sent commands (setAdvertiseInterval) */
    private volatile int commandInterval = 0;
    /**
     * Set by startPolling and cleared by stopPolling; the worker loop exits once it reads false.
     */
    private boolean running = false;
    /**
     * Single-thread executor, so frames are sent strictly one after another by one worker.
     */
    private ExecutorService executor;
    /**
     * Guards waiting; waitCondition is signalled by clearWaiting to end a wait early.
     */
    private Lock waitLock;
    private Condition waitCondition;
    /**
     * Guards payloadQueue; queueCondition wakes takeNextCommand when a frame is added or the queue
     * is cleared.
     */
    private Lock queueLock;
    private Condition queueCondition;

    /**
     * Returned from onBind so bound clients reach this instance through getService.
     */
    private final IBinder binder = new MeshBinder();

    /**
     * Worker body. Each round sleeps commandInterval, waits for the previous frame's response,
     * then blocks in takeNextCommand for a new frame. The wait comes before the take, so a new
     * frame goes out only after the last one is answered or POLL_INTERVAL_MS has passed.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                try {
                    // With commandInterval 0 this returns at once; after setAdvertiseInterval(50),
                    // every round starts at least 50 ms after the previous one.
                    Thread.sleep(commandInterval);
                    waitForResponse(POLL_INTERVAL_MS);
                    // stopPolling may have cleared running during the wait; checking here avoids
                    // taking another frame after shutdown.
                    if (!running) {
                        break;
                    }
                    QueuedCommand cmd = takeNextCommand();
                    // Null means takeNextCommand was woken with an empty queue or failed, so the
                    // loop simply goes round again.
                    if (cmd != null) {
                        // Without a subscribed central, the frame already taken from the queue is
                        // dropped, not put back.
                        if (notifyDevice == null || notifyCharacteristic == null) {
                            continue;
                        }
                        sendData(cmd.data.array(), cmd.actionType);
                        Message sendMessage;
                        if (cmd.actionType == MonsterDataActionType.DATA_WRITE) { //有写数据
                            sendMessage = handler.obtainMessage(MSG_DATA_WRITE, cmd);
                        } else if (cmd.actionType == MonsterDataActionType.DATA_READ) { //有读取指令
                            sendMessage = handler.obtainMessage(MSG_DATA_READ, cmd);
                        } else {
                            continue;
                        }
                        // The handler runs on the main thread, so the broadcast about the sent
                        // frame is made there and not on the worker.
                        sendMessage.sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 广播发送数据
     */
    private void broadcastStatus(String action, String address, int state) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to one receiving app; the address and status travel as
        // extras.
        intent.setPackage("com.jalrarix.monsterble");
        intent.putExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS", address);
        intent.putExtra("monster.ble.mesh.EXTRA_MESH_STATUS", state);
        sendBroadcast(intent);
    }

    /**
     * 广播发送数据
     */
    private void broadcastData(String action, String address, byte[] data, int state) {
        // Same delivery as broadcastStatus, plus the raw frame bytes under EXTRA_MESH_DATA.
        Intent intent = new Intent(action);
        intent.setPackage("com.jalrarix.monsterble");
        intent.putExtra("monster.ble.mesh.EXTRA_MESH_DATA", data);
        intent.putExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS", address);
        intent.putExtra("monster.ble.mesh.EXTRA_MESH_STATUS", state);
        sendBroadcast(intent);
    }

    /**
     * Notifies only when a central has subscribed; the false argument asks for a notification
     * rather than an indication, so no confirmation is awaited.
     */
    private void sendNotification(byte[] value) {
        if (notifyDevice != null &&
                notifyCharacteristic != null) {
            Logger.info("in_sendCommand mServerNotifyDevice address = " + notifyDevice.getAddress());
            notifyCharacteristic.setValue(value);
            gattServer.notifyCharacteristicChanged(notifyDevice, notifyCharacteristic, false);
        }
    }

    /**
     * Encrypts one 16-byte frame with the stored hex key, notifies it and sets waiting so the
     * worker holds back the next frame. Frames of any other length are dropped without notice.
     * Byte 2 is the target node id and byte 3 the target index; both are only logged here.
     */
    private void sendData(byte[] data, MonsterDataActionType actionType) {
        if (data.length != 16) {
            return;
        }
        try {
            byte dstIndex = (byte) (data[3] & 0xFF);
            MeshBufferIndexAttr nodeIdAttr = findAttr(dstIndex);
            Logger.info("SEND_DATA index = " + Integer.toHexString(dstIndex)
                    + ", nodeId = " + "0x" + Integer.toHexString(data[2] & 0xFF)
                    + ", attr = " + nodeIdAttr + ", original cmd = " + AesGcmUtils.toHex(data)+", type = " + actionType);

            String nodeIdKey = PrivateData.loadKey(getApplicationContext());
            byte[] encryptedCmd = AesGcmUtils.encrypt(AesGcmUtils.fromHex(nodeIdKey), data);
            sendNotification(encryptedCmd);
            // If loading the key or encryption throws first, waiting is left unchanged and the
            // frame is lost; otherwise the next frame waits for a response or POLL_INTERVAL_MS.
            setWaiting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain enqueue: the frame carries neither the poll flag nor the volume-control flag.
     */
    private void enqueueCommand(byte[] data, MonsterDataActionType actionType, boolean isGroup) {
        enqueueCommandFiltered(data, actionType, isGroup, false, false);
    }

    /**
     * Enqueue a BLE command for processing
     * @param data the ble data
     */
    private synchronized void enqueueCommandFiltered(byte[] data, MonsterDataActionType actionType, boolean isGroup, boolean poll, boolean volumeCtl) {
        // The first enqueue starts the worker, so nothing runs on the executor until a frame is
        // queued.
        if (!running) {
            startPolling();
        }
        try {
            if (queueLock != null) {
                queueLock.lock();
            }
            switch (actionType) {
                case DATA_WRITE:
                    // A group write replaces everything: the queue is emptied and waiting is
                    // cleared, so it goes out next without waiting for an older response.
                    if (isGroup) {
                        payloadQueue.clear();
                        clearWaiting();
                    } else {
                        // For a non-group write, every queued poll or read is dropped, and older
                        // writes are dropped when one of the two rules below matches.
                        byte nodeId = (byte) (data[2] & 0xFF);
                        byte index = (byte) (data[3] & 0xFF);
                        MeshBufferIndexAttr nodeIdAttr = findAttr(index);
                        // Example: queue [read node 0x12 index 5, write node 0x13 index 0x20]; a
                        // new write to node 0x12 removes the read, and the write stays unless a
                        // rule below matches it.
                        Iterator<QueuedCommand> it = payloadQueue.iterator();
                        while (it.hasNext()) {
                            QueuedCommand ph = it.next();
                            //poll or read
                            if (ph.poll || ph.actionType == MonsterDataActionType.DATA_READ) {
                                it.remove();
                                Logger.info("###remove poll or read, ph = " + ph);
                            } else {
                                //remove same nodeid
                                if (ph.actionType == MonsterDataActionType.DATA_WRITE) {
                                    byte phNodeId = (byte) (ph.data.array()[2] & 0xFF);
                                    byte phIndex = (byte) (ph.data.array()[3] & 0xFF);
                                    MeshBufferIndexAttr phNodeIdAttr = findAttr(phIndex);
                                    if (ph.data.array().length == 16) {
                                        // Volume rule: applies only when both frames came from
                                        // sendBufferedWrite, the only caller that sets volumeCtl,
                                        // and drops the older frame for the same node whatever its
                                        // index.
                                        if (volumeCtl && ph.volumeControl) { //是否音量控制
                                            // remove same node id
                                            if (nodeId == phNodeId) {
                                                it.remove();
                                                Logger.info("###remove same volume control cmd, ph = " + ph);
                                            }
                                        } else {
                                            // EQ rule: when the new frame's index maps to eq_set,
                                            // an older write whose index also maps to eq_set is
                                            // dropped regardless of its node id.
                                            if (nodeIdAttr == MeshBufferIndexAttr.eq_set &&
                                                    nodeIdAttr == phNodeIdAttr) { //当前将要添加的包与之前的包的索引都相等
                                                it.remove();
                                                Logger.info("###remove same EQ control cmd, ph = " + ph);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // NONE frames also empty the queue and clear waiting, so leave, volume and control
                // commands replace every pending frame. Reads fall to default and prune nothing.
                case NONE:
                    payloadQueue.clear();
                    clearWaiting();
                    break;
                default:
                    break;
            }
            QueuedCommand ph = new QueuedCommand(data, actionType, isGroup, poll, volumeCtl);
            // equals compares only frame bytes and action type, so a frame already queued is not
            // added twice even if its flags differ; a polled read and a plain read with the same
            // bytes count as one.
            if (!payloadQueue.contains(ph)) {
                payloadQueue.add(ph);
                Logger.info("222 payloadQueue add = " + ph);
            }
            Logger.info("333 payloadList  = " + payloadQueue.toString());
            // Wakes takeNextCommand if the worker is blocked on an empty queue.
            queueCondition.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (queueLock != null) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Blocks the worker for at most timeout ms and only while waiting is true; a signal from
     * clearWaiting ends it early, and with waiting false it returns at once.
     */
    private void waitForResponse(int timeout) {
        try {
            if (waitLock != null) {
                waitLock.lock();
            }
            if (waiting) {
                waitCondition.await(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (waitLock != null) {
                waitLock.unlock();
            }
        }
    }

    /**
     * Maps a frame index to its MeshBufferIndexAttr by linear search; an unknown index gives none,
     * which never satisfies the EQ rule in enqueueCommandFiltered.
     */
    private MeshBufferIndexAttr findAttr(byte index) {
        MeshBufferIndexAttr nodeIdAttr = MeshBufferIndexAttr.none;
        for (MeshBufferIndexAttr attr : MeshBufferIndexAttr.values()) {
            if (attr.getIndex() == index) {
                nodeIdAttr = attr;
                break;
            }
        }
        return nodeIdAttr;
    }

    /**
     * 服务设置到android BluetoothGattServer
     *
     */
    private void addQppService() {
        // The service is built once per GATT server; if one with the same UUID already exists,
        // nothing is added and notifyCharacteristic keeps its earlier value.
        Logger.info("addQPPService");
        if (gattServer == null) {
            Logger.info("addQPPService mGattServer is null; return!");
            return;
        }
        BluetoothGattService qppService = gattServer.getService(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"));
        if (qppService == null) {
            // Centrals write frames here; both acknowledged and unacknowledged writes are allowed,
            // and both arrive in onCharacteristicWriteRequest.
            BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("d44bc439-abfd-45a2-b575-925416129600"),
                    //Write characteristic
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);

            // 0x2901 is the standard Characteristic User Description; onDescriptorReadRequest
            // answers reads of it from this stored value.
            BluetoothGattDescriptor writeDesc = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"),
                    //Read-only descriptor
                    BluetoothGattCharacteristic.PERMISSION_READ);
            writeDesc.setValue("1.2".getBytes());
            writeCharacteristic.addDescriptor(writeDesc);

            BluetoothGattCharacteristic qppCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"),
                    //Notify characteristic
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);

            // 0x2902 is the standard Client Characteristic Configuration descriptor; writing
            // ENABLE_NOTIFICATION_VALUE here is what onDescriptorWriteRequest treats as joining.
            BluetoothGattDescriptor qpp_desc = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    //Read-write descriptor
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            qpp_desc.setValue("0".getBytes());
            qppCharacteristic.addDescriptor(qpp_desc);


            qppService = new BluetoothGattService(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb"), SERVICE_TYPE_PRIMARY);
            qppService.addCharacteristic(writeCharacteristic);
            qppService.addCharacteristic(qppCharacteristic);

            // Kept for sendNotification and the handshake and info replies.
            notifyCharacteristic = qppCharacteristic;

            // addService completes asynchronously; its outcome arrives in onServiceAdded, which
            // only logs it.
            gattServer.addService(qppService);
        }
    }

    /**
     * 服务数据构建
     *
     */
    private AdvertiseData buildAdvertiseData() {
        // Fixed 16-byte service data: byte 0 is 2, byte 1 becomes this node's id, byte 4 is 1 and
        // the rest stay zero. Example: nodeId 0x05 gives 02 05 00 00 01 00 00 00 00 00 00 00 00 00
        // 00 00.
        byte[] bytes = {
                0x2,0,          //prefix
                0,0,
                1,0,0,0,
                0,0,0,0,
                0,0,0,0
        };

        // Publish our node id
        bytes[1] = getNodeId();

        AdvertiseData.Builder builder = new AdvertiseData.Builder();

        // Advertise our mesh service data & service id
        String serviceId = "0000" + this.getServiceUuidSuffix() + "-0000-1000-8000-00805f9b34fb";
        builder.addServiceData(ParcelUuid.fromString(serviceId), bytes);

        Logger.info("Adv data: " + AppUtil.bytesToHex(bytes));
        Logger.info("UUID: " + serviceId);

        return builder.build();
    }

    /**
     * 服务配置参数
     *
     * @return AdvertiseSettings
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        // Low-latency mode with high transmit power favours fast discovery; a timeout of 0 keeps
        // advertising until stopAdvertising2.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        builder.setTimeout(0);
        return builder.build();
    }

    /**
     * Ends any wait in waitForResponse so the worker can send its next frame at once. Called for a
     * received response through MeshHandler, on connect, for group writes and NONE frames, and
     * from stopPolling.
     */
    private void clearWaiting() {
        try {
            if (waitLock != null) {
                waitLock.lock();
            }
            waiting = false;
            waitCondition.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (waitLock != null) {
                waitLock.unlock();
            }
        }
    }

    /**
     * Drops every queued frame and wakes a worker blocked in takeNextCommand, which then returns
     * null and goes round again.
     */
    private void clearQueue() {
        try {
            if (queueLock != null) {
                queueLock.lock();
            }
            payloadQueue.clear();
            queueCondition.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (queueLock != null) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Tears down in reverse of setup: advertising, then the GATT server, then the worker;
     * afterwards the locks, queue and handler that initLocks created are dropped.
     */
    private void releaseResources() {
        stopAdvertising2();
        closeGattServer();
        stopPolling();
        executor = null;
        waitLock = null;
        waitCondition = null;
        queueLock = null;
        queueCondition = null;
        payloadQueue = null;

        handler = null;
    }

    /**
     * Close the GATT server instance
     */
    private void closeGattServer () {
        // After closing, the queue is emptied as well; startAdvertising opens a fresh server the
        // next time it is called.
        Logger.info("gattServerClose close");
        if (gattServer != null) {
            Logger.info("mGattServer close");
            gattServer.close();
            gattServer = null;
        }
        clearQueue();
    }


    /**
     * Creates every shared object the worker and the enqueue path use; called from onCreate.
     */
    private void initLocks() {
        handler = new MeshService.MeshHandler(this);
        waitLock = new ReentrantLock();
        waitCondition = waitLock.newCondition();
        executor = Executors.newSingleThreadExecutor();
        payloadQueue = new ArrayList<>();
        queueLock = new ReentrantLock();
        queueCondition = queueLock.newCondition();
    }

    /**
     * Marks a frame as in flight so the next waitForResponse blocks.
     */
    private void setWaiting() {
        try {
            if (waitLock != null) {
                waitLock.lock();
            }
            waiting = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (waitLock != null) {
                waitLock.unlock();
            }
        }
    }

    /**
     * Does nothing unless running. Clears waiting and the queue to release a worker blocked on
     * either condition; shutdownNow then interrupts the thread, so an await still in progress
     * throws and the loop sees running false.
     */
    private void stopPolling() {
        if (!isRunning()) {
            return;
        }
        running = false;
        clearWaiting();
        clearQueue();
        executor.shutdownNow();
    }

    /**
     * FIFO take that blocks on queueCondition while the list is empty. The await runs once, so
     * when clearQueue wakes it with the list still empty, remove(0) throws
     * IndexOutOfBoundsException; that is logged and null is returned.
     */
    private QueuedCommand takeNextCommand() {
        try {
            if (queueLock != null) {
                queueLock.lock();
            }
            if (payloadQueue.isEmpty()) {
                queueCondition.await();
            }
            return payloadQueue.remove(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (queueLock != null) {
                queueLock.unlock();
            }
        }
        return null;
    }

    public String getConnectAddress() {
        return connectAddress;
    }

    public void onStatusChanged(int status) {
    }

    /**
     * Sets commandInterval, the pause the worker sleeps at the start of each round; the
     * advertising settings are not changed.
     */
    public void setAdvertiseInterval(int interval) {
        commandInterval = interval;
    }

    /**
     * Also called from onDescriptorWriteRequest when the first central subscribes.
     */
    public void setConnectAddress(String address) {
        Logger.info("connect address = " + address);
        this.connectAddress = address;
    }
    /**
     * Update the Node ID published in our BLE advertisement
     */
    public  void setNodeId(byte id) {
        nodeId = id;
    }

    /**
     * Update the Sequence sent in the handshake reply
     */
    public  void setSequence(byte value) {
        // Used as byte 2 of every later handshake reply.
        sequence = value;
    }

    public byte getNodeId() {
        return nodeId;
    }

    /**
     * @return 4 hex digit string
     */
    public String getServiceUuidSuffix() {
        return serviceUuidSuffix;
    }

    /**
     * Set the service UUID suffix that will be advertised
     */
    public  void setServiceUuidSuffix(String serviceUuidSuffix) {
        this.serviceUuidSuffix = serviceUuidSuffix;
    }

    public byte getSequence() {
        return sequence;
    }


    public boolean isRunning() {
        return running;
    }

    /**
     * 设备离开mesh
     */
    public synchronized void leaveMesh() {
        // Same as sendMeshLeaveCommand, but synchronized on the service.
        this.sendMeshLeaveCommand();
    }

    /** 设备离开mesh 命令*/
    public void sendMeshLeaveCommand() {

        Logger.info("~~~~~~~~~~~~ sendMeshLeaveCommand");

        // Sixteen bytes with 0xC at offsets 0, 4, 8 and 12; as a NONE group frame it first empties
        // the queue, so it is the next frame sent.
        byte[] data = new byte[]{
                0xC,0,0,0,
                0xC,0,0,0,
                0xC,0,0,0,
                0xC,0,0,0,
        };
        enqueueCommand(data, MonsterDataActionType.NONE, true);
        // Advertising stops at once, before the worker has sent the leave frame.
        this.stopAdvertising2();
    }

    /**
     * 发送读取数据
     */
    public void sendReadRequest(byte nodeIdVal, byte index) {
        // Layout shared by the opcode-2 senders: byte 0 opcode, byte 2 node id, byte 3 index, byte
        // 4 length, byte 5 the index again, bytes 6 onward the payload. Example:
        // sendReadRequest(0x12, 0x05) gives 02 00 12 05 04 05 01 00 00 00 00 00 00 00 00 00.
        byte[] data = {
                2,0,            // opcode = 2
                0,               //nodeid
                0,             //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };

        data[2] = nodeIdVal; // dest node id
        data[3] = index;
        data[4] = 4;
        data[5] = index;

        // Reads are not pruned on enqueue; a later non-group write removes them.
        enqueueCommand(data, MonsterDataActionType.DATA_READ, false);
    }

    /**
     * 发送写指令的数据
     */
    public void sendBufferedWrite(byte nodeIdVal, byte index, byte[] value) {

        byte[] data = {
                2,0,            // opcode = 2
                0,               //nodeid
                0,             //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };
        // Values of 11 or more bytes are dropped without notice; a 10-byte value fills offsets 6
        // to 15 exactly.
        if(value.length >= 11){
            return;
        }
        data[2] = nodeIdVal; // dest node id
        data[3] = index;
        // The length counts the repeated index at byte 5 plus the value, so a 3-byte value gives
        // 4; with an empty value, byte 6 keeps its template 1.
        data[4] = (byte) (value.length + 1);
        data[5] = index;
        for (int i = 0; i < value.length; i++) {
            data[i+6] = value[i];
        }
        // The only caller that sets volumeCtl, so a later buffered write to the same node replaces
        // this frame while it is still queued.
        enqueueCommandFiltered(data, MonsterDataActionType.DATA_WRITE, false, false,true);
    }

    /**
     * 发送poll 读取
     */
    public void sendPolledRead(byte nodeIdVal, byte index) {
        byte[] data = {
                2,0,            // opcode = 2
                0,               //nodeid
                0,             //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };

        data[2] = nodeIdVal; // dest node id
        data[3] = index;
        data[4] = 4;
        data[5] = index;

        // Marked poll, so any later non-group write removes it; its bytes match sendReadRequest's
        // frame, so the two count as duplicates.
        enqueueCommandFiltered(data, MonsterDataActionType.DATA_READ, false, true, false);
    }

    /**
     * 发送控制区域
     */
    public void sendVolumeControl(byte nodeIdVal, byte value) {
        byte[] data = {
                2,0,                        // opcode = 2
                0,                     //nodeid
                0,                         //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };

        data[2] = nodeIdVal; // dest node id
        // Fixed index 0x20 with length 2, byte 5 0xf5 and byte 6 the value;
        // sendVolumeControl(0x12, 0x40) gives 02 00 12 20 02 f5 40 00 followed by zeros.
        data[3] = 0x20;
        data[4] = 2;
        data[5] = (byte)0xf5;
        data[6] = value;
        // Sent as NONE, so it clears everything pending, including the frames from
        // sendBufferedWrite that carry the volume-control flag.
        enqueueCommand(data, MonsterDataActionType.NONE, false);
    }

    /**
     * Sends a command that replaces everything still waiting in the queue.
     */
    public void sendControlRequest(byte nodeIdVal, byte index, byte[] value) {
        byte[] data = {
                2,0,            // opcode = 2
                0,               //nodeid
                0,             //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };
        if(value.length >= 11){
            return;
        }
        data[2] = nodeIdVal; // dest node id
        data[3] = index;
        data[4] = (byte)(value.length + 1);
        data[5] = index;
        for (int i = 0; i < value.length; i++) {
            data[i+6] = value[i];
        }
        // As NONE, this empties the queue and clears waiting, so the frame goes out on the next
        // round without waiting for an earlier response.
        enqueueCommand(data, MonsterDataActionType.NONE, false);
    }

    /**
     * 发送写指令数据
     */
    public void sendWriteRequest(byte nodeIdVal, byte index, byte[] value) {
        byte[] data = {
                2,0,            // opcode = 2
                0,               //nodeid
                0,             //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };
        if(value.length >= 11){
            return;
        }
        data[2] = nodeIdVal; // dest node id
        data[3] = index;
        data[4] = (byte)(value.length + 1);
        data[5] = index;
        for (int i = 0; i < value.length; i++) {
            data[i+6] = value[i];
        }
        // Non-group write: pruned against the queue by enqueueCommandFiltered, but without the
        // volume rule, since the flag is false here.
        enqueueCommand(data, MonsterDataActionType.DATA_WRITE, false);
    }

    /** Last 4-byte value sent by sendDataWrite; an identical repeat is skipped. */
    private byte[] lastWrittenData = new byte[4];
    /**
     * Without this flag, a first call with four zero bytes would match the zero-filled buffer and
     * be skipped.
     */
    private boolean lastWrittenSet = false;

    /**
     * Writes a value to node 0x89 as a group command.
     * @param index   index 这个按钮染写数据
     * @param value   data包
     */
    public void sendDataWrite(byte index, byte[] value) {
        // Different layout from the opcode-2 senders: opcode 3, fixed node 0x89, byte 3 index,
        // byte 4 the plain value length, and the value starting at byte 5.
        byte[] data = {
                3,0,                        // opcode = 3
                (byte)0x89,              //nodeid
                0,                         //dst index
                4,4,1,0,
                0,0,0,0,0,0,0,0
        };
        if(value.length >= 11){
            return;
        }
        // Only 4-byte values are compared and remembered; other lengths always go through and
        // leave the stored value as it is. The index is not compared, so {1,2,3,4} to index 5
        // followed by the same bytes to index 6 sends only the first.
        if (value.length == lastWrittenData.length) {
            boolean same = true;
            for (int i = 0; i < lastWrittenData.length; i++) {
                if (value[i] != lastWrittenData[i]) {
                    same = false;
                    break;
                }
            }
            if (same && lastWrittenSet) {
                return;
            } else {
                System.arraycopy(value, 0, lastWrittenData, 0, lastWrittenData.length);
                lastWrittenSet = true;
            }
        }
        data[3] = index;
        data[4] = (byte) value.length;
        // Up to 10 bytes fill offsets 5 to 14; byte 15 stays 0.
        for (int i = 0; i < value.length; i++) {
            data[i+5] = value[i];
        }
        // Group write: it empties the queue, and MeshHandler releases the wait 300 ms after the
        // worker sends it.
        enqueueCommand(data, MonsterDataActionType.DATA_WRITE, true);
    }

    /**
     * Begin advertising over Bluetooth that this device is connectable,
     * opening the GATT server with the qpp service first if needed.
     */
    public synchronized void startAdvertising() {
        Logger.info("startAdvertising start");
        // The server is opened once and reused until closeGattServer; the service is added right
        // after opening.
        if (gattServer == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            gattServer = bluetoothManager.openGattServer(this, gattServerCallback);

            addQppService();
        }

        if (advertiseCallback == null) {
            advertiseCallback = new MeshService.AdvertiseListener();
        }
        // advertiser is null when onCreate got no LE advertiser from the adapter, and then nothing
        // is advertised.
        if (advertiser != null) {
            Logger.info("Service: Starting Advertising");
            advertiser.startAdvertising(buildAdvertiseSettings(), buildAdvertiseData(),
                    advertiseCallback);
        }
    }

    public void startPolling() {
        // Submits one worker task per running period; needs the executor from initLocks.
        if (!isRunning()) {
            running = true;
            executor.execute(pollTask);
        }
    }

    /**
     * Stop BLE Advertising.
     */
    public synchronized void stopAdvertising2() {
        Logger.info("stopAdvertising start");
        // Nulling the callback makes a second call do nothing and lets startAdvertising create a
        // fresh callback.
        if (advertiser != null && advertiseCallback != null) {
            Logger.info("Service: Stopping Advertising");

            advertiser.stopAdvertising(advertiseCallback);
            advertiseCallback = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        // Locks, queue, executor and handler exist before any bound client can call in.
        initLocks();
        try {
            // When no key is stored, or loading it throws, a key derived from a fixed passphrase
            // is saved; every later encrypt and decrypt loads that stored key.
            String key = PrivateData.loadKey(this);
            if (key == null) {
                try {
                    PrivateData.saveKey(this, PrivateData.deriveKey("123456"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            try {
                PrivateData.saveKey(this, PrivateData.deriveKey("123456"));
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops advertising, the server and the worker, and drops the shared objects.
        releaseResources();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class MeshBinder extends Binder {
        /**
         * Returns the service itself, so a bound client in the same process calls its public
         * methods directly.
         */
        public MeshService getService() {
            return MeshService.this;
        }
    }

    /**
     * Only logs the advertising outcome; a failure is not retried.
     */
    private class AdvertiseListener extends AdvertiseCallback {

        @Override
        public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
            Logger.info( "Advertising successfully started");
        }

        @Override
        public void onStartFailure(final int errorCode) {
            Logger.info("$$$$$$$$$$$$" + "4" + "Advertising failed error = " + errorCode);
        }
    }

    /**
     * Our GATT server callback.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        /**
         * Our gatt server connection state changed; on disconnect the disconnected broadcast is sent.
         * @param device the remote device
         * @param status the status code from the GATT server
         * @param newState the new state
         */
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Logger.info("device addr = " + device.getAddress() + ", getAdvDestAddress = "+  getConnectAddress() + ", server connection new state = " + Integer.toString(newState)+", status = " + status);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.info("GATT SERVER STATE_CONNECTED , had connected device = " + getConnectAddress()
                        + ", nodeid = " + "0x" + Integer.toHexString(getNodeId() & 0xff));
                // A new link starts with an empty queue and no pending wait, so frames queued
                // earlier are not sent to the new central.
                clearQueue();
                clearWaiting();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.info("GATT SERVER STATE_DISCONNECTED " + getConnectAddress() + ", nodeid = " + "0x" + Integer.toHexString(getNodeId() & 0xff));
                // Advertising stops on any disconnect and resumes only when startAdvertising is
                // called again.
                stopAdvertising2();
                // Only the subscribed central clears notifyDevice; other devices disconnecting
                // leave it in place.
                if (device.equals(notifyDevice)) {
                    notifyDevice = null;
                }
                // The broadcast carries connectAddress, which can differ from the device that has
                // just disconnected.
                broadcastStatus("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED", getConnectAddress(), status);
            }
        }

        /**
         * 服务被添加到server profile 中，这是可调用这个
         */
        @Override
        public void onServiceAdded(final int status, BluetoothGattService service) {
             super.onServiceAdded(status, service);
             Logger.info("onServiceAdded status " + status);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, final int requestId, final int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Logger.info("onCharacteristicReadRequest");
            Logger.info("characteristic value = " + AppUtil.bytesToHex(characteristic.getValue()));
            // Answers with the whole stored value, whatever the requested offset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    characteristic.getValue());
        }

        /**
         * 写指令
         */
        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, final byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            if(responseNeeded) {
                // The write is acknowledged with the received bytes before parsing, so the central
                // sees success even when the frame is ignored or fails to decrypt.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }

            try {
                // Bytes 3 to 18 are the 16-byte challenge. Example: 06 xx xx c0..c15 gets the
                // reply 07 00 <sequence> e0..e15, where e is the first 16 bytes that
                // AesGcmUtils.encrypt returns for c.
                if (value[0] == 6 && value.length == 19) { // handshake: encrypt the 16 bytes and send them back
                    byte[] dataBytes = new byte[16];
                    System.arraycopy(value, 3, dataBytes, 0, dataBytes.length);
                    String nodeIdKey = PrivateData.loadKey(getApplicationContext());
                    byte[] encryptBytes = AesGcmUtils.encrypt(AesGcmUtils.fromHex(nodeIdKey), dataBytes);
                    Logger.info("encryptString  == " + AesGcmUtils.toHex(encryptBytes));
                    byte[] sendBytes = new byte[]{
                            7,0,    //prefix
                            (byte) 0x10,  //sequence
                            0,
                            1,2,3,4,5,6,7,8,9,10,11,12,13,
                            14,15 //bytes 3..18 are overwritten with the encrypted block
                    };
                    System.arraycopy(encryptBytes, 0, sendBytes, 3, 16);
                    sendBytes[2] = getSequence();

                    // The reply goes out only when a central has subscribed; the connected
                    // broadcast is sent either way.
                    if ( notifyDevice != null &&
                            notifyCharacteristic != null) {
                        notifyCharacteristic.setValue(sendBytes);
                        gattServer.notifyCharacteristicChanged(notifyDevice, notifyCharacteristic, false);
                    }

                    broadcastStatus("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED", getConnectAddress(), 0);
                    return;
                } else if (value.length == 16) {
                    String meshNewConnectionkey = PrivateData.loadKey(getApplicationContext());
                    byte[] texts = AesGcmUtils.decrypt(AesGcmUtils.fromHex(meshNewConnectionkey), value);
                    if (texts[0] == 9) { //0x09 is the information packet
                        Logger.debug("-----RECEIVE INFO------");
                        int[] result = new int[16];
                        for (int i = 0; i < result.length; i++) {
                            result[i] = (int)(texts[i] & 0xff);
                        }

                        // When byte 2 is 1, an encrypted reply 0A 00 02 followed by zeros is
                        // notified back.
                        if (texts[2] == 1) {
                            byte[] replyInfo = new byte[]{
                                    (byte)10, 0,// prefix
                                    2,
                                    0,0,0,0,
                                    0,0,0,0,
                                    0,0,0,0,0
                            };
                            byte[] encrypt = AesGcmUtils.encrypt(AesGcmUtils.fromHex(meshNewConnectionkey), replyInfo);
                            if (notifyDevice != null && notifyCharacteristic != null) {
                                notifyCharacteristic.setValue(encrypt);
                                gattServer.notifyCharacteristicChanged(notifyDevice, notifyCharacteristic, false);
                            }
                        }
                        // Only bytes 5 and 6 of the info packet are forwarded to receivers.
                        byte[] outs = new byte[]{texts[5], texts[6]};
                        broadcastData("monster.ble.mesh.ACTION_MESH_DATA_CHECK_EXIST", device.getAddress(), outs, 0);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for 16-byte writes that are not info packets, and also after the block above
            // threw, in which case decryption is tried again here.
            try {
                if (value.length == 16) {
                    String meshNewConnectionkey = PrivateData.loadKey(getApplicationContext());
                    byte[] texts = AesGcmUtils.decrypt(AesGcmUtils.fromHex(meshNewConnectionkey), value);
                    Logger.info("command response: " + AesGcmUtils.toHex(texts));
                    // A plaintext starting with 0x0B carries the node id in byte 3 and the index
                    // in byte 4; any pendingReads entry for that index is discarded so
                    // MSG_SEND_DATA will not queue it again.
                    if (texts != null && texts.length > 5 && texts[0] == 0xB) {
                        int recIndex = (int)(texts[4] & 0xFF);
                        int recNodeId = (int)(texts[3] & 0xFF);
                        Logger.info("RECEIVED_DATA recv index = " + recIndex
                               + ", attr = " + findAttr((byte) recIndex)
                               + ", nodeid = " + "0x" + Integer.toHexString(recNodeId)
                               + ", rcvData = " + AppUtil.bytesToHex(texts));
                        pendingReads.remove(recIndex);
                    }
                    // Every decrypted 16-byte frame, 0x0B or not, releases the worker through the
                    // main-thread handler and is broadcast as read data.
                    handler.sendEmptyMessage(MSG_DELAY_UNLOCK_WAITING);
                    broadcastData("monster.ble.mesh.ACTION_MESH_DATA_READ", device.getAddress(), texts, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * QPP 描述请求
         */
        @Override
        public void onDescriptorReadRequest(final BluetoothDevice device, final int requestId, final int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            Logger.info("onDescriptorReadRequest");
            Logger.info("value = " + AesGcmUtils.toHex(descriptor.getValue()));
            // Answers with the descriptor's whole stored value, whatever the offset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
        }

        @Override
        public  void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId, BluetoothGattDescriptor descriptor,
                                              boolean preparedWrite, boolean responseNeeded,
                                              int offset, final byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            Logger.info("Our gatt server descriptor was written.");
            Logger.info("device: " + device.getAddress());
            Logger.info("value = " + AesGcmUtils.toHex(value));
            if (responseNeeded) {
                // Responds with the descriptor's stored value, not with the bytes just written.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
            }
            Logger.info("AdvDestAddress = " + getConnectAddress()
                    + ", joinAddress = " + device.getAddress());

            // Only the first central to enable notifications becomes notifyDevice; others are
            // ignored until it disconnects, and any other written value changes nothing here.
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                if (notifyDevice == null) {
                    setConnectAddress(device.getAddress());
                    notifyDevice = device;
                    broadcastStatus("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS", device.getAddress(), 0);
                }
            }
        }

        /**
         * Logs an execute-write request.
         * @param device the remote device
         * @param requestId the request ID
         * @param execute execute vs cancel.
         */
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            Logger.info("Our gatt server on execute write.");
        }

        /**
         * Logs the result of a sent notification.
         * @param device the remote device
         * @param status the transmission status code
         */
        @Override
        public void onNotificationSent(final BluetoothDevice device, final int status) {
            super.onNotificationSent(device, status);
            Logger.debug("device Address = " + device.getAddress()  + ", onNotificationSent status = " + status );
        }
    };

    /**
     * Same value as BluetoothGattService.SERVICE_TYPE_PRIMARY; used when addQppService builds the
     * service.
     */
    private static final int SERVICE_TYPE_PRIMARY = 0;

    /** Key: 消息 Index
     * Value: command to queue again as a read */
    private Map<Integer, byte[]> pendingReads = new ConcurrentHashMap<>();

    /** A command waiting in the send queue. */
    private class QueuedCommand {
        private final ByteBuffer data;
        private final MonsterDataActionType actionType;
        private final boolean poll;
        private final boolean groupControl;
        private final boolean volumeControl;

        private QueuedCommand(byte[] data, MonsterDataActionType actionType, boolean isGroup, boolean poll, boolean volumeControl) {
            // ByteBuffer.wrap does not copy, so data.array() returns the caller's own 16-byte
            // array.
            this.data = ByteBuffer.wrap(data);
            this.actionType = actionType;
            this.poll = poll;
            this.groupControl = isGroup;
            this.volumeControl = volumeControl;
        }

        /**
         * Only the frame bytes and actionType take part; the poll, group and volume flags are
         * ignored, which decides what payloadQueue.contains treats as a duplicate.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }

            if(o == null) {
                return false;
            }

            if(MeshService.QueuedCommand.class != o.getClass()) {
                return false;
            }

            MeshService.QueuedCommand rhs = (MeshService.QueuedCommand) o;
            return !(!rhs.data.equals(this.data)
                    || rhs.actionType != this.actionType);
        }

        @Override
        public int hashCode() {
            // Matches equals: ByteBuffer hashes its remaining content, not its identity.
            return Objects.hash(data, actionType);
        }

        @Override
        public String toString() {
            return "originalCmd = " + AppUtil.bytesToHex(data.array())
                     + ", type = " + actionType
                     + ", poll = " + poll
                     + ", isGroupCtl = " + groupControl
                     + "\n";
        }
    }

    /**
     * FIFO list of pending frames, guarded by queueLock; null after releaseResources.
     */
    private List<MeshService.QueuedCommand> payloadQueue;

    /**
     * Runs on the main looper and holds the service weakly, so delayed messages left in the queue
     * do not keep a destroyed service reachable.
     */
    private static class MeshHandler extends Handler {
        private WeakReference<MeshService> serviceRef;

        public MeshHandler(MeshService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MeshService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RESTART_BT: {
                    Logger.info("MSG_RESTART_BT , bt state = " + service.bluetoothAdapter.getState());
                    if (service.bluetoothAdapter == null) {
                        return;
                    }

                    // Power cycle: leave the mesh, close the server and disable the adapter, then
                    // MSG_RESTART_POWERON checks every 2500 ms until the adapter is off.
                    service.leaveMesh();
                    service.closeGattServer();
                    if (service.bluetoothAdapter.isEnabled()) {
                        service.bluetoothAdapter.disable();
                        sendEmptyMessageDelayed(MSG_RESTART_POWERON, 2500);
                    }
                    break;
                }
                case MSG_RESTART_POWERON: {
                    Logger.info("MSG_RESTART_POWERON , bt state = " + service.bluetoothAdapter.getState());
                    if (service.bluetoothAdapter == null) {
                        return;
                    }
                    // Example: disable at 0 ms; if the adapter is still turning off at 2500 ms,
                    // the check repeats at 5000 ms, and enable is called on the first check that
                    // finds STATE_OFF.
                    if (service.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {

                        service.bluetoothAdapter.enable();
                    } else {
                        // not off yet, check again later
                        sendEmptyMessageDelayed(MSG_RESTART_POWERON, 2500);
                    }
                    break;
                }
                case MSG_DELAY_UNLOCK_WAITING: {
                    // Removing any still-queued copies, including the delayed one posted for
                    // MSG_DATA_WRITE, means a burst of responses clears waiting once.
                    removeMessages(MSG_DELAY_UNLOCK_WAITING);
                    service.clearWaiting();
                    break;
                }
                case MSG_SEND_DATA: {
                    int index = msg.arg1;
                    // arg1 is the pendingReads key; the stored read is taken out of the map and
                    // queued as a plain read, and with no entry nothing happens.
                    byte[] queryData = service.pendingReads.remove(index);
                    if (queryData != null) {
                        service.enqueueCommand(queryData, MonsterDataActionType.DATA_READ, false);
                    }
                    break;
                }
                case MSG_DATA_WRITE: {
                    if (msg.obj instanceof QueuedCommand) {
                        QueuedCommand cmd = (QueuedCommand)msg.obj;
                        if (cmd.actionType == MonsterDataActionType.DATA_WRITE) {
                            byte[] bytes = cmd.data.array();
                            // Only sendDataWrite frames (opcode 3 to node 0x89) get this timer, so
                            // the worker resumes 300 ms after sending them instead of waiting up
                            // to POLL_INTERVAL_MS.
                            if (bytes.length > 5 && bytes[0] == 3 && bytes[2] == (byte) 0x89) {
                                sendEmptyMessageDelayed(MSG_DELAY_UNLOCK_WAITING, 300);
                            }
                            // The address is empty when no central is subscribed.
                            service.broadcastData("monster.ble.mesh.ACTION_MESH_DATA_WRITE", (service.notifyDevice != null ? service.notifyDevice.getAddress() : ""), cmd.data.array(), 0);
                        }
                    }
                    break;
                }
                case MSG_DATA_READ: {
                    if (msg.obj instanceof QueuedCommand) {
                        QueuedCommand cmd = (QueuedCommand)msg.obj;
                        if (cmd.actionType == MonsterDataActionType.DATA_READ) {
                            // Reports that a read frame was sent, not its answer, which arrives
                            // later as ACTION_MESH_DATA_READ.
                            service.broadcastData("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER", (service.notifyDevice != null ? service.notifyDevice.getAddress() : ""), cmd.data.array(), 0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
