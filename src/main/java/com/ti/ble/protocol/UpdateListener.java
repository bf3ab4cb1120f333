/*
 * Declares a callback that reports an update's type string, a success flag and an integer value.
 */
package com.ti.ble.protocol;

public interface UpdateListener {
	public void onUpdate(String type, boolean success, int value);
}
