package com.ti.ble.model;

/**
 * Stays null in BleDevice until setModel runs. MeshDevice always sets mesh.
 */
public enum MonsterBleDeviceModel {
    others,
    bluetoothLe,  // normal ble device
    mesh  // mesh device
}
