/*
 * Holds one device address and a configured flag, which starts false; the flag is an AtomicBoolean
 * that the tracker, the listeners and the handler read and set.
 */
package com.jalrarix.monsterble.group;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceConfig {//设备配网数据类

    private final String address;
    private AtomicBoolean configured = new AtomicBoolean();

    public DeviceConfig(String address) {
        this.address = address;
        this.configured.lazySet(false);
    }

    public String getAddress() {
        return address;
    }

    public void setConfigured(boolean config) {
        configured.set(config);
    }

    public boolean isConfigured() {
        return configured.get();
    }

    @Override
    public String toString() {
        return "configAddress = " + address + ", config = " + configured.get();
    }
}
