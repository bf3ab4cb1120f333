/*
 * Drives the platform LE scanner for one ScanCallback. setScanning starts an unfiltered
 * low-latency scan or stops it, and keeps a flag so a second start does not register the callback
 * twice. A timed scan ends through stopRunnable, which is posted on the main looper.
 */
package support.ble.scan.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import lib.util.common.Logger;

/**
 * Starts and stops the Bluetooth LE scan that feeds one ScanCallback.
 */
public class BleScanner {
    private final ScanCallback callback;
    private final BluetoothChecker checker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The flag reflects only scans started here. It drops to false whenever the adapter or LE
     * scanner is missing or a scan call is refused.
     */
    private boolean scanning = false;

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            setScanning(-1, false);
        }
    };

    public BleScanner(ScanCallback callback, BluetoothChecker checker) {
        this.callback = callback;
        this.checker = checker;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts (enable) or stops the scan. A started scan stops by itself after `durationMs` when that
     * is positive; -1 scans until stopped. Does nothing while Bluetooth is off.
     */
    public synchronized void setScanning(int durationMs, boolean enable) {
        // Every call first cancels any pending timed stop. With setScanning(10000, true) called
        // twice five seconds apart, the scan ends ten seconds after the second call. With -1, no
        // stop is posted.
        handler.removeCallbacks(stopRunnable);
        BluetoothAdapter adapter = checker == null ? null : checker.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            scanning = false;
            return;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            scanning = false;
            return;
        }
        try {
            if (enable) {
                if (!scanning) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    // A null filter list sends every advert to the callback.
                    leScanner.startScan(null, settings, callback);
                    scanning = true;
                }
                if (durationMs > 0) {
                    handler.postDelayed(stopRunnable, durationMs);
                }
            } else if (scanning) {
                leScanner.stopScan(callback);
                scanning = false;
            }
        } catch (SecurityException e) {
            Logger.warn("scan not permitted: " + e.getMessage());
            scanning = false;
        }
    }
}
