/*
 * Classifies GATT uuids. The standard Device Information service and Software Revision
 * characteristic are matched whole, ignoring case. Vendor services share one base uuid and differ
 * only in four hex characters, which toServiceAttr matches against the string id of each
 * attribute.
 */
package com.ti.ble.bluetoothLe;

import com.ti.ble.protocol.MonsterGattServiceAttr;

import java.util.UUID;

public class GattUuidUtils {

    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareRevisionUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Returns device_info for the device info service. Otherwise it returns the first attribute
     * whose string id equals the short id, ignoring case, or null; it does not check the vendor
     * base.
     */
    public static MonsterGattServiceAttr toServiceAttr(UUID serviceUuid) {
        if (null == serviceUuid) {
            return null;
        }

        if (isDeviceInfoUuid(serviceUuid)) {
            return MonsterGattServiceAttr.device_info;
        }

        String shortUuid = shortUuidOf(serviceUuid);

        MonsterGattServiceAttr[] values = MonsterGattServiceAttr.values();
        MonsterGattServiceAttr retVal=null;
        for (MonsterGattServiceAttr candidate : values) {
            if (shortUuid.toUpperCase().equals(candidate.getStrId().toUpperCase())) {
                retVal=candidate;
                break;
            }
        }
        return retVal;
    }

    /**
     * Takes characters 28-31 of the 36-character form, so 616b445f-a99d-c28d-3045-11a4abcd0000
     * gives ABCD.
     */
    private static String shortUuidOf(UUID uuid) {
        if (null == uuid) {
            return "";
        }

        String uuidString = uuid.toString();
        String shortUuid = uuidString.substring(28, 32).toUpperCase();

        return shortUuid;
    }

    public static boolean isSoftwareRevisionUuid(UUID characteristicUuid) {
        if (null == characteristicUuid) {
            return false;
        }

        String uuid = characteristicUuid.toString().toUpperCase();
        String swRevision = softwareRevisionUuid.toString().toUpperCase();

        return uuid.equals(swRevision);
    }

    public static boolean isDeviceInfoUuid(UUID serviceUuid) {
        if (null == serviceUuid) {
            return false;
        }

        String uuid = serviceUuid.toString().toUpperCase();
        String deviceInfoUuid = deviceInfoServiceUuid.toString().toUpperCase();

        return uuid.equals(deviceInfoUuid);
    }

    public static boolean isVendorServiceUuid(UUID serviceUuid) {
        if (null == serviceUuid) {
            return false;
        }

        // Device info counts as a vendor service, so it passes the same filter as the others.
        if (isDeviceInfoUuid(serviceUuid)) {
            return true;
        }

        String uuid = serviceUuid.toString().toUpperCase();
        String shortUuid = shortUuidOf(serviceUuid);

        // replace substitutes every occurrence, so a short id that also appears elsewhere in the
        // string leaves extra stars and fails the match.
        String vendorUuid = uuid.replace(shortUuid, "****");

        String pattern = "616b445f-a99d-c28d-3045-11a4****0000".toUpperCase();

        return vendorUuid.equals(pattern);
    }
}
