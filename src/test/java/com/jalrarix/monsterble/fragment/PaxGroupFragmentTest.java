/*
 * Opens the real main activity, picks the first entry of its model list and drives the PAX600
 * group screen that appears. Each action is checked against speakers in range. Each test creates
 * the app with StartApp.phone, then the speakers, then calls openWithSpeakers. That helper waits
 * for the rows and for the manager to give every listed device a nonzero sequence before any tap.
 * The main looper is run by hand in small steps, with real sleeps in between, because the
 * Bluetooth worker runs on real time while the screen's timers run on looper time. Rows are found
 * by their name text, and views by id in the screen's layout.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The PAX600 group screen as the app opens it (model list, PAX600), against stand-in PAX600 speakers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PaxGroupFragmentTest {

    private ActivityController<MonsterMainActivity> controller;
    private MonsterMainActivity main;
    private PaxGroupFragment screen;
    /**
     * Set at the start of each test. speaker() and sourcePopup() read it, so it must be set before
     * they are called.
     */
    private Application app;

    @After
    public void tearDown() {
        // Stays null if the test fails before open() builds the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private StandInSpeaker speaker(String name, int last) {
        // The speakers differ only in the last address byte, written as two hex digits: 1 gives
        // 00:11:22:33:44:01.
        return StandInSpeaker.inRange(app, StandInSpeaker.PAX600, name, String.format("00:11:22:33:44:%02X", last), -50);
    }

    /** Main screen, PAX600 picked in the model list; the screen scans by itself a second later. */
    private void open() {
        controller = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = controller.get();
        idle(100);
        ListView models = (ListView) main.findViewById(R.id.listView);
        // Clicks position 0 of the model list through a view taken from its adapter.
        models.performItemClick(models.getAdapter().getView(0, null, models), 0, 0);
        idle(100);
        // The screen is found by its class name used as the fragment tag. The assert stops the
        // test early if the click did not add it.
        screen = (PaxGroupFragment) main.getSupportFragmentManager().findFragmentByTag(PaxGroupFragment.class.getName());
        assertTrue(screen != null);
    }

    /** Runs the main looper for `ms` of its time, 10 ms a step, at most 100 tasks a step. */
    private static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 10) {
            // At most 100 tasks per step, so a task that keeps posting itself cannot hang the
            // loop. The clock then moves 10 ms whether or not tasks remain. With ms = 25 there are
            // three steps (t = 0, 10, 20), so the clock advances 30 ms.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /**
     * Runs the main looper (50 ms a step) until the condition holds, at most `seconds` of its time. Each
     * step also lets 25 ms of real time pass: the Bluetooth service's worker thread sends one queued
     * read or write every 180 ms of real time.
     */
    private static void waitUntil(int seconds, BooleanSupplier condition) {
        // 20 steps per second of looper time: 10 seconds gives 200 steps of 50 ms, plus about 5 s
        // of real sleep. The condition is checked once more after the loop, so a timeout fails the
        // test.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            idle(50);
            sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    private List<String> rows() {
        // Only row views currently attached are read. The tall screen set in the class's
        // qualifiers leaves room for the listed speakers.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return rows;
    }

    private View row(String name) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            // The name must match the row's text exactly. contentEquals compares it with the
            // CharSequence directly.
            if (name.contentEquals(((TextView) row.findViewById(R.id.txtName)).getText())) {
                return row;
            }
        }
        throw new AssertionError(name + " not in " + rows());
    }

    /** The screen with the speakers listed once its scan and sync are done. */
    private void openWithSpeakers(int count) {
        open();
        // Gives the scan up to 60 seconds of looper time to list exactly count rows.
        waitUntil(60, () -> rows().size() == count);
        // the verify loop re-reads each speaker every 500 ms until it has a verdict; writes wait behind
        // those reads in the worker's queue (or are dropped from it), so the test starts once they are done
        waitUntil(45, () -> verdicts() == count);
        // Forty steps of 50 ms looper time and 50 ms real sleep: two seconds of each.
        for (int i = 0; i < 40; i++) {
            idle(50);
            sleep(50);
        }
    }

    private int verdicts() {
        int count = 0;
        for (BleDevice device : MonsterBleManager.getInstance().getDeviceInfo().getDevicesSortedByName()) {
            // A device counts once its sequence is above zero. The first test expects sequence 1
            // for each accepted speaker.
            count += device.getSequence() > 0 ? 1 : 0;
        }
        return count;
    }

    /** A tap on the row's next button opens that speaker's page. */
    private void openPage(String name) {
        row(name).findViewById(R.id.bluetooth_middleitem_nextBtn).performClick();
        idle(300);
    }

    private void click(int id) {
        view(id).performClick();
        idle(300);
    }

    private PopupWindow sourcePopup() {
        click(R.id.imgSource);
        // The source icon opens a popup. The shadow application returns the most recent one shown.
        return shadowOf(app).getLatestPopupWindow();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Casting lets values above 0x7F be written as plain ints. For example, 0x90 is stored
            // as -112.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void aScanListsTheConnectedSpeakersAndTheVerifyLoopAcceptsThemAfterItsRereads() {
        // StartApp.phone must run before the speakers are created, because speaker() reads app.
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        StandInSpeaker attic = speaker("Attic", 2);
        openWithSpeakers(2);
        // Rows come sorted by name, so Attic comes first even though it was created second.
        assertEquals(List.of("Attic", "Kitchen"), rows());
        // the stand-in's state fails the nibble check (its gain byte is 0): the loop has re-read it 14 times,
        // 500 ms apart, then accepted it unchecked; it stays connected
        for (StandInSpeaker speaker : List.of(kitchen, attic)) {
            BleDevice device = MonsterBleManager.getInstance().getProfileById(speaker.getAddress());
            assertEquals(14, device.getRssiValue());
            assertEquals(1, device.getSequence());
            assertTrue(speaker.isConnected());
        }
    }

    @Test
    public void groupVolumeReachesEverySpeakerADevicesVolumeAndMuteOnlyThatOne() {
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        StandInSpeaker attic = speaker("Attic", 2);
        openWithSpeakers(2);
        // The group's add button brings both speakers to 32.
        click(R.id.volumeAdd270);
        waitUntil(10, () -> kitchen.getVolume() == 32 && attic.getVolume() == 32);

        openPage("Kitchen");
        // On Kitchen's page the same ids act on Kitchen alone.
        click(R.id.volumeSub270);
        waitUntil(10, () -> kitchen.getVolume() == 0);
        // Gives any stray write to Attic over two seconds to arrive before checking that it kept
        // 32.
        idle(2100);
        assertEquals(32, attic.getVolume());
        click(R.id.volumeAdd270);
        waitUntil(10, () -> kitchen.getVolume() == 32);
        // mute sets the top bit over the stored level
        idle(2100);
        ((CheckBox) view(R.id.checkboxMute)).setChecked(true);
        // 0x80 | 32 is 160: bit 7 set, with the level 32 kept below it.
        waitUntil(10, () -> kitchen.getVolume() == (0x80 | 32));
        assertEquals(32, attic.getVolume());
    }

    @Test
    public void eqPresetAndLightModeReachTheSpeaker() {
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        openWithSpeakers(1);
        openPage("Kitchen");
        click(R.id.imgEQ);
        assertEquals(View.VISIBLE, view(R.id.page_eq).getVisibility());
        click(R.id.btnEQ3);
        // EQ preset 3 lands in byte 0 of the speaker's eq state.
        waitUntil(10, () -> kitchen.getEq()[0] == 3);

        click(R.id.imgLighting);
        assertEquals(View.VISIBLE, view(R.id.page_light).getVisibility());
        click(R.id.lightctlmode_btn4);
        // Light mode 4 lands in byte 5. The on/off button then sets that byte to 0.
        waitUntil(10, () -> kitchen.getLight()[5] == 4);
        click(R.id.lightctlmode_onoff_btn);
        waitUntil(10, () -> kitchen.getLight()[5] == 0);
    }

    @Test
    public void auxInAndUsbFromTheSourcePopupSwitchTheSourceAndThePageAndThePlayerTakesItsCommands() {
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        openWithSpeakers(1);
        openPage("Kitchen");
        // A freshly opened page shows its Bluetooth sub-page.
        assertEquals(View.VISIBLE, view(R.id.page_bt).getVisibility());

        sourcePopup().getContentView().findViewById(R.id.txtAuxin).performClick();
        idle(300);
        // AUX gives status 0x82. The page then shows its EQ panel and the AUX source label.
        waitUntil(10, () -> kitchen.getSourceStatus() == 0x82);
        assertEquals(View.VISIBLE, view(R.id.page_eq).getVisibility());
        assertEquals("Audio Source: AUX", ((TextView) view(R.id.bluetooth_middleitem_source5)).getText().toString());

        sourcePopup().getContentView().findViewById(R.id.txtUSBPlayer).performClick();
        idle(300);
        waitUntil(10, () -> kitchen.getSourceStatus() == 0x88);
        assertEquals(View.VISIBLE, view(R.id.page_usb).getVisibility());
        // The same play/pause button sends 10 01 on the first tap and 10 02 on the second.
        click(R.id.playpause_btn4);
        waitUntil(10, () -> Arrays.equals(bytes(0x10, 0x01), kitchen.getLastUartCommand()));
        click(R.id.playpause_btn4);
        waitUntil(10, () -> Arrays.equals(bytes(0x10, 0x02), kitchen.getLastUartCommand()));
        click(R.id.usbrepeatall_btn4);
        // Repeat-all sends three bytes: 10 05 00.
        waitUntil(10, () -> Arrays.equals(bytes(0x10, 0x05, 0x00), kitchen.getLastUartCommand()));
    }

    @Test
    public void fmTuningAndAPresetRecallReachTheSpeaker() {
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        openWithSpeakers(1);
        openPage("Kitchen");
        sourcePopup().getContentView().findViewById(R.id.txtFM).performClick();
        idle(300);
        waitUntil(10, () -> kitchen.getSourceStatus() == 0x84);
        assertEquals(View.VISIBLE, view(R.id.page_fm).getVisibility());

        CircularSeekBar dial = (CircularSeekBar) view(R.id.seekbarFMAM);
        dragTo(dial, dial.getWidth() - 1, dial.getHeight() / 2f);
        // The frequency is 875 plus the dial's progress, so progress 100 gives 975.
        final int stored = 875 + dial.getProgress();
        waitUntil(10, () -> kitchen.getFmFrequency() == stored);
        // a tap on preset 2 stores the station, the heart's list recalls it
        click(R.id.btn2);
        // A tap at the bottom edge moves off the stored station. The wait confirms the speaker
        // left it.
        dragTo(dial, dial.getWidth() / 2f, dial.getHeight() - 1);
        waitUntil(10, () -> kitchen.getFmFrequency() != stored);
        click(R.id.imgHeart);
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 is the second preset, the one btn2 stored.
        shadowOf(presets.getListView()).performItemClick(1);
        idle(300);
        waitUntil(10, () -> kitchen.getFmFrequency() == stored);
    }

    @Test
    public void twsPairingSendsItsCommandWhenTheFlagsSayUnpaired() {
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        StandInSpeaker attic = speaker("Attic", 2);
        openWithSpeakers(2);
        // Bluetooth source, no TWS in the flags: the row's button opens the pairing overlay, Sync sends 90 01
        row("Kitchen").findViewById(R.id.bluetooth_item_bottom_twxBtn).performClick();
        idle(300);
        assertEquals(View.VISIBLE, view(R.id.twsPairing_Dlg_lyt).getVisibility());
        click(R.id.tws_sync_btn);
        // Sync sends 90 01 01 and hides the overlay.
        waitUntil(10, () -> Arrays.equals(bytes(0x90, 0x01, 0x01), kitchen.getLastUartCommand()));
        assertEquals(View.GONE, view(R.id.twsPairing_Dlg_lyt).getVisibility());

        // with "do not show" the page's button sends it at once
        row("Attic").findViewById(R.id.bluetooth_item_bottom_twxBtn).performClick();
        idle(300);
        click(R.id.checkBox_btn);
        click(R.id.tws_cancel_btn);
        openPage("Attic");
        // With the overlay turned off, the page's own TWS button sends the command without showing
        // it.
        click(R.id.bluetooth_item_bottom_twxBtn2);
        assertEquals(View.GONE, view(R.id.twsPairing_Dlg_lyt).getVisibility());
        waitUntil(10, () -> Arrays.equals(bytes(0x90, 0x01, 0x01), attic.getLastUartCommand()));
    }

    @Test
    public void theRowsOnlineButtonTogglesStandbyAndRenameReachesTheSpeaker() {
        app = StartApp.phone(true);
        StandInSpeaker kitchen = speaker("Kitchen", 1);
        openWithSpeakers(1);
        // The online button toggles power: the first press turns the speaker off, and the second,
        // half a second later, turns it on again.
        row("Kitchen").findViewById(R.id.bluetooth_item_bottom_onlineBtn).performClick();
        waitUntil(10, () -> !kitchen.isPowerOn());
        idle(500);
        row("Kitchen").findViewById(R.id.bluetooth_item_bottom_onlineBtn).performClick();
        waitUntil(10, kitchen::isPowerOn);

        // A long press on the row's name opens the rename dialog.
        row("Kitchen").findViewById(R.id.txtName).performLongClick();
        idle(300);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editNewName)).setText("Garage");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(10, () -> "Garage".equals(kitchen.getName()));
        // The row shows the new name once the speaker has taken it.
        assertEquals(List.of("Garage"), rows());
    }

    private static void dragTo(CircularSeekBar dial, float x, float y) {
        // A tap at one point on the dial, then 300 ms of looper time for the page to send the
        // frequency.
        long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }
}
