/*
 * Callback that receives the new string value each time it changes.
 */
package com.ti.ble.bluetoothLe;

public interface StringCallback {
    void onValueChanged(String val);
}
