/*
 * Sets up the process at launch: it initialises the alarm helper and the shared BLE manager with
 * the application context before any activity runs. It then configures the SDK agent with the
 * package name, the installed version name and a fixed channel.
 */
package com.jalrarix.monsterble;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import lib.sdk.service.core.SdkAgent;
import lib.util.common.Logger;

import com.jalrarix.monsterble.alarm.helper.AlarmHelper;
import com.ti.ble.protocol.MonsterBleManager;

public class RootApplication extends Application {

    private String getVersionName() {
        // The fallback name is used only when the package lookup throws.
        String versionName = "1.01";
        PackageManager manager = getApplicationContext().getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("RootApplication onCreate");
        AlarmHelper.getInstance().init(getApplicationContext());
        // Using the application context means the manager does not hold onto any activity.
        MonsterBleManager.getInstance().init(getApplicationContext());

        SdkAgent.Options config = new SdkAgent.Options(getApplicationContext());
        config.setPackageName(getApplicationContext().getPackageName());
        config.setVersion(getVersionName());
        config.setChannel("Google");

        SdkAgent.init(getApplicationContext(), "YOUR_APP_ID", false, config);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.log("RootApplication onTerminate");
        // Android calls onTerminate only in emulated process environments, so
        // MonsterMainActivity.onDestroy also releases the manager.
        MonsterBleManager.getInstance().release();
    }
}
