/*
 * Hosts the mesh test tool. onCreate loads MeshTestMainFragment as the root on first creation,
 * keeps the screen on and listens for Bluetooth adapter state changes. onResume checks Bluetooth
 * support and state each time: without BLE support a dialog ends the process, and with Bluetooth
 * off it requests enabling, where any result other than RESULT_OK exits. Back presses pop
 * fragments, or at the root need two presses within two seconds to exit. A real destroy releases
 * the BLE manager, leaves test mode and kills the process 10 ms later through exitHandler.
 */
package com.jalrarix.monsterble.testmesh;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Toast;

import lib.util.common.Logger;
import lib.util.common.PrefUtil;
import support.ble.scan.core.BluetoothChecker;

import com.jalrarix.monsterble.R;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.protocol.MonsterBleManager;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;

public class MeshTestMainActivity extends SupportActivity {
    private Context context;

    private long lastBackPressTime = 0;
    /**
     * Any message kills the process; onDestroy posts it with a 10 ms delay.
     */
    private Handler exitHandler = new Handler() {
        public void handleMessage(Message msg) {
            Logger.log("==========> killMySelf");
            killSelf();
        }
    };

    private BluetoothChecker bluetoothChecker;

    @Override
    public void onBackPressedSupport() {
        // With more than one back stack entry pop() is called. The double-press exit applies only at
        // the root.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            // E.g. a first press at 0 ms records the time and shows the toast; a second press at
            // 1500 ms exits, while one at 2500 ms only resets the timer and toasts again.
            if ((System.currentTimeMillis() - lastBackPressTime) < 2000) {
                finish();
                System.exit(0);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(MeshTestMainActivity.this, R.string.quit_one_more_keyback, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showBleNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ble_not_supported);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface paramDialogInterface) {
                killSelf();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                killSelf();
            }
        });
        builder.create().show();
    }

    /**
     * Ends the whole process, not just this activity.
     */
    private void killSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // EXTRA_STATE carries the adapter's new state; the default -1 matches no case, so
                // such broadcasts are ignored.
                int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (oldState) {
                    case BluetoothAdapter.STATE_OFF: {
                        // The btOff flag is stored before the activity finishes and the process
                        // exits.
                        PrefUtil.put(MeshTestMainActivity.this.context, "btOff", true);
                        finish();
                        System.exit(0);
                        break;
                    }

                    // Turning off only warns the user; the exit happens once STATE_OFF arrives.
                    case BluetoothAdapter.STATE_TURNING_OFF : {
                        Toast.makeText(MeshTestMainActivity.this.context, R.string.bt_is_poweroff, Toast.LENGTH_LONG).show();
                        Logger.log("BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    }
                }
            }
        }
    };

    private IntentFilter createBtStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies to any request code, so declining the Bluetooth enable request ends the app.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monster_activity_main);
        context = this;
        // The tool drives the mesh joins itself (MeshTestSettingsFragment).
        MeshManager.setTestMode(true);
        // On recreation the fragment framework restores the root itself; loading it again would
        // add a second copy.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, new MeshTestMainFragment());
        }

        // 设置横向动画
        setFragmentAnimator(new DefaultHorizontalAnimator());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bluetoothChecker = new BluetoothChecker(this);

        registerReceiver(btStateReceiver, createBtStateFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("onDestroy hehhhhhhhh...");

        // A configuration change only recreates the activity: the manager and the process stay.
        if (isChangingConfigurations()) {
            unregisterReceiver(btStateReceiver);
            return;
        }

        // The BLE manager is released and test mode cleared before the delayed kill, so both
        // happen while the process still runs.
        MonsterBleManager.getInstance().release();
        MeshManager.setTestMode(false);

        unregisterReceiver(btStateReceiver);

        exitHandler.sendEmptyMessageDelayed(1, 10);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the enable request checks the adapter again.
        boolean enabled = bluetoothChecker.isEnabled();
        if (!bluetoothChecker.isSupported()) {
            showBleNotSupportedDialog();
        } else {
            if (!enabled) {
                bluetoothChecker.requestEnable(this);
            }
        }

    }
}
