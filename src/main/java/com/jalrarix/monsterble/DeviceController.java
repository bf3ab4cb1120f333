package com.jalrarix.monsterble;

import android.content.Context;

import com.jalrarix.monsterble.group.BaseConnectTask;
import com.jalrarix.monsterble.group.SequentialConnectTask;

/**
 * Always drives a SequentialConnectTask, whatever the mesh setting.
 */
public class DeviceController {
    private BaseConnectTask delegate;

    public DeviceController(Context context) {
        this.delegate = new SequentialConnectTask(context);
    }

    /**
     * Setters return this so calls can be chained before connect() or disconnect().
     */
    public DeviceController setMode(int mode) {
        delegate.setGroupId(mode);
        return this;
    }

    public DeviceController setCallback(BaseConnectTask.OnCompleteListener listener) {
        delegate.setListener(listener);
        return this;
    }

    /**
     * Delegates to cancel() on the task.
     */
    public void connect() {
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
