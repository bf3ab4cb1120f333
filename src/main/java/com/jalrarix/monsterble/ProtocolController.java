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
        // Mesh mode picks GroupConfigController; otherwise UngroupBuilder. The choice is fixed for
        // this instance.
        this.delegate = MonsterBleManager.getInstance().isMeshMode() ? new GroupConfigController(context) : new UngroupBuilder(context);
    }

    public ProtocolController setMode(int mode) {
        delegate.setGroupId(mode);
        return this;
    }

    /**
     * Sets the device the task acts on; returns this for chaining.
     */
    public ProtocolController setDevice(BleDevice device) {
        delegate.setDevice(device);
        return this;
    }

    public void connect() {
        // Delegates to cancel() on the task.
        delegate.cancel();
    }

    public boolean isConnected() {
        return delegate.isBusy();
    }

    public void disconnect() {
        // Delegates to execute() on the task.
        delegate.execute();
    }
}
