/*
 * Tracks which devices of one group still need configuring during a grouping run. Configs sit in a
 * map keyed by address. nextPendingConfig returns the first unconfigured entry in case-insensitive
 * address order, and falls back to the separately held connected config. resetConnection moves a
 * newly connected device's address out of the map into connectedConfig. connectConfig marks a
 * matching pending entry as configured, checking connectedConfig first.
 */
package com.jalrarix.monsterble.group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.util.common.Logger;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;

public class ConfigTracker {
    /**
     * Keyed by device address; putConfig with an existing address replaces the earlier entry.
     */
    private Map<String, DeviceConfig> configsByAddress = new HashMap<>();

    protected DeviceConfig nextPendingConfig() {
        List<DeviceConfig> configs = new ArrayList<>(configsByAddress.values());
        // Sorting a copy by address, ignoring case, makes the pick order independent of HashMap
        // iteration; entries "b1" and "A2" are tried as A2, then b1.
        Collections.sort(configs, new Comparator<DeviceConfig>() {
            @Override
            public int compare(DeviceConfig o1, DeviceConfig o2) {
                return o1.getAddress().compareToIgnoreCase(o2.getAddress());
            }
        });
        for (DeviceConfig address : configs) {
            Logger.debug("hhhh configAddress = " + address);
            if (!address.isConfigured()) {
                return address;
            }
        }
        // Reached only when the map has nothing pending, so the connected device is configured
        // after all mapped devices.
        if (connectedConfig != null && connectedConfig.getAddress() != null && !connectedConfig.isConfigured()) {
            return connectedConfig;
        }
        return null;
    }

    public void putConfig(String address, DeviceConfig config) {
        this.configsByAddress.put(address, config);
    }

    private DeviceConfig connectedConfig;

    public ConfigTracker() {
        configsByAddress.clear();
        connectedConfig = null;
    }

    protected void resetConnection(String gatewayAddress, BleDeviceStore connectTryGatewayBleStore) {
        // Cleared first, so a null address, a null store or an address absent from the store
        // leaves no connected config.
        connectedConfig = null;
        if (gatewayAddress == null) {
            return;
        }

        if (connectTryGatewayBleStore == null) {
            return;
        }

        BleDevice device = connectTryGatewayBleStore.getDevice(gatewayAddress);
        if (device == null) {
            return;
        }

        configsByAddress.remove(gatewayAddress);
        connectedConfig = new DeviceConfig(gatewayAddress);
    }

    protected boolean connectConfig(String address) {
        if (address == null) {
            return false;
        }

        Logger.debug("connectedConfigAddress = " + connectedConfig);
        if (connectedConfig != null && connectedConfig.getAddress() != null && connectedConfig.getAddress().equals(address) && !connectedConfig.isConfigured()) {
            connectedConfig.setConfigured(true);
            return true;
        }

        // Only the first entry with an equal address is examined; if it is already configured the
        // loop stops, so repeated confirmations for one device return true only once.
        for (DeviceConfig a : configsByAddress.values()) {
            if (a.getAddress().equals(address)) {
                if (!a.isConfigured()) {
                    a.setConfigured(true);
                    return true;
                }
                break;
            }
        }
        return false;
    }

}
