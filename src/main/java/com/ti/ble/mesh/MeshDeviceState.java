/*
 * Holds the decoded state of a mesh node. Scan parsing fills the mesh group id, node id and
 * connected-by-others flags. setStatus stores a packed status word whose low bits give the Wi-Fi
 * and power flags and whose third byte selects the config type. The connected-by-others value from
 * advertising is kept apart from the manually set one so the two can be compared. Pid and group id
 * are plain stored values.
 */
package com.ti.ble.mesh;

import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.MonsterBleDeviceConfigType;

import lib.util.common.Logger;

public class MeshDeviceState implements BleDeviceState {
    /**
     * The change flag is set by scan parsing when the advertised value differs from the manual
     * one, and this class never resets it.
     */
    private boolean connectedByOthers = false, // 是否是被其他手机连接: true, 其他手机正在连接; false, 其他手机未连接,或者其他手机最近断开
    stateChangedOfConnectedByOthers = false,
    connectedByOthersFromManualSet = false;
    /**
     * type is never assigned here, so getType always returns 0.
     */
    private int groupId, pid, status, type = 0; // 返回的唯一类型,默认值为0x00,不可修改
    private boolean wifiTx, on;
    private byte nodeId;
    /**
     * Stays "0" until a matching advertisement supplies the four-character short id.
     */
    private String meshGroupId = "0"; // mesh group id

    private int modelCode() {
        return status & 0x00FF0000;
    }

    public String getMeshGroupId() {
        return meshGroupId;
    }

    public void setNodeId(byte nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
        // Bit 7 marks the word as valid; without it the status is still stored, but wifiTx and on
        // keep their earlier values. Example: 0x83 sets both true, while 0x03 changes neither.
        if ((status & 0x80) != 0) { // status valid
            setWifiTx((this.status & 0x1) != 0);
            setOn((this.status & 0x02) != 0);
            Logger.log("wifiTx = " + isWifiTx() + ", ison = " + isOn());
        }
    }


    public void setMeshGroupId(String meshGroupId) {
        this.meshGroupId = meshGroupId;
    }

    @Override
    public void setConnectedByOthersFromManualSet(boolean connectedByOthersFromManualSet) {
        this.connectedByOthersFromManualSet = connectedByOthersFromManualSet;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setConnectedByOthers(boolean connectedByOthers) {
        this.connectedByOthers = connectedByOthers;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setOn(boolean isOn) {
        this.on = isOn;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setStateChangedOfConnectedByOthers(boolean stateChangedOfConnectedByOthers) {
        this.stateChangedOfConnectedByOthers = stateChangedOfConnectedByOthers;
    }

    public void setValid(boolean valid) {
    }

    public boolean isWifiTx() {
        return wifiTx;
    }

    public void setWifiTx(boolean wifiTx) {
        this.wifiTx = wifiTx;
    }

    public boolean isOn() {
        return on;
    }

    public byte getNodeId() {
        return nodeId;
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public int getModelCode() {
        // Keeps only bits 16 to 23 of the status; for example, 0x0B0085 gives 0x0B0000.
        return status & 0xFF0000;
    }

    @Override
    public boolean isConnectedByOthersFromScanResult() {
        return connectedByOthers;
    }

    @Override
    public MonsterBleDeviceConfigType getConfigType() {
        // Any model code without a branch below, including a status of 0, yields Glo. Example:
        // status 0x1C0080 gives 0x1C0000 and so GloAndSolaraFlame.
        MonsterBleDeviceConfigType configType = MonsterBleDeviceConfigType.Glo;
        if (modelCode() == 0x020000) {
            configType = MonsterBleDeviceConfigType.Solara;
        } else if (modelCode() == 0x0E0000 || modelCode() == 0x1C0000) {
            configType = MonsterBleDeviceConfigType.GloAndSolaraFlame;
        } else if (modelCode() == 0x0B0000) {
            configType = MonsterBleDeviceConfigType.RR4;
        } else if (modelCode() == 0x190000) {
            configType = MonsterBleDeviceConfigType.RR4ANZ;
        }
        return configType;
    }

    @Override
    public boolean isConnectedByOthersFromManualSet() {
        return connectedByOthersFromManualSet;
    }

    public boolean isStateChangedOfConnectedByOthers() {
        return stateChangedOfConnectedByOthers;
    }
}
