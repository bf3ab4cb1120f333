/*
 * Keeps the GATT services found by discovery for one device address, keyed by their attribute. It
 * uses them to find which attribute owns a characteristic and to queue reads, writes and
 * notification setups on the BluetoothLeService. storeGattServices must run first; until it does,
 * the map is empty, so reads only log, while writes log and disconnect the device. Reads and
 * writes return without logging when the manager reports the address disconnected.
 */
package com.ti.ble.bluetoothLe;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import lib.util.common.Logger;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GattServiceRegistry {
    private final String address;
    private final BluetoothLeService bluetoothService;
    /**
     * Filled only by storeGattServices; a later service with the same attribute replaces the
     * earlier one.
     */
    private Map<MonsterGattServiceAttr, BluetoothGattService> servicesByAttr;

    public GattServiceRegistry(BluetoothLeService bluetoothService, String address) {
        servicesByAttr = new HashMap<>();

        this.address = address;
        this.bluetoothService = bluetoothService;
    }

    /**
     * Matching ignores case. The software revision characteristic maps to device_info without
     * using the map. Any other uuid returns the first stored service, in HashMap order, that has a
     * characteristic with that uuid, or null if none does.
     */
    public MonsterGattServiceAttr findAttrByUuid(String characteristicUuid) {
        if (null == characteristicUuid) {
            return null;
        }
        MonsterGattServiceAttr retVal=null;
        String uuid = characteristicUuid.toUpperCase();
        if (uuid.equals(GattUuidUtils.softwareRevisionUuid.toString().toUpperCase())) {
            retVal=MonsterGattServiceAttr.device_info;
        } else {

            for (Map.Entry<MonsterGattServiceAttr, BluetoothGattService> entry : servicesByAttr.entrySet()) {
                boolean found=false;
                for (BluetoothGattCharacteristic characteristic: entry.getValue().getCharacteristics()) {
                    if (characteristic.getUuid().toString().toUpperCase().equals(uuid)) {

                        retVal= entry.getKey();
                        found=true;
                        break;
                    }
                }

                if(found)
                    break;
            }
        }
        return retVal;
    }

    public void readCharacteristics(MonsterGattServiceAttr bleId) {
        String errMsg;
        if (bluetoothService == null || address == null) {
            errMsg ="mBluetoothLeService is null or mBluetoothLeAddress("+ address + ") is null";
        } else {
            if (!MonsterBleManager.getInstance().isConnected(address)) {
                return;
            }

            BluetoothGattService gattService = servicesByAttr.get(bleId);
            if (null != gattService) {
                // For device_info only the first software revision characteristic is queued, and
                // the other characteristics of that service are not read.
                if (bleId==MonsterGattServiceAttr.device_info) {
                    for (BluetoothGattCharacteristic characteristic: gattService.getCharacteristics()) {
                        if (characteristic != null) {
                            if (GattUuidUtils.isSoftwareRevisionUuid(characteristic.getUuid())) {
                                bluetoothService.queueRead(address, characteristic);
                                break;
                            }
                        }
                    }
                } else {
                    // For other services every characteristic with the read property is queued, so
                    // one call can queue several reads.
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        if (characteristic != null) {
                            boolean isReadableCharateristic = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                            if (isReadableCharateristic) {
                                bluetoothService.queueRead(address, characteristic);
                            }
                        }
                    }
                }
                return;
            }

            // Reached only when the attribute has no stored service, for example before
            // storeGattServices runs or when discovery did not find that service.
            errMsg ="BluetoothGattService  of " + bleId.name() + " is null";
        }

        Logger.log(errMsg);
    }

    public void writeCharacteristics(MonsterGattServiceAttr bleId, byte[] value) {
        String errMsg;
        if (bluetoothService == null || address == null) {
            errMsg ="mBluetoothLeService is null or mBluetoothLeAddress("+ address + ") is null";
        } else {
            if (!MonsterBleManager.getInstance().isConnected(address)) {
                return;
            }

            BluetoothGattService bluetoothGattService = servicesByAttr.get(bleId);
            // Unlike a read, a missing service here also disconnects the device.
            if (bluetoothGattService == null) {
                errMsg ="BluetoothGattService  of " + bleId.name() + " is null";
                Logger.log(errMsg);
                MonsterBleManager.getInstance().disconnectDevice(address);
                return;
            }

            // The same value is set on and queued for every characteristic with write or
            // write-without-response, so a service with two writable characteristics gets two
            // writes.
            for (BluetoothGattCharacteristic characteristic : bluetoothGattService.getCharacteristics()) {
                boolean isWritableCharateristic=
                        ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0);
                if (isWritableCharateristic) {
                    characteristic.setValue(value);
                    bluetoothService.queueWrite(address, characteristic);

                }
            }
            return;
        }

        Logger.log(errMsg);
    }

    // Enables notifications in three passes: uart first, then system_state, then the rest.
    public void storeGattServices(List<BluetoothGattService> gattServices) {
        String errMsg;
        if (null == bluetoothService
                || null == address
                || null == gattServices) {
            errMsg = "mBluetoothLeService or gattServices null or mBluetoothLeAddress("
                    + address + ") is null";
        } else {
            // An empty list is logged and stores nothing; the map keeps any earlier entries.
            if (gattServices.isEmpty()) {
                errMsg ="storeGattServices is empty";
            } else {
                // Pass 0 stores every recognized service, including device info, and subscribes
                // only uart. Pass 1 subscribes only system_state, and pass 2 subscribes the rest.
                // Because the requests are queued, the uart ones go in ahead of system_state, and
                // those go ahead of all others.
                for (int initializingStep=0; initializingStep<3; initializingStep++) {
                    for (BluetoothGattService service : gattServices) {
                        if (GattUuidUtils.isVendorServiceUuid(service.getUuid())) {

                            MonsterGattServiceAttr ble_id=GattUuidUtils.toServiceAttr(service.getUuid());
                            // Services whose short id matches no attribute are neither stored nor
                            // subscribed.
                            if(ble_id==null)
                                continue;
                            if(initializingStep==0)
                            {
                                servicesByAttr.put(ble_id, service);
                                if(ble_id!= MonsterGattServiceAttr.uart)
                                {
                                    continue;
                                }
                            }
                            else if(initializingStep==1)
                            {
                                if(ble_id!= MonsterGattServiceAttr.system_state)
                                {
                                    continue;
                                }
                            }
                            else if(initializingStep==2)
                            {
                                if(ble_id== MonsterGattServiceAttr.system_state||ble_id== MonsterGattServiceAttr.uart)
                                {
                                    continue;
                                }
                            }
                            // Device info is stored in pass 0 but is never subscribed in any pass.
                            if (GattUuidUtils.isDeviceInfoUuid(service.getUuid())) {
                                continue;
                            }

                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                // Characteristics that notify and characteristics that indicate
                                // both get a notification request.
                                boolean isNotifyCharateristic=
                                        ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0);
                                if (isNotifyCharateristic) {
                                    boolean enabled = true;
                                    bluetoothService.queueSetNotify(address, characteristic, enabled);
                                }
                            }
                        }
                    }
                }

                return;
            }

        }

        Logger.log(errMsg);
    }
}
