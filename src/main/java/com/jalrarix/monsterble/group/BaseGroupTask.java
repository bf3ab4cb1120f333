/*
 * Base for tasks that write a group assignment to a list of devices. Subclasses receive the
 * devices through setHeaderDevice or setGroup, run through execute, and report the written group
 * id through OnGroupListener.onGroupComplete. The base holds one progress dialog and one alert
 * dialog, each closed before a replacement is shown, plus a busy flag that subclasses toggle and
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

import java.util.List;

public abstract class BaseGroupTask {
    protected MonsterBleManager protocol = MonsterBleManager.getInstance();
    protected OnGroupListener listener;
    private boolean busy = false;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private final Context context;

    public BaseGroupTask(Context context) {
       this.context = context;
    }

    public abstract BaseGroupTask setHeaderDevice(BleDevice headDevice, List<BleDevice> memberList);

    public BaseGroupTask setListener(OnGroupListener listener) {
        this.listener = listener;
        return this;
    }

    public abstract BaseGroupTask setGroup(int pairedId, List<BleDevice> memberList);

    public abstract void cancel();

    /**
     * Any earlier alert is closed first, so a new failure message replaces the old one instead of
     * stacking. Pressing OK runs dismissAlert, which both closes the dialog and clears the field.
     * The alert carries the platform warning icon.
     */
    protected void showAlert(int msgRes) {
        dismissAlert();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);
        builder.setMessage(msgRes);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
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

    /**
     * Follows the same replacement rule as showAlert. The dialog cannot be cancelled by the user,
     * so only dismissProgress closes it. Only the message resource is shown, under a blank title.
     */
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

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isBusy() {
        return busy ;
    }

    public interface OnGroupListener{
        /**
         * Receives the group id that was written, called once the configuration run has ended.
         */
        void onGroupComplete(int groupId);
    }

    public abstract void execute();

    protected void showGroupingDialog() {
        showProgress(R.string.gb_dialog_title, R.string.gb_grouping);
    }
}
