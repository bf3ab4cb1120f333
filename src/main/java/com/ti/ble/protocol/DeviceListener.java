/*
 * Declares one callback that hands a BleDevice to its implementer when a device event occurs.
 */
package com.ti.ble.protocol;

import com.ti.ble.model.BleDevice;

public interface DeviceListener {
	public void onDeviceEvent(BleDevice device);
}
