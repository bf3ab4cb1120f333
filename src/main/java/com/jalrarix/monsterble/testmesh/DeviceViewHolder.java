/*
 * Holds one mesh node row and fills its six text views from a BleDevice: address, average RSSI,
 * mesh group name and three hex IDs read from the device state. Views are looked up once in the
 * constructor and reused on each bind.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;

/**
 * 显示详细的mesh网络节点设备的信息
 */
public class DeviceViewHolder extends RecyclerView.ViewHolder {

    private final TextView addressText;
    private final TextView rssiText;
    private final TextView groupIdText;
    private final TextView gidText;
    private final TextView pidText;
    private final TextView nodeIdText;


    public DeviceViewHolder(View itemView) {
        super(itemView);

        Context c = itemView.getContext();
        addressText = (TextView) itemView.findViewById(R.id.txtAddress);
        rssiText = (TextView) itemView.findViewById(R.id.txtRssi);
        groupIdText = (TextView) itemView.findViewById(R.id.txtGroupIdString);
        nodeIdText = (TextView) itemView.findViewById(R.id.txtNodeId);
        gidText = (TextView) itemView.findViewById(R.id.txtGid);
        pidText = (TextView) itemView.findViewById(R.id.txtPid);
    }

    /**
     * Node ID is masked to its low byte, so an int of 300 (0x12C) shows as 0x2c and -1 as 0xff.
     * Group ID and personal ID are printed unmasked, so a negative value shows all eight hex
     * digits.
     */
    public void bindDevice(BleDevice device) {
        addressText.setText("Address: " + device.getAddress());
        rssiText.setText("RSSI:" + device.getAverageRssi());
        groupIdText.setText("mesh net group id:  " + device.getDeviceState().getMeshGroupId());
        nodeIdText.setText("nodeId = 0x" + Integer.toHexString(device.getDeviceState().getNodeId() & 0xff));
        gidText.setText("groupId = 0x" + Integer.toHexString(device.getDeviceState().getGroupId()));
        pidText.setText("personalId = 0x" + Integer.toHexString(device.getDeviceState().getPid()));
    }
}
