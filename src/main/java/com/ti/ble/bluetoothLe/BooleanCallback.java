/*
 * Callback that receives a single boolean each time a watched state changes.
 */
package com.ti.ble.bluetoothLe;

public interface BooleanCallback {

    void onStateChanged(boolean val);
}
