/*
 * Wraps a sequential connect task behind a chainable facade. The constructor creates the task, and
 * the setters forward the group id and the completion listener to it. cancel, isBusy and execute
 * pass straight through, so callers configure first and then call execute.
 */
package com.jalrarix.monsterble;

import android.content.Context;

import com.jalrarix.monsterble.group.BaseConnectTask;
import com.jalrarix.monsterble.group.SequentialConnectTask;

public class DeviceController {
    private BaseConnectTask delegate;

    public DeviceController(Context context) {
        // This controller is always sequential, unlike the sibling controllers, which choose their
        // task by mesh mode.
        this.delegate = new SequentialConnectTask(context);
    }

    /**
     * Setters return this so calls can be chained before execute() or cancel().
     */
    public DeviceController setGroupId(int groupId) {
        delegate.setGroupId(groupId);
        return this;
    }

    public DeviceController setCallback(BaseConnectTask.OnCompleteListener listener) {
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
