/*
 * Base for tasks that bring a group's devices into connection. Subclasses fill in setGroupId and
 * execute, and they report the end through OnCompleteListener. They share one modal progress
 * dialog and a busy flag, which callers read through isBusy.
 */
package com.jalrarix.monsterble.group;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalrarix.monsterble.R;
import com.ti.ble.protocol.MonsterBleManager;

public abstract class BaseConnectTask {
    protected OnCompleteListener finishListener;
    protected MonsterBleManager protocol = MonsterBleManager.getInstance();
    /**
     * Subclasses set this to true while a run is in progress and clear it in their stop paths.
     */
    private boolean busy = false;
    private ProgressDialog progressDialog;
    private final Context context;

    public BaseConnectTask(Context context) {
        this.context = context;
    }

    public abstract BaseConnectTask setGroupId(int groupId);

    public BaseConnectTask setListener(OnCompleteListener finishListener) {
        this.finishListener = finishListener;
        return this;
    }

    public abstract void cancel();

    /**
     * Any dialog still shown is dismissed first, so only one progress dialog is tracked at a time.
     * The dialog cannot be cancelled by the user and stays open until dismissProgress. Only the
     * message resource is displayed, under a blank title.
     */
    protected void showProgress(int titleRes, int msgRes) {
        dismissProgress();
        String msg = context.getString(msgRes);
        progressDialog = ProgressDialog.show(context, "", msg, false, false);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Does nothing when no dialog is open, so stop paths can call it more than once.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isBusy() {
        return busy ;
    }

    public interface OnCompleteListener{
        void onComplete();
    }

    public abstract void execute();

    protected void showConnecting() {
        showProgress(R.string.cb_dialog_title, R.string.cb_connecting);
    }
}
