/*
 * Connects to devices through a task chosen at construction: a mesh configuration reader in mesh
 * mode, otherwise a parallel connect task. The group id and completion listener are forwarded
 * through chained setters before execute, and cancel and isBusy stop or query the same task.
 */
package com.jalrarix.monsterble;

import android.content.Context;

import com.jalrarix.monsterble.group.BaseConnectTask;
import com.jalrarix.monsterble.group.ParallelConnectTask;
import com.jalrarix.monsterble.group.ReadMeshConfigBuilder;
import com.ti.ble.protocol.MonsterBleManager;

public class ProtocolDeviceController {
    private BaseConnectTask delegate;

    public ProtocolDeviceController(Context context) {
        // The choice is fixed for this controller's lifetime, because the mode is read only here.
        this.delegate = MonsterBleManager.getInstance().isMeshMode() ? new ReadMeshConfigBuilder(context) : new ParallelConnectTask(context);
    }

    public ProtocolDeviceController setGroupId(int groupId) {
        delegate.setGroupId(groupId);
        return this;
    }

    public ProtocolDeviceController setCallback(BaseConnectTask.OnCompleteListener listener) {
        delegate.setListener(listener);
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
