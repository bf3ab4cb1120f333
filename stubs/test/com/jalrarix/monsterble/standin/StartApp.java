/*
 * The start command: starts the app the way Android does, in Robolectric (the manifest's Application,
 * then the manifest's launcher activity, the main looper run past the 5 s splash) on a phone with
 * Bluetooth LE and location on and the permissions granted, with stand-in speakers (StandInSpeaker) in
 * range, and prints which screen is up at each step. On the first-use screen it presses Continue, as a
 * user does, so a fresh install reaches the model list; a model name as argument (e.g. RR4) is then
 * picked there, and the argument "update" taps the settings menu's version row instead (the update
 * check asks the version server, VersionServer, at R.string.update_server). After PAX600 it prints the
 * Pax screen's device list once its scan has found the speakers. A second argument "group" (after a
 * model of the group screen, e.g. RR4) walks on as a user does: waits for the scan's list, taps Kitchen
 * as Tx and Patio's Rx checkbox, presses "group selected" (printing the speakers' new group ids), lets
 * the app connect the group (pressing "configure group" if the group screen offers it) and prints the
 * tab screen's speakers, then taps Kitchen's model icon and prints its device page. The looper runs in
 * frames; each wait also lets real time pass for the GATT worker thread and gives up after its bound.
 * Run: mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.jalrarix.monsterble.standin.StartApp [-Dexec.args=RR4|update|PAX600|"RR4 group"]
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.MonsterFirstUseActivity;
import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.fragment.GroupFragment;
import com.jalrarix.monsterble.fragment.PaxGroupFragment;
import com.jalrarix.monsterble.fragment.RR4MainFragment;
import com.jalrarix.monsterble.fragment.TabMainFragment;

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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // as the surefire argLine in pom.xml sets them for the tests
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("startapp.model", args.length > 0 ? args[0] : "");
        System.setProperty("startapp.walk", args.length > 1 ? args[1] : "");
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
     * For the tests: the app's GATT queue runs on its own thread, so this lets it and the main looper
     * work (10 ms steps, at most 400) until the condition holds, and asserts that it does.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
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

    /**
     * Runs the main looper (100 ms frames, and 25 ms of real time each for the GATT worker thread) until
     * the condition holds, at most `seconds` of the looper's time; says whether it holds.
     */
    private static boolean waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            frames(100);
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) {
            System.out.println("  (not reached within " + seconds + " s)");
        }
        return condition.getAsBoolean();
    }

    private static Fragment fragment(Activity activity, Class<? extends Fragment> screen) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(screen.getName());
    }

    private static boolean isUp(Activity activity, Class<? extends Fragment> screen) {
        return fragment(activity, screen) != null && fragment(activity, screen).isVisible();
    }

    /** The screen's list (R.id.recyclerView), or null while the screen has no view. */
    private static ViewGroup list(Activity activity, Class<? extends Fragment> screen) {
        Fragment fragment = fragment(activity, screen);
        return fragment == null || fragment.getView() == null ? null
                : (ViewGroup) fragment.getView().findViewById(R.id.recyclerView);
    }

    /** The list's rows as shown: for each row the text of the first of these views it shows. */
    private static List<String> rows(ViewGroup list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            for (int id : ids) {
                View text = list.getChildAt(i).findViewById(id);
                if (text instanceof TextView && text.getVisibility() == View.VISIBLE) {
                    rows.add(((TextView) text).getText().toString());
                    break;
                }
            }
        }
        return rows;
    }

    /** The list's row whose view `id` shows this text, or null. */
    private static View row(ViewGroup list, int id, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The group screen as a user goes on from it, to the tab screen and Kitchen's device page. */
    private static void groupKitchenAndPatio(Activity activity, StandInSpeaker kitchen, StandInSpeaker patio)
            throws InterruptedException {
        int[] groupRow = {R.id.groupHeaderTitle, R.id.groupItemName, R.id.groupFooterText};
        ViewGroup list = list(activity, GroupFragment.class);
        boolean listed = waitUntil(15, () -> row(list, R.id.groupItemName, "Kitchen") != null
                && row(list, R.id.groupItemName, "Patio") != null);
        System.out.println("Scan listed: " + rows(list, groupRow));
        if (!listed) {
            return;
        }
        System.out.println("Tapping Kitchen as Tx");
        row(list, R.id.groupItemName, "Kitchen").findViewById(R.id.imgCheckBoxGroup).performClick();
        frames(300);
        System.out.println("  list: " + rows(list, groupRow));
        System.out.println("Tapping Patio's Rx checkbox");
        row(list, R.id.groupItemName, "Patio").findViewById(R.id.imgCheckBoxGroup).performClick();
        frames(300);
        System.out.println("  Patio checked: "
                + row(list, R.id.groupItemName, "Patio").findViewById(R.id.imgCheckBoxGroup).isSelected());
        String groupSelected = activity.getString(R.string.group_footer_type_group_selected);
        System.out.println("Pressing \"" + groupSelected + "\"");
        row(list, R.id.groupFooterText, groupSelected).findViewById(R.id.groupFooterText).performClick();
        waitUntil(60, () -> kitchen.getGroupId() == kitchen.getPid() && patio.getGroupId() == kitchen.getPid());
        System.out.println(String.format("  Kitchen: id %06X, group %06X; Patio: id %06X, group %06X",
                kitchen.getPid(), kitchen.getGroupId(), patio.getPid(), patio.getGroupId()));
        // the app then connects the group by itself, as "configure group" does; a user presses that
        // button only if the group screen stays up with it
        String configure = activity.getString(R.string.group_footer_type_configure_group);
        System.out.println("  list: " + rows(list, groupRow) + "; the app connects the group");
        if (!waitUntil(30, () -> isUp(activity, TabMainFragment.class))
                && row(list, R.id.groupFooterText, configure) != null) {
            System.out.println("Pressing \"" + configure + "\"");
            row(list, R.id.groupFooterText, configure).findViewById(R.id.groupFooterText).performClick();
        }
        boolean tab = waitUntil(60, () -> isUp(activity, TabMainFragment.class) && kitchen.isConnected()
                && patio.isConnected() && row(list(activity, TabMainFragment.class), R.id.txtName, "Kitchen") != null);
        System.out.println("Screen up: " + screenOf(activity));
        if (!tab) {
            return;
        }
        ViewGroup speakers = list(activity, TabMainFragment.class);
        System.out.println("  speakers: " + rows(speakers, R.id.txtName));
        System.out.println("Tapping Kitchen's model icon");
        row(speakers, R.id.txtName, "Kitchen").findViewById(R.id.imgModel).performClick();
        waitUntil(10, () -> isUp(activity, RR4MainFragment.class));
        System.out.println("Screen up: " + screenOf(activity));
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
        StandInSpeaker kitchen = StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Kitchen", "00:11:22:33:44:55", -50);
        StandInSpeaker patio = StandInSpeaker.inRange(app, StandInSpeaker.RR4, "Patio", "00:11:22:33:44:56", -62);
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
                ViewGroup pax = list(activity, PaxGroupFragment.class);
                if (pax != null) {
                    waitUntil(30, () -> !rows(pax, R.id.txtName).isEmpty());
                    System.out.println("  devices: " + rows(pax, R.id.txtName));
                } else if (System.getProperty("startapp.walk", "").equals("group")) {
                    groupKitchenAndPatio(activity, kitchen, patio);
                }
            }
        }
    }
}
