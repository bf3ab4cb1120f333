/*
 * Hosts the first-use fragment flow and hands off to the main screen. onCreate loads
 * FirstUseContinueFragment only on a fresh start and subscribes to the default EventBus. Each
 * onResume rechecks Bluetooth, asking the user to enable it, or showing a dialog that kills the
 * process if it is unsupported. A StartMainEvent records that first use is done, so the splash
 * screen goes straight to MonsterMainActivity afterwards, then opens it and finishes.
 */
package com.jalrarix.monsterble;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Toast;

import support.ble.scan.core.BluetoothChecker;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import com.jalrarix.monsterble.event.StartMainEvent;
import com.jalrarix.monsterble.fragment.FirstUseContinueFragment;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MonsterFirstUseActivity extends SupportActivity {

    private BluetoothChecker bluetoothChecker;
    private Context context;

    /**
     * Starting at 0 makes the first back press at the root always show the toast, because the
     * elapsed time is huge.
     */
    private long lastBackTime = 0;

    private void showBluetoothUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.ble_not_supported);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                killProcess();
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                killProcess();
            }
        };

        builder.setPositiveButton(R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void killProcess() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a declined Bluetooth enable request, closes the app.
        if (resultCode != RESULT_OK) {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.monster_activity_main);
        this.context = this;

        // With saved state the fragment manager restores the existing fragments, so adding the
        // root again would duplicate it.
        if (bundle == null) {
            loadRootFragment(R.id.fl_container, new FirstUseContinueFragment());
        }

        setFragmentAnimator(new DefaultHorizontalAnimator());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UiUtil.setTransparentStatusBar(this);
        bluetoothChecker = new BluetoothChecker(this);

        // EventBus throws if the same subscriber registers twice, so the check guards against
        // that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy hehhhhhhhh...");
        // Pairs with the registration in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the splash screen, this check runs without a permission gate, on every resume.
        boolean isEnable = bluetoothChecker.isEnabled();
        boolean result = bluetoothChecker.isSupported();

        if (!result) {
            showBluetoothUnsupportedDialog();
        } else {
            if (!isEnable) {
                bluetoothChecker.requestEnable(this);
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // With more than one fragment on the stack, back just pops. At the root, two presses
        // within 2000 ms exit. For example, presses at 1000 and 2500 exit, while presses at 1000
        // and 3500 show the toast again and reset the timer.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            if (System.currentTimeMillis() - lastBackTime < 2000) {
                finish();
                System.exit(0);
            } else {
                lastBackTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.quit_one_more_keyback, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With no thread mode set, this runs on the thread that posts the event.
     */
    @Subscribe
    public void startMainActivity(StartMainEvent event) {
        // Stored before leaving, so the splash screen's routing preference sends later launches to
        // the main screen.
        PrefUtil.put(context, "isFirstEnterGroup", false);
        Logger.log("startMainActivity");
        Intent mainIntent = new Intent(context, MonsterMainActivity.class);
        startActivity(mainIntent);
        finish();
        overridePendingTransition(R.anim.next_in, R.anim.next_out);
    }
}
