/*
 * Starts the splash activity and the first-use screen under Robolectric on a phone prepared by
 * StartApp.phone, and checks where each one sends the user. splashRoute builds the splash, moves
 * the main looper's clock on 5.6 s so its delayed work runs, and returns the activity the splash
 * launched. The shared controller field holds whichever activity was built last, so tearDown can
 * pause, stop and destroy it. Permission answers and the Bluetooth enable result are fed in by
 * hand through Robolectric shadows. ExitTrap turns the app's System.exit into a caught exception
 * whose status the test can read.
 */
package com.jalrarix.monsterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.time.Duration;

import com.jalrarix.monsterble.standin.StartApp;

import lib.util.common.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Reassigned by every build; tearDown only closes the last one, so a test that builds twice
     * destroys the first itself.
     */
    private ActivityController<?> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private Intent splashRoute() {
        controller = Robolectric.buildActivity(ActivityLoadingFirst.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5600));
        // Fails here if the splash is still open after the 5.6 s.
        assertTrue(controller.get().isFinishing());
        // Pops the first recorded start; null if the splash launched nothing.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void splashRoutesToFirstUseOnFreshInstallAndToMainAfterwards() {
        Application app = StartApp.phone(true);
        assertEquals(MonsterFirstUseActivity.class.getName(), splashRoute().getComponent().getClassName());

        // Closes the first splash before splashRoute overwrites controller, since tearDown only
        // reaches the second.
        controller.destroy();
        // With the flag false the next splash goes to the main screen; the first-use test below
        // shows the Continue button writing the same key.
        PrefUtil.put(app, "isFirstEnterGroup", false);
        assertEquals(MonsterMainActivity.class.getName(), splashRoute().getComponent().getClassName());
    }

    @Test
    public void permissionsGrantedAtTheRequestLeaveTheSplashOnce() {
        Application app = StartApp.phone(true);
        String[] bluetooth = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE};
        // With the Bluetooth runtime permissions denied, the splash asks for them during setup.
        shadowOf(app).denyPermissions(bluetooth);
        controller = Robolectric.buildActivity(ActivityLoadingFirst.class).setup();
        ActivityLoadingFirst splash = (ActivityLoadingFirst) controller.get();
        // Robolectric records the permission request as a started activity; popping it here leaves
        // the splash's route as the next entry.
        shadowOf(splash).getNextStartedActivity(); // the permission request

        // the request's answer comes while the splash is paused, and it resumes after
        shadowOf(app).grantPermissions(bluetooth);
        controller.pause();
        // new int[3] is three zeros, and zero is PackageManager.PERMISSION_GRANTED, so all three
        // permissions come back granted.
        splash.onRequestPermissionsResult(1259, bluetooth, new int[3]);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));

        assertEquals(MonsterFirstUseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Null proves the answer and the resume together started the first-use screen only once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalEndsTheApp() {
        StartApp.phone(false);
        controller = Robolectric.buildActivity(ActivityLoadingFirst.class).setup();
        Activity splash = (Activity) controller.get();
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        ExitTrap trap = new ExitTrap();
        // Installed only around the cancelled result, so no other code runs under it.
        System.setSecurityManager(trap);
        try {
            // A cancelled result answers the enable request as a refusal.
            shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        } catch (RuntimeException expected) {
            // the app's System.exit, stopped by the trap
        } finally {
            // Removed in finally so later tests run without the trap, even if the result handling
            // throws something else.
            System.setSecurityManager(null);
        }
        // Null here would mean System.exit was never reached.
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstUseContinueStoresTheFlagAndOpensMain() {
        Application app = StartApp.phone(true);
        controller = Robolectric.buildActivity(MonsterFirstUseActivity.class).setup();
        Activity firstUse = (Activity) controller.get();
        // Runs what setup left queued on the main looper before the click.
        shadowOf(Looper.getMainLooper()).idle();

        firstUse.findViewById(R.id.btnContinue).performClick();

        // The default true comes back only if the key is absent, so false proves the click stored
        // false.
        assertEquals(false, PrefUtil.get(app, "isFirstEnterGroup", true));
        assertEquals(MonsterMainActivity.class.getName(),
                shadowOf(firstUse).getNextStartedActivity().getComponent().getClassName());
        assertTrue(firstUse.isFinishing());
    }

    /** Stops System.exit (the app's way of ending) and keeps its status. */
    static final class ExitTrap extends SecurityManager {
        /**
         * Written in checkExit and read by the test after the exit attempt; null until then.
         */
        volatile Integer status;

        /**
         * Empty checks let every other permission pass, so only exit is stopped and
         * System.setSecurityManager(null) can remove the trap.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // The exception unwinds the exit call back into the test's catch, so the JVM keeps
            // running.
            throw new SecurityException("System.exit(" + status + ")");
        }
    }
}
