/*
 * Models a mesh-node BLE device built from scan results. The constructor and each later
 * updateScanResult call parse the advertisement's service data into a MeshDeviceState.
 * getDeviceState exposes that state to shared BleDevice code. The model is set to mesh at
 * construction. A separate retry counter is incremented and reset by callers, and isRetryNeeded
 * reports when it has passed four.
 */
package com.ti.ble.mesh;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.MonsterBleDeviceModel;

public class MeshDevice extends BleDevice {
    private MeshDeviceState meshState = new MeshDeviceState();
    private int retryCount;

    public MeshDevice(ScanResult scanResult) {
        super(scanResult);
        parseServiceData(scanResult);
        setModel(MonsterBleDeviceModel.mesh);
    }

    /**
     * Uses the first service-data entry longer than 23 bytes whose bytes 22 and 23 are both 0x89;
     * other entries are ignored. When none match, the state keeps its previous values. Any
     * exception while reading is printed and swallowed, so a malformed record never fails
     * construction or an update.
     */
    private void parseServiceData(ScanResult result) {
        if (result == null) return;
        if (result.getScanRecord() == null) return;

        try {
            for (ParcelUuid parcelUuid : result.getScanRecord().getServiceData().keySet()) {
                byte[] serviceData = result.getScanRecord().getServiceData(parcelUuid);
                if (serviceData != null && serviceData.length > 23
                        && serviceData[22] == (byte) 0x89 && serviceData[23] == (byte) 0x89) {
                    meshState.setValid(true);
                    // The UUID string form puts the 16-bit short id in characters 4 to 8; for
                    // example, 0000abcd-0000-... gives abcd.
                    meshState.setMeshGroupId(parcelUuid.toString().substring(4, 8));
                    meshState.setNodeId(serviceData[1]);
                    boolean connectedByOthers = false; // 是否被其他手机连接:1, 已经被其他手机连接, 0,未被其他手机连接
                    // Only a first byte of 0x01 carries connection info; for other values the
                    // connected-by-others flags stay as they were.
                    if (serviceData[0] == 0x01) {
                        int connectInfo = serviceData[3] & 0xFF; // 1字节连接信息, 取高两位
                        // Keeps bits 7 and 6: 0x40 gives 1, so connected, and 0x3F gives 0, so not
                        // connected.
                        connectInfo = connectInfo >> 6;
                        if (connectInfo != 0) {
                            connectedByOthers = true;
                        }
                        // Marks a change when the advertised value differs from the manually set
                        // one; it is never cleared here, so it stays true after the first
                        // mismatch.
                        if (connectedByOthers != meshState.isConnectedByOthersFromManualSet()) {
                            meshState.setStateChangedOfConnectedByOthers(true);
                        }
                        meshState.setConnectedByOthers(connectedByOthers);
                    }
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateScanResult(ScanResult result) {
        // The base call must run first: it stores the new result and records its rssi before the
        // service data is re-read.
        super.updateScanResult(result);
        parseServiceData(result);
    }

    @Override
    public BleDeviceState getDeviceState() {
        return meshState;
    }

    @Override
    public boolean isRetryNeeded() {
        // True only after the fifth incrementRetryCount since the last reset; this overrides the
        // base flag set through setRetryNeeded.
        return retryCount > 4;
    }

    @Override
    public String toString() {
        return super.toString() + ", isStateChangedOfConnectedByOthersFromScanResult = " + meshState.isStateChangedOfConnectedByOthers();
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public void incrementRetryCount() {
        retryCount += 1;
    }
}
