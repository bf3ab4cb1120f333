/*
 * Callback that receives the address of a device for each device event.
 */
package com.ti.ble.protocol;

public interface DeviceAddressListener {
    void onDeviceEvent(String address);
}
