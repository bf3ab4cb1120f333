package com.ti.ble.model;

import android.bluetooth.le.ScanResult;

import com.ti.ble.protocol.ConnectionListener;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.DeviceAddressListener;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.UpdateListener;

import java.util.List;
import java.util.Map;

/**
 * The controller that com.ti.ble.protocol.MonsterBleManager drives: BleDeviceManager (GATT client) or
 * MeshManager (GATT server). Methods take an address string, a name string or no key, so check which
 * key a method expects before passing an identifier.
 */
public interface BleController {

    void start();

    void release();

    void close();

    void startScan();

    void stopScan();

    /**
     * Takes the platform ScanResult type that Android BLE scan callbacks deliver.
     */
    void handleScanResult(ScanResult result);

    void addDataListener(DataReceiveListener listener);

    void removeDataListener(DataReceiveListener listener);

    void addCommandListener(UpdateListener listener);

    void removeCommandListener(UpdateListener listener);

    void addDeviceListener(DeviceAddressListener listener);

    void removeDeviceListener(DeviceAddressListener listener);

    void addConnectionListener(ConnectionListener listener);

    void removeConnectionListener(ConnectionListener listener);

    void disconnectDevice(String address);

    boolean isConnected(String address);

    MonsterBleDeviceConfigType getConfigType(String address);

    void setProductModel(MonsterProductModelAttr model);

    MonsterProductModelAttr getProductModel();

    BleDevice getProfileById(String address);

    BleDevice getProfileByName(String address);

    /** The primary device of the current group. */
    BleDevice getConnectedDevice();

    /** The selected device. */
    BleDevice getDevice();

    void connectDevice(BleDevice device);

    /** Connects to the address. */
    void clearConfig(String address);

    void joinMeshGroup(String address);

    void setEnabled(boolean enabled);

    void clearAndRescan(boolean value);

    void syncDevice(String address);

    void suspend();

    void resume();

    BleDeviceStore getDeviceInfo();

    BleDeviceStore getMeshInfo();

    BleDeviceStore getInfo();

    /**
     * Keyed by Integer, unlike the name and address strings the other lookups take.
     */
    Map<Integer, BleDeviceStore> getDeviceInfoMap();

    List<BleDeviceStore> getDeviceInfoList();

    String getCurrentGroupIdString();

    int getCurrentGroupId();

    /** Selects a group. */
    void selectGroup(int groupId);

    /** Sets the volume of one device. */
    void setVolume(String address, byte value);

    /** Recalls FM preset `value`. */
    void recallPreset(String address, byte value);

    /** Stores FM preset `value`. */
    void storePreset(String address, byte value);

    /** FM frequency. */
    void setFmFrequency(String address, int value);

    /** AM frequency. */
    void setAmFrequency(String address, int value);

    /** NOAA channel. */
    void setNoaaChannel(String address, int value);

    void seekStation(String address, boolean value);

    void scanStation(String address, boolean value);

    /** Power: true = standby, false = on. */
    void setStandby(String address, boolean value);

    /** Source choice: writes system_state {state, code high byte, code low byte, 0}. */
    void selectSource(String address, byte state, int code);

    void writeTwoBytes(String address, byte value1, byte value2);

    void writeText(String address, String text);

    void saveDeviceName(String address, String text);

    void writeGroupConfig(String address, int value1, int value2);

    void setDateTime(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6);

    void sendLightFrame(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7);

    void setEq(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7);

    void setVolumes(String address, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7, byte value8, byte value9);

    void setAlarmControl(String address, int value, MonsterStoredDataStatus.AlarmControlSource source);

    void saveAlarmList(String address, MonsterStoredDataStatus.AlarmList alarmList);

    /** Group volume. */
    void setAllVolume(byte value);

    /**
     * Takes nine bytes in the listed order; sendLightFrame takes the first seven bytes, with the same
     * names and order.
     */
    void setAllVolumes(byte command, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7, byte value8);

    /** Group light. */
    void sendLightFrame(byte command, byte value1, byte value2, byte value3, byte value4, byte value5, byte value6);

    /** Group EQ. */
    void setAllEq(byte value1, byte value2, byte value3, byte value4, byte value5, byte value6, byte value7);

    /** Reads the system state. */
    void requestSystemState(String address);

    /** Reads the volume. */
    void requestVolume(String address);

    /** Reads the light settings. */
    void requestLightSettings(String address);

    /** Reads the EQ. */
    void requestEqSettings(String address);

    /** Reads the alarms. */
    void requestAlarmClock(String address);

    /** Reads the group settings. */
    void requestGroupSettings(String address);

    void removeDevice(String address);

    void releaseDevice(String address);

    void requestData(String address);

    void selectDevice(String address);
}
