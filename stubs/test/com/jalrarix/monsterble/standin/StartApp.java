/*
 * The start command: starts the app the way Android does, in Robolectric (the manifest's Application,
 * then the manifest's launcher activity, the main looper run past the 5 s splash) on a phone with
 * Bluetooth LE and location on and the permissions granted, with stand-in speakers (StandInSpeaker) in
 * range, and prints which screen is up at each step. On the first-use screen it presses Continue, as a
 * user does, so a fresh install reaches the model list; a model name as argument (e.g. RR4) is then
 * picked there, and the argument "update" taps the settings menu's version row instead (the update
 * check asks the version server, VersionServer, at R.string.update_server).
 * Run: mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.jalrarix.monsterble.standin.StartApp [-Dexec.args=RR4|update]
 */
package com.jalrarix.monsterble.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.MonsterFirstUseActivity;
import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // as the surefire argLine in pom.xml sets them for the tests
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("startapp.model", args.length > 0 ? args[0] : "");
        org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone: Bluetooth LE (on or off), location on, the app's permissions granted. */
    public static Application phone(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /**
     * Runs the main looper for ms of time in 16 ms frames. Unlike idleFor, this ends when a view
     * animation reposts itself at once (the pull-to-refresh header's scroller does): the clock moves on
     * between frames.
     */
    public static void frames(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The activity and, in a fragment host, its fragment on top. */
    private static String screenOf(Activity activity) {
        String name = activity.getClass().getSimpleName();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    name += " > " + fragment.getClass().getSimpleName();
                }
            }
        }
        return name;
    }

    @Test
    public void start() throws Exception {
        Application app = phone(true);
        System.out.println("Application: " + app.getClass().getName());
        StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Kitchen", "00:11:22:33:44:55", -50);
        StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Patio", "00:11:22:33:44:56", -62);
        StandInSpeaker.inRange(app, StandInSpeaker.PAX600, "Garage", "00:11:22:33:44:57", -55);
        System.out.println("Stand-in speakers in range: Kitchen (RR4), Patio (RR4), Garage (PAX600)");

        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("Screen up: " + screenOf(activity));
        frames(5600);
        activity = launch(shadowOf(activity).getNextStartedActivity());
        System.out.println("Screen up: " + screenOf(activity));

        if (activity instanceof MonsterFirstUseActivity) {
            System.out.println("Pressing Continue");
            activity.findViewById(R.id.btnContinue).performClick();
            frames(500);
            activity = launch(shadowOf(activity).getNextStartedActivity());
            System.out.println("Screen up: " + screenOf(activity));
        }
        if (activity instanceof MonsterMainActivity) {
            ListView list = (ListView) activity.findViewById(R.id.listView);
            ListAdapter models = list.getAdapter();
            String model = System.getProperty("startapp.model", "");
            int pick = -1;
            for (int i = 0; i < models.getCount(); i++) {
                System.out.println("  model row " + i + ": " + models.getItem(i));
                if (!model.isEmpty() && models.getItem(i).toString().startsWith("modeName = " + model + ",")) {
                    pick = i;
                }
            }
            if (model.equals("update")) {
                System.out.println("Tapping settings, then the version row");
                activity.findViewById(R.id.toolbarSettings).performClick();
                PopupWindow menu = shadowOf(app).getLatestPopupWindow();
                menu.getContentView().findViewById(R.id.txtFirmware).performClick();
                for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null
                        && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                    frames(16);
                    Thread.sleep(10);
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println(dialog instanceof AlertDialog
                        ? "Dialog up: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                        : "Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (pick >= 0) {
                System.out.println("Picking " + model);
                list.performItemClick(models.getView(pick, null, list), pick, pick);
                frames(3000);
                System.out.println("Screen up: " + screenOf(activity));
            }
        }
    }
}
