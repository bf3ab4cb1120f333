/*
 * Base for scanned BLE devices. It keeps the latest ScanResult, a short timestamped rssi history
 * used to average signal strength, connection and pairing flags, a name assembled from two byte
 * fragments, and a MonsterStoredDataStatus that receives attribute data through storeData.
 * Subclasses supply the protocol state through getDeviceState, which isPrimary, isLegacyDevice,
 * hasLight and toString read. Identity is by device address, so two instances for the same address
 * compare equal. setModel also passes the model to the stored-data status.
 */
package com.ti.ble.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ble device information
 *
 */
public abstract class BleDevice {
    private boolean connected, // 是否真的已连接
            paired,   // 手机是否与设备配对
            provisioned,// 是否已配置
            retryNeeded; // 是否需要重试

    private MonsterBleDeviceModel model; // device model
    /**
     * Atomic, so increments from different threads are not lost.
     */
    private AtomicInteger requestCount;
    private int kind = 0; // type of the device
    private MonsterStoredDataStatus storedDataStatus;
    private int rssiValue = 0;

    private boolean active;  // 是否激活

    private ScanResult scanResult;
    /**
     * Keyed by scan timestamp in nanoseconds; both the writer and the reader synchronize on the
     * map itself.
     */
    private final Map<Long, Integer> rssiHistory;
    /**
     * Timestamp of the previous scan update, used to detect a gap in sightings.
     */
    private long lastTimestamp;
    private int sequence = 0;

    private String name = null;
    private String nameHead = "", nameTail = "";

    public BleDevice(ScanResult scanResult) {
        storedDataStatus = new MonsterStoredDataStatus();
        this.scanResult = scanResult;
        rssiHistory = new LimitedLinkHashMap<Long, Integer>(20);

        requestCount = new AtomicInteger(0);
    }

    /**
     * Falls back to "unknown" while no non-empty name has been set, so sorting by name never meets
     * null.
     */
    public String getName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return "unknown";
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }


    /**
     * The result must not be null, since its timestamp is read at once. A gap of more than 10
     * seconds since the previous update empties the history, so the average covers only the
     * current run of sightings; updates at 100 s, 103 s and 115 s leave only the 115 s sample.
     */
    public void updateScanResult(ScanResult result) {
        this.scanResult = result;

        long timestamp = scanResult.getTimestampNanos();
        synchronized (rssiHistory) {
            long timeAlive = 10L * 1000 * 1000 * 1000;  // 10s in nanos
            if (timestamp - lastTimestamp > timeAlive) {
                rssiHistory.clear();
            }
            lastTimestamp = timestamp;
            rssiHistory.put(timestamp, result.getRssi());
        }
    }

    protected void setModel(MonsterBleDeviceModel model) {
        this.model = model;
        // Hands the model to the stored-data status too, so both hold the same model.
        storedDataStatus.setDeviceModel(model);
    }

    public void storeData(MonsterGattServiceAttr attr, byte[] data, MonsterDataActionType actionType) {
        storedDataStatus.handleAttrData(attr, data, actionType);
    }

    public void setName(String name) {
        // Empty or null names are ignored, so an earlier name survives.
        if (TextUtils.isEmpty(name)) return;
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public MonsterBleDeviceModel getModel() {
        return model;
    }

    public void setIndex(int index) {
    }

    /**
     * Reads bytes up to the first zero as the name head, using the platform default charset. An
     * empty array, or one whose first byte is zero, sets the head to "" and returns without
     * touching the name. Otherwise the name becomes the head alone until setNameTail appends the
     * tail.
     */
    public void setNameHead(byte[] nameHead) {
        if (nameHead == null) return;
        int length = 0;
        for (int i=0; i<nameHead.length; ++i) {
            if (nameHead[i] == 0) {
                break;
            }
            ++ length;
        }
        if (length == 0) {
            this.nameHead = "";
            return;
        }
        byte[] nameBytes = new byte[length];
        System.arraycopy(nameHead, 0, nameBytes, 0, length);
        try {
            this.nameHead = new String(nameBytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Class<?> stringFactoryClass = Class.forName("java.lang.StringFactory");
                Method newStringMethod = stringFactoryClass.getDeclaredMethod("newStringFromBytes", byte[].class);
                Object stringFactoryInstance = stringFactoryClass.newInstance();
                newStringMethod.invoke(stringFactoryInstance, new Object[]{nameBytes});
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
        setName(this.nameHead);
    }

    /**
     * Builds the tail the same way and sets the name to head plus tail, so the head must be set
     * first; head "Room" and tail bytes "101" followed by zeros give "Room101". When both parts
     * are empty the name is left unchanged.
     */
    public void setNameTail(byte[] nameData) {
        if (nameData == null) return;
        this.nameTail = "";
        int nameLen = 0;
        for (int i=0; i<nameData.length; ++i) {
            if (nameData[i] == 0) {
                break;
            }
            ++ nameLen;
        }
        if (nameLen > 0) {
            byte[] nameBytes = new byte[nameLen];
            System.arraycopy(nameData, 0, nameBytes, 0, nameLen);
            try {
                nameTail = new String(nameBytes);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Class<?> stringFactoryClass = Class.forName("java.lang.StringFactory");
                    Method newStringMethod = stringFactoryClass.getDeclaredMethod("newStringFromBytes", byte[].class);
                    Object stringFactoryInstance = stringFactoryClass.newInstance();
                    newStringMethod.invoke(stringFactoryInstance, new Object[]{nameBytes});
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
        }
        setName(nameHead + nameTail);
    }

    public void incrementRequestCount() {
        requestCount.incrementAndGet();
    }
    public void resetRequestCount() {
        requestCount.set(0);
    }

    public int getRequestCount() {
        return requestCount.get();
    }

    public void setRssiValue(int rssiValue) {
        this.rssiValue = rssiValue;
    }

    public int getRssiValue() {
        return rssiValue;
    }

    /**
     * Average of the recent rssi values (integer average),
     * or the rssi of the last scan result if there are none.
     *
     * @return average rssi
     */
    private double averageRssi() {
        // Integer division truncates toward zero: samples -61 and -62 give -123 / 2 = -61.
        int sum = 0;
        int count = 0;
        synchronized (rssiHistory) {
            for (long key : rssiHistory.keySet()) {
                count += 1;
                sum += rssiHistory.get(key);
            }
        }

        if (count > 0) {
            return sum / count;
        }
        // With an empty history the last scan result's rssi is used, so scanResult must then be
        // non-null.
        return scanResult.getRssi();
    }

    public String getAddress() {
    	// Returns the text "null" rather than null, so equals can compare addresses without a null
    	// check; every device lacking a scan result or a BluetoothDevice shares this value.
    	if (scanResult == null) return "null";
    	BluetoothDevice device = scanResult.getDevice();
    	if (device == null) return "null";
        return device.getAddress();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setProvisioned(boolean provisioned) {
        this.provisioned = provisioned;
    }

    /**
     * 判断是否是内置组
     *
     * @return
     */
    public boolean isPrimary() {
        int pid = getDeviceState().getPid();
        int gid = getDeviceState().getGroupId();
        // These three group ids never count as primary; otherwise a device is primary when its pid
        // equals its group id.
        if (gid == 0x00 || gid == 0x00FEFEFE || gid == 0x0EFEFEFE)
            return false;
        return pid == gid;
    }

    public boolean isLegacyDevice() {
    	final int pid = 0xfdfdfd;
        int devicePid = getDeviceState().getPid();
        int gid = getDeviceState().getGroupId();
        // Legacy means both pid and group id are 0xfdfdfd.
        if (devicePid == pid && gid == pid)
            return true;
        return false;
    }

    public boolean isLegacyDeviceVariant() {
    	final int pid = 0xfdfdfd;
        int devicePid = getDeviceState().getPid();
        int gid = getDeviceState().getGroupId();
        if (devicePid == pid && gid == pid)
            return true;
        return false;
    }


    public boolean isProvisioned() {
        return provisioned;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPaired() {
        return paired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        BleDevice other = (BleDevice) o;
        // Equality by address string matches the address keys used by BleDeviceStore.
        return getAddress().equals(other.getAddress());
    }
    
    @Override
    public int hashCode() {
    	// Without a scan result the hash is 0; otherwise it is derived from the BluetoothDevice.
    	if (getScanResult() == null) {
    		return 0;
    	}
        return Objects.hash(getScanResult().getDevice());
    }

    public boolean isRetryNeeded() {
        return retryNeeded;
    }

    public void setRetryNeeded(boolean retryNeeded) {
        this.retryNeeded = retryNeeded;
    }

    public int getAverageRssi() {
        // Only a cast; the average is already a whole number.
        return (int) averageRssi();
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public abstract BleDeviceState getDeviceState();

    /**
     * A light-capable device: one that answered a light read, or a Glo, Solara or Flame type.
     */
    public boolean hasLight() {
        MonsterBleDeviceConfigType type = getDeviceState().getConfigType();
        return storedDataStatus.getLightSettings().enabled || type == MonsterBleDeviceConfigType.Glo
                || type == MonsterBleDeviceConfigType.Solara || type == MonsterBleDeviceConfigType.GloAndSolaraFlame
                || type == MonsterBleDeviceConfigType.TorchFlame;
    }

    public MonsterStoredDataStatus getStoredDataStatus() {
        return storedDataStatus;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Reads the subclass state for group, pid, status and node id. nodeId is masked with 0xFF
        // so it prints as 0 to ff rather than a long negative hex value.
        sb.append("device name = " + getName() + ", address = " + getAddress() + ", model = " + getModel()
                + ", gid = " + Integer.toHexString(getDeviceState().getGroupId())
                + ", pid = " + Integer.toHexString(getDeviceState().getPid()) + ", cid = " + Integer.toHexString(getDeviceState().getStatus())
                + ", nodeId = 0x" + Integer.toHexString(getDeviceState().getNodeId() & 0XFF)
                + ", meshGroupIdString = " + getDeviceState().getMeshGroupId()
                + ", isConnectedByOthersFromScanResult = " + getDeviceState().isConnectedByOthersFromScanResult()
                + ", isConnectedByOthersFromManulSet = " + getDeviceState().isConnectedByOthersFromManualSet()
                + ", rssi = " + getAverageRssi()
        );
        return sb.toString();
    }
}
