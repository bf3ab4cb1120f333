package support.ble.scan.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Answers whether this phone has Bluetooth LE and whether it is switched on, and asks the user to
 * switch it on.
 */
public class BluetoothChecker {
    public static final int REQUEST_ENABLE_BT = 1;

    private final Context context;

    public BluetoothChecker(Context context) {
        this.context = context;
    }

    BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * The phone has a Bluetooth adapter.
     */
    public boolean isAvailable() {
        return getAdapter() != null;
    }

    /**
     * The phone has a Bluetooth adapter and supports Bluetooth LE.
     */
    public boolean isSupported() {
        return isAvailable() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The answer comes back in the activity's onActivityResult with REQUEST_ENABLE_BT.
     */
    public void requestEnable(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }
}
