/*
 * Reports the Bluetooth address of the device in a held scan result.
 */
package com.ti.ble.bluetoothLe;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.ti.ble.model.LimitedLinkHashMap;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.util.concurrent.atomic.AtomicInteger;

public class BleDeviceInfo {
    private ScanResult scanResult;

    public BleDeviceInfo() {
        new LimitedLinkHashMap<String, String>(20);
        new AtomicInteger(0);
        new MonsterStoredDataStatus();
    }

    /**
     * Returns the text "null", not a null reference, when there is no scan result or the result
     * carries no device.
     */
    public String getDeviceAddress() {
        if (null == scanResult) {
            return "null";
        }

        BluetoothDevice device = scanResult.getDevice();

        if (null == device) {
            return "null";
        }

        return device.getAddress();
    }

}
