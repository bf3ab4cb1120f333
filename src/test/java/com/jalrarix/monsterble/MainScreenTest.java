/*
 * Robolectric tests of the main activity. They cover the model list and the group screen it opens,
 * the settings popup's contact and update rows, and alarms that send a command to a connected
 * speaker. MonsterBleManager.getInstance() is shared, so a test sets the product model and group
 * it needs. VersionServer answers version checks at an address the app reads from the updateServer
 * preference.
 */
package com.jalrarix.monsterble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.alarm.AlarmScheduler;
import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.fragment.GroupFragment;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.jalrarix.monsterble.standin.VersionServer;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterProductModelAttr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import lib.util.common.PrefUtil;

/** The main screen as the app reaches it: model list, settings menu, update check, alarms. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MonsterMainActivity> controller;
    private MonsterMainActivity main;
    private VersionServer server;

    private void openMain() {
        controller = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = controller.get();
        // Runs the queued main-looper tasks so the first screen is laid out before the test reads
        // its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // A server is running only in the update test; it is stopped before the activity is
        // destroyed.
        if (server != null) {
            server.stop();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 steps of 10 ms looper time plus a 10 ms real sleep, about five seconds of
        // each. The assertion after the loop fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            StartApp.frames(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private TextView settingsRow(int id) {
        main.findViewById(R.id.toolbarSettings).performClick();
        // Each call clicks the toolbar button again and takes the newest popup from the
        // application shadow, so every row is read from a fresh menu.
        PopupWindow popup = shadowOf((Application) main.getApplicationContext()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (TextView) popup.getContentView().findViewById(id);
    }

    @Test
    public void modelListOpensAndPickingAModelSetsItOnTheManager() throws Exception {
        StandInSpeaker.inRange(StartApp.phone(true), StandInSpeaker.RR4, "Kitchen", "00:11:22:33:44:01", -50);
        openMain();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // every model but PA, PAX600 first, RR4 fourth
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals(MonsterProductModelAttr.RR4, MonsterBleManager.getInstance().getProductModel());
        StartApp.frames(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(GroupFragment.class.getName()).isVisible());

        // a rotation recreates the screen; the app keeps its Bluetooth manager and the speakers it found
        waitUntil(() -> MonsterBleManager.getInstance().getProfileById("00:11:22:33:44:01") != null);
        controller.recreate();
        main = controller.get();
        StartApp.frames(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(GroupFragment.class.getName()).isVisible());
        assertNotNull(MonsterBleManager.getInstance().getProfileById("00:11:22:33:44:01"));
    }

    @Test
    public void contactUsSendsAMail() {
        StartApp.phone(true);
        openMain();
        settingsRow(R.id.txtContactUs).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void updateCheckOffersANewerVersionAndSaysLatestForTheSame() throws Exception {
        StartApp.phone(true);
        openMain();
        // The local versionCode sets both rounds: the server first offers one higher, then the
        // same.
        int local = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;

        server = new VersionServer(0, "9.9", local + 1);
        // The server's address is saved under updateServer, which points the update check at this
        // server.
        PrefUtil.put(main, "updateServer", server.getAddress());
        settingsRow(R.id.txtFirmware).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.update_new_app_found, "9.9"),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.dismiss();
        server.stop();

        server = new VersionServer(0, "1.0", local);
        PrefUtil.put(main, "updateServer", server.getAddress());
        settingsRow(R.id.txtFirmware).performClick();
        // When the version is the same, the app shows a toast instead of a dialog.
        waitUntil(() -> main.getString(R.string.update_app_latest).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void firedAlarmStartsOnTheSavedSpeakerWithItsBuzzer() throws Exception {
        Application app = StartApp.phone(true);
        MonsterBleManager ble = MonsterBleManager.getInstance();
        // The model and group are set on the shared manager before scanning, and withIds makes
        // this speaker the tx of group 0x112233, so the scan connects it.
        ble.setProductModel(MonsterProductModelAttr.RetroAndDecora);
        StandInSpeaker speaker = StandInSpeaker.inRange(app, StandInSpeaker.DECORA, "Bedroom", "00:11:22:33:44:77", -50)
                .withIds(0x112233, 0x112233);
        ble.selectGroup(0x112233);
        ble.startScan();
        waitUntil(() -> ble.isConnected(speaker.getAddress()));
        // The saved alarm address is the speaker the alarm command is sent to.
        ble.setSavedAlarmAddress(app, speaker.getAddress());
        openMain();

        AlarmScheduler scheduler = new AlarmScheduler(app);
        Alarm alarm = new Alarm();
        alarm.label = "Alarm 3";
        alarm.enabled = true;
        // Setting the next hour keeps the alarm in the future; % 24 turns hour 23 into 0.
        alarm.hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
        alarm.alert = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_sound_2);
        scheduler.addAlarm(alarm);
        Alarm noNumber = new Alarm();
        noNumber.label = "Wake up";
        noNumber.enabled = true;
        scheduler.addAlarm(noNumber);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each addAlarm scheduled one alarm, so there are two.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            // Scheduled alarms are matched by the ALARM_ID extra in their saved intent; -1 means
            // the extra is absent.
            if (shadowOf(scheduled.operation).getSavedIntent().getLongExtra(AlarmScheduler.ALARM_ID, -1) == noNumber.id) {
                alarms.fireAlarm(scheduled);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second after the "Wake up" alarm fires, its label with no number has sent the
        // speaker no UART command.
        assertNull(speaker.getLastUartCommand());

        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getSavedIntent().getLongExtra(AlarmScheduler.ALARM_ID, -1) == alarm.id) {
                alarms.fireAlarm(scheduled);
            }
        }
        waitUntil(() -> speaker.getLastUartCommand() != null);
        // The command is compared byte for byte; its 3 matches the number in the label "Alarm 3".
        assertArrayEquals(new byte[]{0x06, 3, 2}, speaker.getLastUartCommand());
        // a once-only alarm is switched off after it went off
        assertFalse(Alarm.getAlarm(app.getContentResolver(), alarm.id).enabled);
    }
}
