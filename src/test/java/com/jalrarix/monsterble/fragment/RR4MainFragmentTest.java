/*
 * Drives the device page for RR4 and RR270 speakers under the tab screen and checks each control
 * against the speaker's recorded state. open() sets up the shared manager and connects one
 * speaker. It re-reads the speaker's volume until the stored value matches, then starts Host and
 * taps the speaker's icon until the page is found. PAMainFragmentTest uses the same Host. Tests
 * act through the page's own views, its child tabs, the event bus and the manager, then wait on
 * the speaker's state. tearDown resets the group screen's static connect counter and releases the
 * manager.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterProductModelAttr;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

/** The RR4-family device page against stand-in speakers, opened by a tap on the speaker's icon on the tab screen. */
@RunWith(RobolectricTestRunner.class)
public class RR4MainFragmentTest {
    private static final String NEAR = "B8:7C:6F:00:00:01";
    private static final String FAR = "00:11:22:33:44:77";
    /**
     * Given as both of the speaker's ids and as the group selected before the scan.
     */
    private static final int GROUP = 0x334455;

    /** Stands in for the main activity: the tab screen as root page. */
    public static class Host extends SupportActivity {
        /**
         * Created with the activity and loaded as the root page. Tests reach it through
         * controller.get().tabs.
         */
        final TabMainFragment tabs = new TabMainFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // loadRootFragment places the root into this id. view() later skips any child that
            // carries it.
            container.setId(R.id.fl_container);
            setContentView(container);
            loadRootFragment(R.id.fl_container, tabs);
        }
    }

    private final MonsterBleManager ble = MonsterBleManager.getInstance();
    private ActivityController<Host> controller;
    private StandInSpeaker speaker;
    private RR4MainFragment page;

    @After
    public void tearDown() {
        // connectCount is static and the far-speaker test sets it to 5. Putting it back to 1 keeps
        // that value out of the next test.
        GroupFragment.connectCount = 1;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Lets pending traffic finish before release. The idle that follows runs whatever release
        // posted.
        idle(500);
        ble.release();
        idle(100);
    }

    /** A connected speaker on the tab screen; a tap on its icon opens the page. */
    private void open(int type, MonsterProductModelAttr model, String address) throws Exception {
        Application app = StartApp.phone(true);
        ble.init(app);
        idle(100);
        ble.setProductModel(model);
        speaker = StandInSpeaker.inRange(app, type, "Kitchen", address, -50).withIds(GROUP, GROUP);
        ble.selectGroup(GROUP);
        ble.startScan();
        StartApp.waitUntil(() -> ble.isConnected(address));
        // a fresh device's status takes volume reads only 2 s after it was found; the app reads it again
        idle(2100);
        ble.requestVolume(address);
        // Waits until the manager's stored volume equals the speaker's, so the page opens with the
        // speaker's real level.
        StartApp.waitUntil(() -> ble.getProfileById(address).getStoredDataStatus().getVolume() == speaker.getVolume());
        controller = Robolectric.buildActivity(Host.class).setup();
        TabMainFragment tabs = controller.get().tabs;
        RecyclerView rows = (RecyclerView) tabs.findChildFragment(TBEzplayFragment.class).getView().findViewById(R.id.recyclerView);
        StartApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.imgModel).performClick();
        StartApp.waitUntil(() -> tabs.findFragment(RR4MainFragment.class) != null);
        page = tabs.findFragment(RR4MainFragment.class);
        idle(500);
    }

    /** A view of the page's own layout (the tabs in its container reuse some ids). */
    private View view(int id) {
        ViewGroup root = (ViewGroup) page.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Children with id fl_container hold the page's tabs, which reuse some ids, so they
            // are skipped. The method returns null when none of the page's own views has the id.
            View found = root.getChildAt(i).getId() == R.id.fl_container ? null : root.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View tab(Class<? extends SupportFragment> type) {
        return page.findChildFragment(type).getView();
    }

    @Test
    public void volumeButtonsReachTheSpeaker() throws Exception {
        open(StandInSpeaker.RR4, MonsterProductModelAttr.RR4, NEAR);
        final int start = speaker.getVolume();
        view(R.id.volumeAdd).performClick();
        // One press moves the volume by one step: start + 1, then back to start.
        StartApp.waitUntil(() -> speaker.getVolume() == start + 1);
        idle(500);
        view(R.id.volumeSub).performClick();
        StartApp.waitUntil(() -> speaker.getVolume() == start);
    }

    @Test
    public void eqModeAndTrebleReachTheSpeaker() throws Exception {
        open(StandInSpeaker.RR270, MonsterProductModelAttr.RR270, NEAR);
        tab(RR4EQSourceFragment.class).findViewById(R.id.btnEQ5).performClick();
        // EQ mode 5 lands in byte 0 of the speaker's eq state.
        StartApp.waitUntil(() -> speaker.getEq()[0] == 5);
        idle(500);
        tab(RR4EQSourceFragment.class).findViewById(R.id.trebleAdd).performClick();
        // the treble level goes in the high nibble of the last byte, the mode stays
        StartApp.waitUntil(() -> (speaker.getEq()[6] & 0xF0) == 0x20 && speaker.getEq()[0] == 5);
    }

    @Test
    public void fmAndAmTuningReachTheSpeaker() throws Exception {
        open(StandInSpeaker.RR4, MonsterProductModelAttr.RR4, NEAR);
        view(R.id.imgRadio).performClick();
        // The radio icon moves the speaker to status 0x84, which the test uses for FM.
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x84);
        idle(500);
        CircularSeekBar dial = tab(FMAMFragment.class).findViewById(R.id.seekbarFMAM);
        dragTo(dial);
        assertTrue(dial.getProgress() > 0);
        // FM is 875 plus the dial's progress, so progress 100 gives 975.
        final int fm = 875 + dial.getProgress();
        StartApp.waitUntil(() -> speaker.getFmFrequency() == fm);

        ((SwitchCompat) tab(FMAMFragment.class).findViewById(R.id.switchFMAM)).setChecked(false);
        // Unchecking the switch moves the speaker to status 0x85, the AM side.
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x85);
        idle(500);
        dragTo(dial);
        final int am = 520 + dial.getProgress() * 10;
        // AM is 520 plus ten per progress step, so progress 50 gives 1020. The am > 520 check
        // requires the dial to have moved.
        StartApp.waitUntil(() -> speaker.getAmFrequency() == am && am > 520);
    }

    @Test
    public void seekSendsTheSeekCommand() throws Exception {
        open(StandInSpeaker.RR4, MonsterProductModelAttr.RR4, NEAR);
        view(R.id.imgRadio).performClick();
        idle(500);
        tab(FMAMFragment.class).findViewById(R.id.imgNext).performClick();
        StartApp.waitUntil(() -> speaker.getLastUartCommand() != null && speaker.getLastUartCommand()[0] == 0x30);
        // Waits for a command starting 0x30, then checks it whole as 30 04.
        assertArrayEquals(new byte[]{0x30, 0x04}, speaker.getLastUartCommand());
    }

    @Test
    public void presetIsStoredAndRecalled() throws Exception {
        open(StandInSpeaker.RR4, MonsterProductModelAttr.RR4, NEAR);
        view(R.id.imgRadio).performClick();
        idle(500);
        View radio = tab(FMAMFragment.class);
        CircularSeekBar dial = radio.findViewById(R.id.seekbarFMAM);
        dragTo(dial);
        final int stored = 875 + dial.getProgress();
        StartApp.waitUntil(() -> speaker.getFmFrequency() == stored);
        radio.findViewById(R.id.layoutBtnRR4).findViewById(R.id.btn3).performClick();
        // btn3 in the RR4 button layout stores the station. A command starting 0x50 shows it was
        // sent.
        StartApp.waitUntil(() -> speaker.getLastUartCommand() != null && speaker.getLastUartCommand()[0] == 0x50);

        // Retunes to 1000 through the manager, so recalling the preset has something to change.
        ble.setFmFrequency(NEAR, 1000);
        StartApp.waitUntil(() -> speaker.getFmFrequency() == 1000);
        radio.findViewById(R.id.imgHeart).performClick();
        idle(100);
        ListView presets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 2 is the third preset, the one btn3 stored.
        presets.performItemClick(null, 2, 2);
        StartApp.waitUntil(() -> speaker.getFmFrequency() == stored);
    }

    @Test
    public void noaaChannelThreeEnabledThenDisabled() throws Exception {
        open(StandInSpeaker.RR4, MonsterProductModelAttr.RR4, NEAR);
        // the source popup's NOAA row
        EventBus.getDefault().post(new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.noaa));
        // 0x86 is the NOAA status. The NOAA tab then opens with its enable switch on.
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x86);
        idle(500);
        View noaa = tab(NOAAFragment.class);
        ListView channels = noaa.findViewById(R.id.listView);
        SwitchCompat enable = noaa.findViewById(R.id.switchEnable);
        assertTrue(enable.isChecked());
        // List position 2 is channel 3, so the speaker's NOAA byte becomes 0x03.
        channels.performItemClick(null, 2, 2);
        StartApp.waitUntil(() -> speaker.getNoaaChannel() == 0x03);
        enable.setChecked(false);
        // Disabling sets the top bit over the channel: 0x80 | 0x03 = 0x83.
        StartApp.waitUntil(() -> speaker.getNoaaChannel() == 0x83);
    }

    @Test
    public void radioConfirmationAppearsWhenTheSpeakerReportsAnotherSourceAndOkShowsTheEqTab() throws Exception {
        open(StandInSpeaker.RR4, MonsterProductModelAttr.RR4, NEAR);
        view(R.id.imgRadio).performClick();
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x84);
        idle(500);
        // another controller switches the speaker to Bluetooth; it reports its new source
        ble.selectBluetoothSource(NEAR);
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.fmam_fm_do_pop),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK hides the FM tab and shows the EQ tab.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(page.findChildFragment(FMAMFragment.class).isVisible());
        assertTrue(page.findChildFragment(RR4EQSourceFragment.class).isVisible());
    }

    @Test
    public void farRr270OnAGatedCountPopsThePageInsteadOfSettingTheVolume() throws Exception {
        open(StandInSpeaker.RR270, MonsterProductModelAttr.RR270, FAR);
        // the speaker is carried away: a weak signal and an address off the near list make it far
        speaker.setRssi(-90);
        ble.startScan();
        idle(100);
        // After the rescan, the manager counts the current device as not nearby.
        assertFalse(MonsterBleManager.isNearbyDevice(ble.getCurrentDevice()));
        // With the static connect count above 1, the volume press pops the page instead of writing
        // the volume.
        GroupFragment.connectCount = 5;
        final int start = speaker.getVolume();
        view(R.id.volumeAdd).performClick();
        idle(500);
        // The page is removed, the tab screen shows again and the speaker's volume is unchanged.
        assertFalse(page.isAdded());
        assertFalse(controller.get().tabs.isHidden());
        assertEquals(start, speaker.getVolume());
    }

    /** A finger put down at the dial's right-hand edge (a quarter turn) and lifted. */
    private static void dragTo(CircularSeekBar dial) {
        long now = SystemClock.uptimeMillis();
        // x is one pixel inside the right edge, so the touch lands within the view.
        float x = dial.getWidth() - 1, y = dial.getHeight() / 2f;
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
