/*
 * Chooses an ungroup task at construction from the BLE manager's mesh-mode flag and forwards the
 * group id, device, cancel, isBusy and execute to it. The setters chain, so callers set the group
 * id and device and then call execute. No listener setter is offered here.
 */
package com.jalrarix.monsterble;

import android.content.Context;

import com.jalrarix.monsterble.group.BaseUngroupTask;
import com.jalrarix.monsterble.group.GroupConfigController;
import com.jalrarix.monsterble.group.UngroupBuilder;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;

public class ProtocolController {
    private BaseUngroupTask delegate;

    public ProtocolController(Context context) {
        // Mesh mode is read once, here, and the chosen task stays for the controller's lifetime.
        this.delegate = MonsterBleManager.getInstance().isMeshMode() ? new GroupConfigController(context) : new UngroupBuilder(context);
    }

    public ProtocolController setGroupId(int groupId) {
        delegate.setGroupId(groupId);
        return this;
    }

    public ProtocolController setDevice(BleDevice device) {
        delegate.setDevice(device);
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
