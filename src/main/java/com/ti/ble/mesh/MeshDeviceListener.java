/*
 * Callback interface that receives a found BleDevice through onDeviceFound.
 */
package com.ti.ble.mesh;

import com.ti.ble.model.BleDevice;

public interface MeshDeviceListener {
    void onDeviceFound(BleDevice bleDevice);
}
