/*
 * Splash screen that lets the user into the app only once Bluetooth permissions are granted and
 * Bluetooth is supported and on, then sends them to either the first-use screen or the main
 * screen. On Android 12 and later, onCreate requests the three Bluetooth runtime permissions, and
 * checkBluetooth, called from onResume and after a full grant, returns early until they are
 * granted. Once the adapter is supported and enabled, it queues message 237 five seconds ahead on
 * routeHandler. That message swaps the warning layout for the boot layout and queues message 20
 * 600 ms later, which starts the next activity and finishes this one. An unsupported adapter shows
 * a dialog that kills the process when it is dismissed.
 */
package com.jalrarix.monsterble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import support.ble.scan.core.BluetoothChecker;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import com.ti.ble.protocol.MonsterBleManager;

public class ActivityLoadingFirst extends AppCompatActivity {

    /**
     * Permission gate read by checkBluetooth. It is set in onCreate and again when the permission
     * request returns.
     */
    private boolean permissionsGranted = false;
    /**
     * Makes the BluetoothChecker get created on the first check that passes the permission gate,
     * so it is never built before permissions exist.
     */
    private boolean firstCheck = true;
    private Context context;
    private LinearLayout bootstartLayout;
    private LinearLayout warningLayout;
    private TextView thankYouView;
    private TextView purchasingView;
    private BluetoothChecker bluetoothChecker;

    /**
     * The order matters: onRequestPermissionsResult reads grant results 0 to 2 as these three
     * permissions.
     */
    private String[] requiredPermissions = new String[]{
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE
    };

    private void checkBluetooth() {
        if (!permissionsGranted) {
            return;
        }

        if (firstCheck) {
            firstCheck = false;
            bluetoothChecker = new BluetoothChecker(this);
        }

        boolean isEnable = bluetoothChecker.isEnabled();
        boolean result = bluetoothChecker.isSupported();

        if (!result) {
            showBluetoothUnsupportedDialog();
        } else {
            if (!isEnable) {
                // When the user comes back, onResume runs checkBluetooth again, and it takes the
                // routing branch once the adapter is on.
                bluetoothChecker.requestEnable(this);
            } else {
                // onResume can run several times. This guard stops a second route from being
                // queued while 237 is pending, or while 20 is pending after 237 has fired.
                if (!routeHandler.hasMessages(237) && !routeHandler.hasMessages(20)) {
                    routeHandler.sendEmptyMessageDelayed(237, 5000);
                }
            }
        }
    }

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

    /**
     * Created during field initialisation, so it is bound to the main thread's looper. The codes
     * form a chain: 237 then 20.
     */
    private Handler routeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20: {
                    // The preference defaults to true, so a fresh install goes to
                    // MonsterFirstUseActivity, which stores false when first use ends. Later
                    // launches go straight to MonsterMainActivity.
                    Class<?> target = (Boolean) PrefUtil.get(context, "isFirstEnterGroup", true) ?
                            MonsterFirstUseActivity.class : MonsterMainActivity.class;

                    Intent mainIntent = new Intent(context, target);
                    startActivity(mainIntent);
                    finish();
                    // Called right after finish so the slide animations apply to this screen
                    // switch.
                    overridePendingTransition(R.anim.next_in, R.anim.next_out);
                    break;
                }
                case 237:
                    warningLayout.setVisibility(View.GONE);
                    bootstartLayout.setVisibility(View.VISIBLE);
                    // Here "this" is the handler itself, so message 20 goes back to the same
                    // switch.
                    this.sendEmptyMessageDelayed(20, 600);

                    break;
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result for any request, such as a declined enable request, closes the app.
        if (resultCode != RESULT_OK) {
            finish();
            System.exit(0);
            killHandler.sendEmptyMessageDelayed(1, 10);
            MonsterBleManager.getInstance().release();
        }
    }

    /**
     * Any message it gets kills the process. The message code is not checked.
     */
    @SuppressLint("HandlerLeak")
    private Handler killHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("==========> killMySelf");
            killProcess();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        UiUtil.setTransparentStatusBar(this);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loading_first_layout);

        bootstartLayout = (LinearLayout) findViewById(R.id.bootstartpage_llt);
        warningLayout = (LinearLayout) findViewById(R.id.warnning_llt);
        thankYouView = (TextView) findViewById(R.id.txtThankYou);
        purchasingView = (TextView) findViewById(R.id.txtPurchasing);

        TypeFaceUtil.applyTypeface(this, thankYouView, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(this, purchasingView, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        // Android 12 and later need the Bluetooth permissions granted at runtime
        if ((Build.VERSION.SDK_INT < 31) || (checkSelfPermission(requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED)) {
            permissionsGranted = true;
        } else {
            permissionsGranted = false;
            // 1259 is the request code matched in onRequestPermissionsResult. While the request is
            // pending, checkBluetooth returns early from onResume.
            requestPermissions(requiredPermissions, 1259);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any pending 237 or 20 so a destroyed activity never starts the next screen or
        // touches its views.
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All three must be granted. A partial grant, a shorter result array or a different code
        // leaves the gate closed, and no route is queued.
        if (requestCode == 1259 &&
            permissions != null &&
            grantResults != null &&
            grantResults.length >= 3 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            grantResults[1] == PackageManager.PERMISSION_GRANTED &&
            grantResults[2] == PackageManager.PERMISSION_GRANTED
        ) {
            permissionsGranted = true;
            checkBluetooth();
        } else {
            permissionsGranted = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the permission dialog and the
        // Bluetooth enable request.
        checkBluetooth();
    }
}
