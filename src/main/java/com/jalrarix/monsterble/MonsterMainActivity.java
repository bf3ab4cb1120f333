/*
 * Main screen that hosts the model-selection fragment and coordinates location access, Bluetooth
 * state, alarm triggers and update checks around the shared MonsterBleManager. onCreate registers
 * two receivers: one warns when Bluetooth is turning off and exits the app once it is off, and the
 * other looks up a stored Alarm and forwards its number and buzzer choice to the saved BLE
 * address. onResume sends the user to location settings if no location provider is on; otherwise
 * it checks Bluetooth and subscribes to EventBus. onPause unsubscribes and schedules the BLE
 * manager to close after five minutes, unless a resume with location on cancels that first. A
 * final destroy releases the manager and kills the process.
 */
package com.jalrarix.monsterble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import support.ble.scan.core.BluetoothChecker;
import lib.network.NetworkClient;
import lib.network.listener.JsonObjectListener;
import lib.util.common.AppUtil;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.event.GetVersionEvent;
import com.jalrarix.monsterble.fragment.ModelListSelectFragment;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlSource;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MonsterMainActivity extends SupportActivity {

    /**
     * This is a message code for TimeoutHandler, not a duration. The five-minute delay is set in
     * onPause.
     */
    private static final int CHECK_BLE_AFTER_SHOW = 500;

    private Context context;
    private BluetoothChecker bluetoothChecker;

    private long lastBackTime = 0;

    /**
     * Each dialog field holds the dialog currently shown, so showing a new one first dismisses the
     * old one.
     */
    AlertDialog updateDialog;
    AlertDialog infoDialog;
    private TimeoutHandler timeoutHandler;
    private ProgressDialog progressDialog;

    /**
     * OK leads to the info dialog, whose OK opens the app's market page. Cancel only closes the
     * dialog.
     */
    private void showUpdateDialog(String title, String message) {
        dismissUpdateDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showInfoDialog(R.string.update_note, R.string.update_note_content);
            }
        };

        builder.setPositiveButton(R.string.ok, listener);
        updateDialog = builder.create();
        updateDialog.show();
    }

    private void dismissUpdateDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    private void showInfoDialog(int titleResId, int messageResId) {
        dismissInfoDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppMarket();
            }
        };

        builder.setPositiveButton(R.string.ok, listener);
        infoDialog = builder.create();
        infoDialog.show();
    }

    private void dismissInfoDialog() {
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    private void showProgress(int titleResId, int messageResId) {
        dismissProgress();
        // Not cancelable by the user, so it stays until dismissProgress. updateHandler calls that
        // for each result code it handles: 100, 101, 110 and 111.
        progressDialog = ProgressDialog.show(this, "", getString(messageResId), false, false);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns null if the package lookup throws. updateHandler then treats the app as up to date.
     */
    private AppVersion getCurrentVersion() {
        AppVersion version = null;
        try {
            String pkName = getContext().getPackageName();
            String versionName = getContext().getPackageManager().getPackageInfo(pkName, 0).versionName;
            int versionCode = getContext().getPackageManager().getPackageInfo(pkName, 0).versionCode;
            version = new AppVersion(versionName, versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    private void openAppMarket() {
        String pkName = getContext().getPackageName();
        AppUtil.openMarket(getContext(), pkName);
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * Any message kills the process. onDestroy posts one 10 ms later so that onDestroy can return
     * first.
     */
    @SuppressLint("HandlerLeak")
    private Handler killHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.log("==========> killMySelf");
            killProcess();
        }
    };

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

    private IntentFilter createBluetoothStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Only the turning-off and off states are handled. A missing state extra reads as -1 and
     * matches no case.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Toast.makeText(MonsterMainActivity.this.context, R.string.bt_is_poweroff, Toast.LENGTH_LONG).show();
                    Logger.log("BluetoothAdapter.STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // The flag is written before the exit so it survives the process ending.
                    PrefUtil.put(MonsterMainActivity.this.context, "btOff", true);
                    Logger.log("BluetoothAdapter.STATE_OFF");
                    MonsterMainActivity.this.finish();
                    System.exit(0);
                    break;
            }
        }
    };

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("mAlarmReceiver action = " + action);
            // Only this app's alarm broadcast is handled. A null action is rejected before equals
            // is called on it.
            if (action == null || !action.equals("com.jalrarix.monsterble.alarm.ALARM_ALERT")) {
                return;
            }

            long alarmId = intent.getLongExtra("alarmId", -1);
            // A missing extra gives id -1. When no alarm is found, the lookup result is null and
            // the receiver returns.
            Alarm alarm = Alarm.getAlarm(context.getContentResolver(), alarmId);
            Logger.log("alarm = " + alarm);

            if (alarm == null) {
                return;
            }

            // The alarm number is taken from the digits in the label
            String alarmNumberString = alarm.label.replaceAll("\\D", "");

            try {
                Logger.log("alarmNumberString = " + alarmNumberString);
                // For example, the label "Alarm 3" leaves "3", which decodes to 3. A label with no
                // digits leaves an empty string, decode throws, the catch logs it, and no command
                // is sent.
                int alarmNumber = Integer.decode(alarmNumberString);

                AlarmControlSource source = AlarmControlSource.AlarmControlSourceBuzzer1;
                // The buzzer choice depends on whether the alert's string form contains the
                // decimal resource id of alarm_sound_2. Any other sound uses buzzer 1.
                if (alarm.alert.toString().contains(String.valueOf(R.raw.alarm_sound_2))) {
                    source = AlarmControlSource.AlarmControlSourceBuzzer2;
                }

                // The command goes to the BLE address the manager stored for alarms, not to any
                // device chosen here.
                String bleID = MonsterBleManager.getInstance().getSavedAlarmAddress(MonsterMainActivity.this.getContext());
                MonsterBleManager.getInstance().setAlarmControl(bleID, alarmNumber, source);
            } catch (Exception e) {
                Logger.log(Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Built on the main thread, so network callbacks that post here get their UI work back on that
     * thread. 100 means failure, 101 carries an AppVersion, and 110 and 111 only close the
     * progress dialog.
     */
    private Handler updateHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    dismissProgress();
                    Toast.makeText(getContext(), R.string.update_failed_check, Toast.LENGTH_LONG).show();
                    break;
                case 110:
                case 111:
                    dismissProgress();
                    break;
                case 101:
                    dismissProgress();
                    if ((msg.obj instanceof AppVersion)) {
                        AppVersion appVersion = (AppVersion) msg.obj;
                        AppVersion localVersion = getCurrentVersion();

                        // Only a strictly higher server versionCode counts. For example, server 12
                        // against local 11 shows the update dialog, while 11 against 11 shows the
                        // up-to-date toast.
                        boolean shouldUpdate = localVersion != null && appVersion.getVersionCode() > localVersion.getVersionCode();

                        if (shouldUpdate) {
                            String title = getContext().getString(R.string.update_new_app_title);
                            String message = getContext().getString(R.string.update_new_app_found, appVersion.getVersionName());
                            showUpdateDialog(title, message);
                        } else {
                            Toast.makeText(getContext(), R.string.update_app_latest, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Coarse location goes through PermissionHelper and fine location through request code 0. Both
     * results arrive in onRequestPermissionsResult, which finishes the screen on a denial.
     */
    private void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.getInstance(getApplicationContext()).
                requestPermission(this,"android.permission.ACCESS_COARSE_LOCATION");
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    public void onBackPressedSupport() {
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

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Request code 2 is matched in onActivityResult. When the user comes back, onResume checks
        // location again and reopens settings if it is still off.
        startActivityForResult(intent, 2);
    }

    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Either provider is enough: network on with GPS off returns true.
        return networkEnabled || gpsEnabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case 2:// returning from the location settings screen
                return;
            default:
                break;
        }
        // Results other than the location settings return are passed on to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.monster_activity_main);
        this.context = this;
        // Created before any onPause can post to it. It uses the main looper.
        this.timeoutHandler = new TimeoutHandler(this);
        if (bundle == null) {
            loadRootFragment(R.id.fl_container, new ModelListSelectFragment());
        }
        setFragmentAnimator(new DefaultHorizontalAnimator());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bluetoothChecker = new BluetoothChecker(this);
        // Must stay paired with the unregister calls in onDestroy, which cover both the
        // configuration-change path and the final path.
        registerReceiver(bluetoothStateReceiver, createBluetoothStateFilter());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrarix.monsterble.alarm.ALARM_ALERT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, RECEIVER_NOT_EXPORTED stops other apps from delivering this
            // broadcast.
            registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, filter);
        }

        Logger.log("app version is " + AppUtil.getVersionName(this));

        requestLocationPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy hehhhhhhhh...");
        // A configuration change only recreates the activity: the manager and the process stay.
        if (isChangingConfigurations()) {
            unregisterReceiver(bluetoothStateReceiver);
            unregisterReceiver(alarmReceiver);
            return;
        }
        // Release has to come before the delayed kill so the manager shuts down while the process
        // still runs.
        MonsterBleManager.getInstance().release();
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(alarmReceiver);

        killHandler.sendEmptyMessageDelayed(1, 10);
    }

    /**
     * MAIN mode delivers on the UI thread, which showing the progress dialog needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventGetVersion(GetVersionEvent event) {
        showProgress(R.string.update_app_title, R.string.update_checking);

        // The server (host:port) is a setting, R.string.update_server unless the "updateServer" preference is set.
        String server = (String) PrefUtil.get(getContext(), "updateServer", getString(R.string.update_server));
        ANRequest.GetRequestBuilder request = NetworkClient.get("http://" + server + "/getSoftwareVersion.go");

        request.setPriority(Priority.LOW);

        request.build().getAsJSONObject(new JsonObjectListener() {
            @Override
            public void onError(ANError anError) {
                Logger.log("anError = " + anError);
                updateHandler.sendEmptyMessage(100);
            }

            @Override
            public void onResponse(JSONObject response) {
                Logger.log("response = " + response);
                // If "version" or "versionCode" is missing or of the wrong type, a JSONException
                // is thrown and the check reports failure with code 100.
                try {
                    String version = response.getString("version");
                    int versionCode = response.getInt("versionCode");

                    AppVersion appVersion = new AppVersion(version, versionCode);

                    updateHandler.obtainMessage(101, appVersion).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateHandler.sendEmptyMessage(100);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("onPause");
        // Subscription is renewed in onResume, but only on the branch where location is on.
        EventBus.getDefault().unregister(this);
        // 5 * 60 * 1000 is 300000 ms. A resume with location on removes the message before it
        // fires.
        timeoutHandler.sendEmptyMessageDelayed(CHECK_BLE_AFTER_SHOW, 5 * 60 * 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance(getApplicationContext()).
            onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Any result whose first entry is not granted, including an empty result from a cancelled
        // request, finishes the screen. This applies to both location requests.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume");
        // The location gate applies only from API 23. Below that, Bluetooth is checked directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(this)) {
            openLocationSettings();
        }else {
            timeoutHandler.removeMessages(CHECK_BLE_AFTER_SHOW);
            boolean isEnable = bluetoothChecker.isEnabled();
            boolean result = bluetoothChecker.isSupported();
            if (!result) {
                showBluetoothUnsupportedDialog();
            } else {
                if (!isEnable) {
                    bluetoothChecker.requestEnable(this);
                }
            }

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    /**
     * A static class holding a weak reference, so the pending five-minute message does not keep a
     * destroyed activity alive.
     */
    private static final class TimeoutHandler extends Handler {

        private final WeakReference<MonsterMainActivity> activityRef;

        private TimeoutHandler(MonsterMainActivity mainActivity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<MonsterMainActivity>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MonsterMainActivity activity = activityRef.get();
            // If the activity has been collected, the message is dropped and the manager is not
            // closed.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case CHECK_BLE_AFTER_SHOW:
                    MonsterBleManager.getInstance().close();
                    break;
                default:
                    break;
            }
        }
    }
}
