/*
 * Picks a group-configuration task once at construction, based on whether the shared BLE manager
 * reports mesh mode, and forwards every call to it. Callers use chained setters to give the group
 * and member list, or a header device and list, plus a listener, and then call execute. cancel and
 * isBusy reach the same task.
 */
package com.jalrarix.monsterble;

import android.content.Context;

import com.jalrarix.monsterble.group.BaseGroupTask;
import com.jalrarix.monsterble.group.GroupConfigTask;
import com.jalrarix.monsterble.group.GroupDeviceConfigurator;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;

import java.util.List;

public class GroupDeviceController {
    private BaseGroupTask delegate;

    public GroupDeviceController(Context context) {
        // Mesh mode is read only here, so a later mode change does not affect an existing
        // controller; create a new one to switch.
        this.delegate = MonsterBleManager.getInstance().isMeshMode() ? new GroupDeviceConfigurator(context) : new GroupConfigTask(context);
    }

    /**
     * Passes the group id and member list to the task; returns this for chaining.
     */
    public GroupDeviceController setGroupAndList(int groupId, List<BleDevice> deviceList) {
        delegate.setGroup(groupId, deviceList);
        return this;
    }

    public GroupDeviceController setCallback(BaseGroupTask.OnGroupListener listener) {
        delegate.setListener(listener);
        return this;
    }

    public GroupDeviceController setDeviceAndList(BleDevice device, List<BleDevice> deviceList) {
        delegate.setHeaderDevice(device, deviceList);
        return this;
    }

    public void cancel() {
        delegate.cancel();
    }

    public boolean isBusy() {
        return delegate.isBusy();
    }

    public void execute() {
        delegate.execute();
    }
}
