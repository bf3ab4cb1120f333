/*
 * Contract for the protocol state that BleDevice subclasses expose: mesh group, node and group
 * ids, pid, a packed status word with derived flags, model code, config type, and two
 * connected-by-others sources.
 */
package com.ti.ble.model;

/**
 * device state
 *
 */
public interface BleDeviceState {

    String getMeshGroupId(); // mesh group id

    void setStatus(int statusData);

    /**
     * 本次连接是否被其他手机连接
     *
     * @param b
     */
    void setConnectedByOthersFromManualSet(boolean b);

    int getGroupId();

    void setGroupId(int groupId);

    int getStatus();

    void setPid(int pid);

    int getType();

    boolean isWifiTx();

    boolean isOn();

    byte getNodeId();

    int getPid();

    int getModelCode();

    boolean isConnectedByOthersFromScanResult();

    MonsterBleDeviceConfigType getConfigType();

    boolean isConnectedByOthersFromManualSet();

}
