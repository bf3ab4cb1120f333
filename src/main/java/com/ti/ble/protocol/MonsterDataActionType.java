package com.ti.ble.protocol;

/**
 * Enumeration of actions performed for Monster services.
 */
public enum MonsterDataActionType {
    /**
     * No action performed.
     */
    NONE,
    /**
     * Read action performed.
     */
    DATA_READ,
    /**
     * Write action performed.
     */
    DATA_WRITE,
    /**
     * Notification of a new value received.
     */
    DATA_NOTIFY
}
