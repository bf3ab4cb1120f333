/*
 * Represents a scanned device whose state is decoded from the manufacturer-specific data in its
 * advertisement and stored in a DeviceStatusRecord, which getDeviceState returns as the device
 * state. The constructor and every updateScanResult call run the same parse, so the record follows
 * the latest advertisement. getName falls back from the base name to the advertised name, then to
 * the device name.
 */
package com.ti.ble.bluetoothLe;

import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.MonsterBleDeviceModel;

public class AdvertisedDeviceModel extends BleDevice {
    private DeviceStatusRecord statusRecord;

    public AdvertisedDeviceModel(ScanResult scanResult) {
        super(scanResult);
        // The record must exist before parseManufacturerData runs, because parsing writes into it.
        statusRecord = new DeviceStatusRecord();
        parseManufacturerData(scanResult);
        setModel(MonsterBleDeviceModel.bluetoothLe);
    }

    private void parseManufacturerData(ScanResult scanResult) {
        try {
            if (scanResult.getScanRecord() != null) {
                if (scanResult.getScanRecord().getManufacturerSpecificData().size() > 0) {
                    SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                    for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                        int manufacturerId = manufacturerSpecificData.keyAt(i);
                        byte[] data = manufacturerSpecificData.get(manufacturerId);
                        // Prepend the manufacturer id (little-endian) to the payload.
                        byte[] realData = new byte[data.length + 2];

                        // The 16-bit id goes in low byte first, so id 0x1234 gives 34 12, and the
                        // payload moves two places along.
                        realData[0] = (byte) (manufacturerId & 0xFF);
                        realData[1] = (byte) ((manufacturerId >> 8) & 0xFF);
                        System.arraycopy(data, 0, realData, 2, data.length);

                        // parseStatus ignores any array that is not exactly 10 bytes, so only an
                        // 8-byte payload updates the record; if several entries qualify, the last
                        // one parsed wins.
                        statusRecord.parseStatus(realData);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a null payload, is printed and ends the loop, and entries
            // already parsed stay in effect.
            ex.printStackTrace();
        }
    }

    @Override
    public void updateScanResult(ScanResult result) {
        super.updateScanResult(result);
        parseManufacturerData(result);
    }

    @Override
    public BleDeviceState getDeviceState() {
        return statusRecord;
    }

    @Override
    public String getName() {
        String _name = super.getName();
        // Only the exact base name "unknown" starts the fallback. Any exception inside it, such as
        // a missing scan record, is swallowed, and the result becomes "unknown" if no name was
        // found.
        if (_name.equals("unknown")) {
            try {
                _name = getScanResult().getScanRecord().getDeviceName();
                if (_name == null)
                    _name = getScanResult().getDevice().getName();
            } catch (Exception e) {

            }

            if (_name == null)
                _name = "unknown";
        }
        return _name;
    }
}
