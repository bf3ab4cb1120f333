package com.jalrarix.monsterble.standin;

/*
 * Stand-in for the phone's side of Bluetooth under Robolectric, which the speaker stand-in needs: the
 * adapter switched on, and the app's bound services (BluetoothLeService, MeshService) created so that the
 * app's bindService reaches them as it does on a phone (Robolectric binds to nothing by itself).
 */

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public final class StandInPhone {

    private StandInPhone() {
    }

    @SafeVarargs
    public static void bluetoothOn(Application app, Class<? extends Service>... boundServices) {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothAdapter adapter = Shadow.extract(manager.getAdapter());
        adapter.setEnabled(true);
        ShadowApplication shadowApp = Shadow.extract(app);
        for (Class<? extends Service> serviceClass : boundServices) {
            Intent intent = new Intent(app, serviceClass);
            Service service = Robolectric.setupService(serviceClass);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }
}
