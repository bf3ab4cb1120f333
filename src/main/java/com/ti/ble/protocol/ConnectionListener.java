/*
 * Callback that receives a device address for each connection event.
 */
package com.ti.ble.protocol;

public interface ConnectionListener {
    void onConnectionEvent(String address);
}
