/*
 * Names the buffer slots by byte index: eight constants use 0x00 to 0x07 in order, and none uses
 * 0xFF; getIndex returns that byte.
 */
package com.ti.ble.mesh;

public enum MeshBufferIndexAttr {
    none((byte) 0xFF),
    systemState_and_volume_set((byte) 0x00),
    light_set((byte) 0x01),
    eq_set((byte) 0x02),
    clock_set((byte) 0x03),
    alarmClock_and_appCmd_set((byte) 0x04),
    group_set((byte) 0x05),
    name_high((byte) 0x06),
    name_low_and_config((byte) 0x07);

    private final byte index;

    MeshBufferIndexAttr(byte index) {
        this.index = index;
    }

    public byte getIndex() {
        return index;
    }
}
