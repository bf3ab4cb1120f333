/*
 * Keeps discovered devices in a concurrent map keyed by address and decides which scans become
 * entries. addDevice filters by proximity and refreshes known entries instead of replacing them.
 * It also rejects a new ordinary device whose pid is already held by a stored non-legacy device.
 * The other methods copy the map into lists sorted by name, by average rssi, or with primary-group
 * devices first. From the front of those lists they derive the primary group id, the strongest
 * mesh group id and a pair of devices sharing a node id.
 */
package com.ti.ble.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ti.ble.mesh.MeshDevice;
import com.ti.ble.protocol.MonsterBleManager;

import lib.util.common.Logger;

/**
 * saved ble device index
 *
 */
public class BleDeviceStore {


    /**
     * ConcurrentHashMap lets adds and removals run while other calls copy the values; those copies
     * are weakly consistent snapshots.
     */
    private final Map<String, BleDevice> devices;
    public BleDeviceStore() {
        devices = new ConcurrentHashMap<String, BleDevice>();
    }
    
    public BleDevice getDevice(String address) {
    	return devices.get(address);
    }

    public void clear() {
        devices.clear();
    }
    
    public void addDevice(BleDevice bleDevice) {
        // Devices for which MonsterBleManager.isNearbyDevice returns false are never stored or
        // refreshed.
        if (!MonsterBleManager.isNearbyDevice(bleDevice)) return;
        if (bleDevice instanceof MeshDevice) {
            // A known mesh address keeps the stored object, which re-parses the new scan result;
            // the new instance is dropped.
            if (devices.containsKey(bleDevice.getAddress())) {
                devices.get(bleDevice.getAddress()).updateScanResult(bleDevice.getScanResult());
                return;
            }
        } else {
            BleDeviceState state = bleDevice.getDeviceState();
            if (devices.containsKey(bleDevice.getAddress())) {
                boolean isDeviceExist;
                // Type 0x1D entries refresh whenever the address is known. Others refresh only
                // when the pid matches the stored one, and a pid change is ignored rather than
                // replacing the entry.
                if (state.getType() == 0x1D) {
                    isDeviceExist = devices.get(bleDevice.getAddress()) != null;
                } else {
                    BleDeviceState oldState = devices.get(bleDevice.getAddress()).getDeviceState();
                    isDeviceExist = state.getPid() == oldState.getPid()
                            && devices.get(bleDevice.getAddress()) != null;
                }
                if (isDeviceExist) {
                    devices.get(bleDevice.getAddress()).updateScanResult(bleDevice.getScanResult());
                }
                return;
            }

            // A new non-0x1D device is rejected when any stored device, of any kind, has the same
            // pid and is not legacy; legacy entries do not block it.
            if (state.getType() != 0x1D) {
                boolean isSamePidDeviceExist = false;
                for (BleDevice device : devices.values()) {
                    BleDeviceState deviceState = device.getDeviceState();
                    if (state.getPid() == deviceState.getPid() &&
                            !device.isLegacyDevice() && !device.isLegacyDeviceVariant()) {
                        isSamePidDeviceExist = true;
                    }
                }
                if (isSamePidDeviceExist) {
                    return;
                }
            }
        }

        // Reached by a new mesh device, a new type 0x1D device, or a device whose pid no
        // non-legacy entry holds.
        devices.put(bleDevice.getAddress(), bleDevice);
    }
    

    public List<BleDevice> getDevicesSortedByName() {
        List<BleDevice> list = new ArrayList<>(devices.values());
        Collections.sort(list, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice lhs, BleDevice rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        
        return list;
    }
    
    public void removeDevice(String deviceAddress) {
    	devices.remove(deviceAddress);
    }
    
    public List<BleDevice> getDevicesSortedByRssi() {
        List<BleDevice> list = new ArrayList<>(devices.values());
        Collections.sort(list, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice lhs, BleDevice rhs) {
                // Descending order: comparing -50 with -70 gives -70 - (-50) = -20, so the -50
                // device comes first.
                return rhs.getAverageRssi() - lhs.getAverageRssi();
            }
        });

        return list;
    }

    /**
     * A free-standing string set by callers, separate from the integer group ids held in device
     * states.
     */
    public String groupId = "";

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    // 获取所有设备，内置组的设备排在前面
    public List<BleDevice> getPrioritizedDevices() {
        List<BleDevice> list = getDevicesSortedByName();
        List<BleDevice> result = new ArrayList<>();
        for (BleDevice device : list) {
			if (device.isPrimary()) {
                // Inserting at index 0 reverses the primaries: names A (primary), B, C (primary)
                // come out as C, A, B.
                result.add(0, device);
			} else {
                result.add(device);
            }
		}
        return result;
    }

    public Map<String, BleDevice> getDeviceMap() {
        // Returns the live map, so changes made through it alter the store.
        return devices;
    }

    /**
     * get primary group id, the group id is prior
     *
     * @return group id
     */
    public int getPrimaryGroupId() {
        List<BleDevice> list = getPrioritizedDevices();
        // When no device is primary, this is the group id of the first device by name.
        if (list.isEmpty()) return 0;
        return list.get(0).getDeviceState().getGroupId();
    }

    public String getStrongestMeshGroupId() { // "" default
        List<BleDevice> list = getDevicesSortedByRssi();
        // The mesh group id of the device with the highest average rssi.
        if (list.isEmpty()) return "";
        return list.get(0).getDeviceState().getMeshGroupId();
    }

    public String getGroupId() {
        return groupId;
    }


    /**
     * Compares every pair in a snapshot and returns the first pair sharing a node id. It picks the
     * device with the strictly higher average rssi, or the earlier one on a tie. Map iteration
     * order is unspecified, so with several duplicates the reported pair can vary. Returns null
     * when there is no duplicate or fewer than two devices.
     */
    public NodeAddress findDuplicateNode() {
        List<BleDevice> list = new ArrayList<>(devices.values());
        int size = list.size();
        for (int i=0; i<size-1; ++i) {
            BleDevice device = list.get(i);
            byte curNodeId = device.getDeviceState().getNodeId();
            for (int j=i+1; j<size; ++j) {
                BleDevice deviceNext = list.get(j);
                if (curNodeId == deviceNext.getDeviceState().getNodeId()) {
                    Logger.log("same nodeId, curAddr = "+device.getAddress()+", nextAddr = "+deviceNext.getAddress());
                    Logger.log("~~~~~~curNodeId = 0x" + Integer.toHexString(curNodeId & 0XFF) +", nextNodeId = 0x" + Integer.toHexString(deviceNext.getDeviceState().getNodeId() & 0XFF));
                    String addressToUseDevice = device.getAddress();
                    Logger.log("deviceNext.getRssi() = "+deviceNext.getAverageRssi()+", device.getRssi() = "+device.getAverageRssi());
                    if (deviceNext.getAverageRssi() > device.getAverageRssi()) addressToUseDevice = deviceNext.getAddress();
                    Logger.log("same nodeId, use device addr =  "+addressToUseDevice);
                    return new NodeAddress(curNodeId, addressToUseDevice);
                }
            }
        }
        return null;
    }

    public final class NodeAddress {
        final String address;
        public NodeAddress(byte nodeId, String address) {
            this.address = address;
        }
        public String getAddress() {
            return address;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("store = ");
        sb.append(getDevicesSortedByName());
        return sb.toString();
    }


}
