/*
 * Checks DecoraMainFragment end to end. open connects a Decora StandInSpeaker through the shared
 * MonsterBleManager before the activity starts, starts TabMainFragment straight from
 * ModelListSelectFragment, then taps the single speaker row's icon to reach the page. Tests press
 * views on the page, on its clock and EQ child fragments or in the DecoraAlarmFragment editor, and
 * wait for the speaker's recorded clock, alarm, EQ, volume or UART bytes to change. App alarms are
 * also checked in the content provider and in Robolectric's AlarmManager, where one is fired by
 * hand. Fragments are found by their class-name tag, and tearDown destroys the activity and
 * releases the BLE manager singleton, which outlives each test.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.alarm.AlarmScheduler;
import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.jalrarix.monsterble.view.NumberPickerView;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterProductModelAttr;

import io.apptik.widget.MultiSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.yokeyword.fragmentation.SupportFragment;

/** The Decora page against a stand-in Decora speaker, opened by its icon on the tab screen of the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DecoraMainFragmentTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final int GROUP = 0x112266;

    /**
     * The singleton is shared across tests, hence the release in tearDown.
     */
    private final MonsterBleManager ble = MonsterBleManager.getInstance();
    private ActivityController<MonsterMainActivity> controller;
    private MonsterMainActivity main;
    private StandInSpeaker speaker;
    private DecoraMainFragment page;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ble.release();
    }

    /**
     * The app with a connected Decora speaker; the tab screen as the group screen starts it, then the
     * speaker's icon tapped there.
     */
    private void open() throws Exception {
        Application app = StartApp.phone(true);
        ble.setProductModel(MonsterProductModelAttr.RetroAndDecora);
        speaker = StandInSpeaker.inRange(app, StandInSpeaker.DECORA, "Bedroom", ADDRESS, -50).withIds(GROUP, GROUP);
        // The group is selected before scanning, and the wait below holds until the speaker at
        // ADDRESS is connected, so the activity starts with a live connection.
        ble.selectGroup(GROUP);
        ble.startScan();
        waitUntil(() -> ble.isConnected(ADDRESS));
        controller = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = controller.get();
        idle(100);
        // Starts the tab screen directly instead of through the group screen's configure button.
        fragment(ModelListSelectFragment.class).start(new TabMainFragment());
        waitUntil(() -> speakerRows() != null && speakerRows().getChildCount() == 1);
        speakerRows().getChildAt(0).findViewById(R.id.imgModel).performClick();
        waitUntil(() -> fragment(DecoraMainFragment.class) != null && fragment(DecoraMainFragment.class).isVisible());
        page = fragment(DecoraMainFragment.class);
        // Half a second of looper time for the page's child tabs to attach before tests read them.
        idle(500);
    }

    @SuppressWarnings("unchecked")
    private <T extends SupportFragment> T fragment(Class<T> type) {
        // Unchecked cast: the tag is the class name, so the fragment found is of that class; null
        // if there is none.
        return (T) main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private RecyclerView speakerRows() {
        TabMainFragment tabs = fragment(TabMainFragment.class);
        // Null until the tab screen and its view exist, so waitUntil can poll it.
        return tabs == null || tabs.getView() == null ? null : (RecyclerView) tabs.getView().findViewById(R.id.recyclerView);
    }

    /** A view of the page itself, not of its tabs (the lighting tab has volume buttons of its own). */
    private View own(int id) {
        ViewGroup root = (ViewGroup) page.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            // The child with id fl_container holds the tabs and is skipped. The first match among
            // the other children wins, and null means none.
            View found = root.getChildAt(i).getId() == R.id.fl_container ? null : root.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View clockTab() {
        return page.findChildFragment(DecoraClockFragment.class).getView();
    }

    /** The alarm editor the clock tab's arrow opened. */
    private View editor() throws Exception {
        // Waits for the editor to be shown, then idles so its pickers are laid out before turn()
        // uses their size.
        waitUntil(() -> fragment(DecoraAlarmFragment.class) != null && fragment(DecoraAlarmFragment.class).isVisible());
        idle(500);
        return fragment(DecoraAlarmFragment.class).getView();
    }

    @Test
    public void syncWritesThePhonesDateAndTimeWithThe24HourFlag() throws Exception {
        // Set before open, so the page finds the 24-hour format when it runs.
        ShadowSettings.set24HourTimeFormat(true);
        open();
        Calendar now = Calendar.getInstance();
        clockTab().findViewById(R.id.imgSync).performClick();
        // Byte 0 is the year offset, which is non-zero once the sync has been written.
        waitUntil(() -> speaker.getClock()[0] != 0);
        byte[] clock = speaker.getClock();
        // Calendar counts 1 to 7 from Sunday; this makes Monday 1 and Sunday 7.
        int week = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        // Example: a Wednesday in March at 14:xx gives month byte 3 | 3 << 4 = 0x33 and hour byte
        // 14 | 0x80 = 0x8E.
        assertArrayEquals(new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) ((now.get(Calendar.MONTH) + 1) | (week << 4)),
                (byte) now.get(Calendar.DATE), (byte) (now.get(Calendar.HOUR_OF_DAY) | 0x80)}, Arrays.copyOf(clock, 4));
        // The minute may have moved on between reading now and the write; the modulo takes 59 to
        // 0.
        assertTrue(clock[4] == now.get(Calendar.MINUTE) || clock[4] == (now.get(Calendar.MINUTE) + 1) % 60);
    }

    @Test
    public void deviceAlarmOneSwitchedOnReachesTheSpeaker() throws Exception {
        open();
        clockTab().findViewById(R.id.layoutAlarm1).findViewById(R.id.switchAlarm).performClick();
        // alarm 1's nibble is the high one: enabled bit 0x80
        waitUntil(() -> (speaker.getAlarms()[0] & 0x80) != 0);
    }

    @Test
    public void deviceAlarmTwoEditedAndSavedReachesTheSpeaker() throws Exception {
        open();
        clockTab().findViewById(R.id.layoutAlarm2).findViewById(R.id.layoutArrow).performClick();
        View editor = editor();
        // Each wheel is drawn up by the wanted value, so the check below expects both to start at
        // 0.
        turn(editor.findViewById(R.id.picker_hour), 13);
        turn(editor.findViewById(R.id.picker_minute), 30);
        // the half-day wheel follows the hour: PM
        assertEquals(1, ((NumberPickerView) editor.findViewById(R.id.picker_half_day)).getValue());
        editor.findViewById(R.id.txtSound2).performClick();
        editor.findViewById(R.id.btnSaveAlarm).performClick();
        // alarm 2: hour and minute in bytes 1 and 2, its source (6 = sound 2) in the low nibble of byte 0
        waitUntil(() -> speaker.getAlarms()[1] == 13 && speaker.getAlarms()[2] == 30 && (speaker.getAlarms()[0] & 0x07) == 6);
        // The page must be visible again after the save.
        idle(500);
        assertTrue(page.isVisible());
    }

    @Test
    public void appAlarmThreeSavedIsScheduledAndFiringStartsItOnTheSpeaker() throws Exception {
        open();
        Application app = (Application) main.getApplicationContext();
        // Row 0 of the clock tab's list is the app alarm read back below by its label.
        View row = ((ListView) clockTab().findViewById(R.id.listView)).getChildAt(0);
        SwitchCompat appAlarm3 = (SwitchCompat) row.findViewById(R.id.switchAlarm);
        // Switched on before the editor opens; the saved alarm is then looked for among the
        // scheduled ones.
        appAlarm3.performClick();
        row.findViewById(R.id.layoutArrow).performClick();
        View editor = editor();
        // The FM source option is hidden in the app alarm's editor.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.txtSoundFM).getVisibility());
        // Only the hour is turned, and the minute is expected to stay 0.
        turn(editor.findViewById(R.id.picker_hour), 5);
        editor.findViewById(R.id.txtSound2).performClick();
        editor.findViewById(R.id.btnSaveAlarm).performClick();
        idle(500);

        List<Alarm> stored = Alarm.getAlarms(app.getContentResolver(), "label=?", "App Alarm 3");
        assertEquals(1, stored.size());
        Alarm alarm = stored.get(0);
        assertEquals(5, alarm.hour);
        // The alert URI ends with the raw resource id of alarm_sound_2, the sound picked above.
        assertTrue(alarm.alert.toString().endsWith("/" + R.raw.alarm_sound_2));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = null;
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) {
            // The saved intent's ALARM_ID extra identifies the alarm; the default -1 keeps intents
            // without it from matching, and a later match replaces an earlier one.
            if (shadowOf(s.operation).getSavedIntent().getLongExtra(AlarmScheduler.ALARM_ID, -1) == alarm.id) {
                scheduled = s;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.triggerAtTime);
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // fireAlarm sends the scheduled PendingIntent as if its time had come.
        alarms.fireAlarm(scheduled);
        // Waits for a UART command whose first byte is 0x06 before comparing all of it.
        waitUntil(() -> speaker.getLastUartCommand() != null && speaker.getLastUartCommand()[0] == 0x06);
        assertArrayEquals(new byte[]{0x06, 3, 2}, speaker.getLastUartCommand());
        // once-only: the row is switched off
        waitUntil(() -> !((SwitchCompat) ((ListView) clockTab().findViewById(R.id.listView)).getChildAt(0)
                .findViewById(R.id.switchAlarm)).isChecked());
    }

    @Test
    public void eqPresetReachesTheSpeakerAndIsHighlighted() throws Exception {
        open();
        own(R.id.imgEQ).performClick();
        idle(500);
        ListView presets = page.findChildFragment(DecoraEQSourceFragment.class).getView().findViewById(R.id.listView);
        // Position 3 is clicked with a null view, and both position and id are 3.
        presets.performItemClick(null, 3, 3);
        // Row 3 must become selected, and row 0, which was not picked, must not be.
        waitUntil(() -> speaker.getEq()[0] == 3 && presets.getChildAt(3).findViewById(R.id.txtEQ).isSelected()
                && !presets.getChildAt(0).findViewById(R.id.txtEQ).isSelected());
    }

    @Test
    public void volumeButtonsReachTheSpeaker() throws Exception {
        open();
        // one step from the level the slider shows
        final int start = ((MultiSlider) own(R.id.multiSlider)).getProgress();
        own(R.id.volumeAdd).performClick();
        waitUntil(() -> speaker.getVolume() == start + 1);
        // Half a second of looper time between the two presses.
        idle(500);
        own(R.id.volumeSub).performClick();
        waitUntil(() -> speaker.getVolume() == start);
    }

    /** A finger on the picker's middle row drawn up by the given number of rows. */
    private static void turn(View picker, int rows) {
        long now = SystemClock.uptimeMillis();
        // row is a third of the picker's height; for example a 300 px picker and rows 13 give a
        // move to y - 650 and the finger lifted at y - 1300.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f, row = picker.getHeight() / 3f;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - row * rows / 2, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y - row * rows, 0));
    }

    /**
     * Moves the main looper's clock on by ms, running everything due by then.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The GATT queue runs on its own thread: lets it and the main looper work until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time and a 10 ms sleep, so roughly 10 s before the
        // assert below fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
