package com.jalrarix.monsterble;

import android.content.Context;

import com.jalrarix.monsterble.group.BaseConnectTask;
import com.jalrarix.monsterble.group.ParallelConnectTask;
import com.jalrarix.monsterble.group.ReadMeshConfigBuilder;
import com.ti.ble.protocol.MonsterBleManager;

public class ProtocolDeviceController {
    private BaseConnectTask delegate;

    /**
     * Mesh mode is read once here, so a later mode switch needs a new controller. Mesh uses
     * ReadMeshConfigBuilder; otherwise ParallelConnectTask.
     */
    public ProtocolDeviceController(Context context) {
        this.delegate = MonsterBleManager.getInstance().isMeshMode() ? new ReadMeshConfigBuilder(context) : new ParallelConnectTask(context);
    }

    public ProtocolDeviceController setMode(int mode) {
        delegate.setGroupId(mode);
        return this;
    }

    public ProtocolDeviceController setCallback(BaseConnectTask.OnCompleteListener listener) {
        delegate.setListener(listener);
        return this;
    }

    /**
     * Maps to the task's cancel().
     */
    public void connect() {
        delegate.cancel();
    }

    public boolean isConnected() {
        // Reports the task's busy state.
        return delegate.isBusy();
    }

    public void disconnect() {
        // Maps to the task's execute().
        delegate.execute();
    }
}
