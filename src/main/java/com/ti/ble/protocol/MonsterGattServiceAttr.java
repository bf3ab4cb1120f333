package com.ti.ble.protocol;

/**
 * Enumeration of all the monster profile services.
 */
public enum MonsterGattServiceAttr {
    system_state("d0ff"),
    volume("d1ff"),
    eq_set("d2ff"),
    light_set("d3ff"),
    hl_volume("d4ff"),
    clock_set("d5ff"),

    alarmclock_set("d6ff"),
    ext_com("d7ff"),
    uart("d8ff"),
    /**
     * Unlike the constants above, these ids are words rather than four hex digits, so code must
     * not parse every id as hex.
     */
    device_info("device_info"),
    group_set("group_set"),
    nothing("nothing");


    /** Monster protocol service string identifier. */
    private final String str_id;

    MonsterGattServiceAttr(String str_id) {
        this.str_id = str_id;
    }

    /**
     * Gets the service string id.
     *
     * @return Service string id.
     */
    public String getStrId() {
        return str_id;
    }
}
