/*
 * Callback type with no methods, held in MonsterBleManager's scan listener list.
 */
package com.ti.ble.protocol;

public interface ScanStateListener {
}
