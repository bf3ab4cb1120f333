/*
 * Base for tasks that take a device out of a group. Subclasses receive the group id and device
 * through the fluent setters and then run execute. The base owns one progress dialog and one alert
 * dialog, each closed before a replacement is shown, plus a busy flag that subclasses set and
 * callers read through isBusy.
 */
package com.jalrarix.monsterble.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;

public abstract class BaseUngroupTask {
    protected MonsterBleManager protocol = MonsterBleManager.getInstance();
    private boolean busy = false;
    private ProgressDialog progressDialog;
    private final Context context;
    /**
     * Package-visible, unlike the progress dialog field, so other classes in this package can
     * reach the alert that is open.
     */
    AlertDialog alertDialog;

    public BaseUngroupTask(Context context) {
        this.context = context;
    }

    public abstract BaseUngroupTask setGroupId(int groupID);

    public abstract BaseUngroupTask setDevice(BleDevice bleDevice);

    public abstract void cancel();

    protected void showProgress(int titleRes, int msgRes) {
        dismissProgress();
        String msg = context.getString(msgRes);
        progressDialog = ProgressDialog.show(context, "", msg, false, false);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    protected void dismissAlert() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Closes any earlier alert first, so at most one alert is referenced. Pressing OK dismisses it
     * and clears the field. Unlike the grouping base, no icon is set.
     */
    protected void showAlert(int msgRes) {
        dismissAlert();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);
        builder.setMessage(msgRes);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAlert();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isBusy() {
        return busy ;
    }

    public abstract void execute();

    protected void showUngroupingDialog() {
        showProgress(R.string.ub_dialog_title, R.string.ub_ungrouping);
    }
}
