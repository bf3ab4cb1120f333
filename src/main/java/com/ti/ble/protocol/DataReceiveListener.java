/*
 * Callback receiving raw bytes from a device, with service attribute, index and action type.
 */
package com.ti.ble.protocol;

public interface DataReceiveListener {
    void onDataReceived(String address, MonsterGattServiceAttr serviceAttr, byte[] data, int index, MonsterDataActionType actionType);
}
