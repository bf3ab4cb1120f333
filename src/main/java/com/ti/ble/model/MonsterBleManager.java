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
 * Methods take an address string, a name string or no key, so check which key a method expects
 * before passing an identifier.
 */
public interface MonsterBleManager {

    void disconnectDevice(String address);

    void countableconnectAllDevice();

    void clearDevice(String address);

    MonsterBleDeviceConfigType getConfigType(String address);

    void flushDevice(String address);

    BleDevice getConfig();

    void clearConfig(String address);

    void flush();

    int getDeviceCount();

    void clearAll();

    void releaseDevice(String address);

    BleDevice getProfileById(String id);

    BleDevice getProfileByName(String name);

    BleDevice getProfile();

    void close();

    void sendByte(byte top);

    /**
     * Takes nine bytes in the listed order; sendFrame7 takes the first seven bytes, with the same
     * names and order.
     */
    void sendFrame9(byte top, byte text_top, byte extras, byte right, byte down, byte text_down, byte low, byte track_low, byte text_low);

    void readByteValue(String name, byte top);

    void writeByteValue(String name, byte top);

    void writeIntValue(String name, int top);

    void writeFrameExtended(String name, byte bottom, byte text_bottom, byte extras, byte right, byte down, byte text_down, byte low);

    void selectDevice(String name);

    void sendFrame7(byte top, byte text_top, byte extras, byte right, byte down, byte text_down, byte low);

    void readValue(String name);

    void writeTwoBytes(String name, byte top, byte extras);

    void readIntValue(String name, int top);

    List<BleDeviceStore> getDeviceList();

    /**
     * Keyed by Integer, unlike the name and address strings the other lookups take.
     */
    Map<Integer, BleDeviceStore> getDeviceMap();

    BleDeviceStore getInfo();

    BleDeviceStore getDeviceInfo();

    void selectInfo(String name);

    BleDeviceStore getCurrentInfo();

    void removeDeviceEntry(String name);

    void removeDeviceMapEntry(String name);

    void setFlag(String name, boolean top);

    void setEnabled(boolean top);

    void setFlagFor(String name, boolean top);

    void setEnabledFor(String name, boolean top);

    void startScan();

    /**
     * Takes the platform ScanResult type that Android BLE scan callbacks deliver.
     */
    void handleScanResult(ScanResult result);

    void sendCommand(BleDevice cmd);

    void requestData(String name);

    /**
     * Counterpart of removeFrame; both take a DataReceiveListener.
     */
    void sendFrame(DataReceiveListener listener);

    void removeFrame(DataReceiveListener listener);

    /**
     * Counterpart of removeScanData; both take a DeviceAddressListener.
     */
    void sendScanData(DeviceAddressListener listener);

    void removeScanData(DeviceAddressListener listener);

    /**
     * Counterpart of removeNotify; both take a ConnectionListener.
     */
    void sendNotify(ConnectionListener listener);

    void removeNotify(ConnectionListener listener);

    /**
     * Counterpart of removeUpdateListener; both take an UpdateListener.
     */
    void addUpdateListener(UpdateListener listener);

    void removeUpdateListener(UpdateListener listener);

    void setName(String name);

    String getName();

    void enableNotifyFor(String name);

    void enableNotify();

    void setProductModel(MonsterProductModelAttr model);

    MonsterProductModelAttr getProductModel();

    void disconnectAll();

    void setAlarmControl(String name, int top, MonsterStoredDataStatus.AlarmControlSource bottom);

    void setStoredEntry(String name, MonsterStoredDataStatus.AlarmList bottom);

    void setActive(boolean top);

    void selectChannel(int top);

    void writeText(String name, String top);

    void writeFrame7(String name, byte bottom, byte text_bottom, byte extras, byte right, byte down, byte text_down);

    /**
     * Same seven-byte parameter shape as sendFrame7, with bottom names in place of top.
     */
    void writeFrameBytes(byte bottom, byte text_bottom, byte extras, byte right, byte down,  byte text_down,  byte low);

    void writeFrame9(String name, byte bottom, byte text_bottom, byte extras, byte right, byte down, byte text_down, byte low, byte track_low, byte text_low);

    boolean isConnected(String left);

    void writeFrame8(String name, byte bottom, byte text_bottom, byte extras, byte right, byte down, byte text_down, byte low);

    void disconnect(String top);

    void writeIntPair(String name, int top, int bottom);

    void writeByteFlag(String name, byte top);

    void writeIntFlag(String name, int top);

    void writeTextPair(String name, String top);

}
