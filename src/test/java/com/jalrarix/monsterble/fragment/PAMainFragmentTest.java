/*
 * Checks that the PA speaker's device page sends the right data to the speaker and reacts to what
 * the speaker reports, using the page's own views. Before each test, open() connects the shared
 * manager to one speaker in a group. It then builds the Host activity from RR4MainFragmentTest and
 * waits for the speaker's row on the tab screen. A tap on that row's icon opens the page. Tests
 * touch the page's sliders, source popup and radial menu, then wait on the speaker's recorded
 * state or on the manager's notifications. The manager is a singleton, so tearDown destroys the
 * activity, runs the main looper and releases the manager before the next test calls init again.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.jalrarix.monsterble.view.SliderPA;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;


/** The PA device page against a stand-in PA speaker, started on top of a root page as the tab screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PAMainFragmentTest {
    /**
     * The speaker's address. The connect wait, the FM call and the source calls all use it.
     */
    private static final String ADDRESS = "00:11:22:33:44:99";
    /**
     * Given as both of the speaker's ids and as the group selected before the scan starts.
     */
    private static final int GROUP = 0x334499;

    /**
     * The process-wide manager. Each test calls init on it in open() and releases it in tearDown.
     */
    private final MonsterBleManager ble = MonsterBleManager.getInstance();
    /**
     * Stays null if open() fails before the activity is built, which is why tearDown checks it.
     */
    private ActivityController<RR4MainFragmentTest.Host> controller;
    private StandInSpeaker speaker;
    private PAMainFragment page;

    /** A connected PA speaker on the tab screen; a tap on its icon opens the page. */
    @Before
    public void open() throws Exception {
        Application app = StartApp.phone(true);
        ble.init(app);
        // Runs the work that init posted to the main looper before the model and speaker are set
        // up.
        idle(100);
        ble.setProductModel(MonsterProductModelAttr.PA);
        speaker = StandInSpeaker.inRange(app, StandInSpeaker.PA, "Stage", ADDRESS, -50).withIds(GROUP, GROUP);
        ble.selectGroup(GROUP);
        ble.startScan();
        // The connection forms off the main looper, so this polls until the manager reports the
        // address connected.
        StartApp.waitUntil(() -> ble.isConnected(ADDRESS));
        controller = Robolectric.buildActivity(RR4MainFragmentTest.Host.class).setup();
        TabMainFragment tabs = controller.get().tabs;
        // One speaker is in range, so exactly one row is expected in the tab screen's
        // TBEzplayFragment list.
        RecyclerView rows = (RecyclerView) tabs.findChildFragment(TBEzplayFragment.class).getView().findViewById(R.id.recyclerView);
        StartApp.waitUntil(() -> rows.getChildCount() == 1);
        // Tapping the row's model icon pushes the PA page. The next wait ends when the tab screen
        // can find it.
        rows.getChildAt(0).findViewById(R.id.imgModel).performClick();
        StartApp.waitUntil(() -> tabs.findFragment(PAMainFragment.class) != null);
        page = tabs.findFragment(PAMainFragment.class);
        // Lets the page's posted work run before the tests touch its views.
        idle(500);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // what the speakers still send arrives before the manager lets go of them
        idle(100);
        ble.release();
    }

    /**
     * Looks up a view in the page's PAEQSourceFragment child, which holds the mixer sliders.
     */
    private View eqPage(int id) {
        return page.findChildFragment(PAEQSourceFragment.class).getView().findViewById(id);
    }

    @Test
    public void mixerChannelLevelReachesTheSpeakerAsItsNineByteFrame() throws Exception {
        // the volume frame as the speaker itself reports it
        final AtomicReference<byte[]> reported = new AtomicReference<>();
        // Keeps a copy of the latest volume notification, so the speaker's whole frame can be
        // compared at once.
        ble.addDataListener((address, attr, data, status, type) -> {
            if (attr == MonsterGattServiceAttr.volume && type == MonsterDataActionType.DATA_NOTIFY) {
                reported.set(data.clone());
            }
        });
        SliderPA aux = (SliderPA) eqPage(R.id.sliderVolumeAux);
        // A touch one pixel inside the right edge, at mid-height, puts the slider near its top.
        // The level > 20 check confirms it actually moved.
        touch(aux, aux.getWidth() - 1, aux.getHeight() / 2f);
        final byte level = (byte) aux.getProgress();
        assertTrue(level > 20);
        // the aux level in its place; master volume and the other channels stay as they were
        StartApp.waitUntil(() -> Arrays.equals(new byte[]{0x0A, 0, 0, level, 0, 0, 0, 0, 0}, reported.get()));
    }

    @Test
    public void bassAndTrebleReachTheSpeaker() throws Exception {
        SliderPA bass = (SliderPA) eqPage(R.id.sliderVolumeBass);
        touch(bass, bass.getWidth() - 1, bass.getHeight() / 2f);
        final int bassLevel = bass.getProgress();
        // Bass is the low nibble of eq byte 6.
        StartApp.waitUntil(() -> speaker.getEq()[6] == bassLevel);
        // Puts half a second of looper time between the bass write and the treble write.
        idle(500);
        SliderPA treble = (SliderPA) eqPage(R.id.sliderVolumeTreble);
        touch(treble, treble.getWidth() / 2f, treble.getHeight() / 2f);
        final int trebleLevel = treble.getProgress();
        // Treble touched at mid-width must be above 1 and below bass, so the two nibbles differ.
        // For example, treble 4 and bass 9 give (4 << 4) | 9 = 0x49.
        assertTrue(trebleLevel > 1 && bassLevel > trebleLevel);
        // treble in the high nibble, bass kept in the low one
        StartApp.waitUntil(() -> speaker.getEq()[6] == (byte) (trebleLevel << 4 | bassLevel));
    }

    /** The source popup's USB player row, as the mode button shows it. */
    private void chooseUsbPlayer() throws Exception {
        page.getView().findViewById(R.id.btnMode).performClick();
        // The mode button opens a popup window. The shadow of the application returns the most
        // recent one shown.
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txtUSBPlayer).performClick();
        // Waits for status 0x88, which the speaker reports after the USB player row is chosen. The
        // idle then lets the page switch children.
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x88);
        idle(500);
    }

    private String title() {
        return ((TextView) page.getView().findViewById(R.id.toolbarTxtMode)).getText().toString();
    }

    @Test
    public void choosingTheUsbPlayerSwitchesTheSpeakerAndTheTitle() throws Exception {
        // Before any source is chosen, the toolbar mode text is empty.
        assertEquals("", title());
        chooseUsbPlayer();
        assertEquals(page.getString(R.string.pa_toolbar_usb_player), title());
        assertTrue(page.findChildFragment(PAPlayerFragment.class).isVisible());
    }

    @Test
    public void fmChosenFromTheUsbPlayerTunesTheStoredFmFrequency() throws Exception {
        // the speaker played FM 101.1 before the USB player
        ble.setFmFrequency(ADDRESS, 1011);
        // Setting a frequency through the manager moves the speaker to status 0x84. The test uses
        // that status to mark FM.
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x84);
        idle(500);
        chooseUsbPlayer();
        page.getView().findViewById(R.id.btnMode).performClick();
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Choosing FM from the USB player should tune the stored 1011, not some other value. The
        // frequency is checked once the status is 0x84 again.
        popup.getContentView().findViewById(R.id.txtFM).performClick();
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x84);
        assertEquals(1011, speaker.getFmFrequency());
        idle(500);
        View fm = page.findChildFragment(FMAMFragment.class).getView();
        // The FM child shows tenths, so 1011 reads as 101.1.
        assertEquals("101.1", ((TextView) fm.findViewById(R.id.txtFrequencyValue)).getText().toString());
    }

    @Test
    public void eachPlayerButtonSendsItsCommand() throws Exception {
        chooseUsbPlayer();
        View menu = page.findChildFragment(PAPlayerFragment.class).getView().findViewById(R.id.radialMenu);
        // c is the centre of the menu (its width is used for both axes) and r is 40% of the width.
        // For a width of 400, c is 200, r is 160 and "next" is at (360, 200).
        float c = menu.getWidth() / 2f, r = menu.getWidth() * 0.4f;
        // centre play, then the wedges clockwise from the top: sync, next, stop, previous
        float[][] points = {{c, c}, {c, c - r}, {c + r, c}, {c, c + r}, {c - r, c}};
        byte[][] commands = {{0x10, 0x01}, {0x10, 0x04}, {0x20, 0x02}, {0x10, 0x03}, {0x20, 0x01}};
        // Each touch waits for its own command before the next one, so the last-command check
        // matches the right point.
        for (int i = 0; i < points.length; i++) {
            final byte[] command = commands[i];
            touch(menu, points[i][0], points[i][1]);
            StartApp.waitUntil(() -> Arrays.equals(command, speaker.getLastUartCommand()));
        }

        // a press on "next" that a parent takes over (cancel), then a tap off the menu: no command
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, c + r, c, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, c + r, c, 0));
        // (0, 0) is the menu's corner, outside its circle.
        touch(menu, 0, 0);
        // No command can be waited for, so this gives a second of both looper time and real time
        // for a stray command to arrive.
        for (int i = 0; i < 50; i++) {
            idle(20);
            Thread.sleep(20);
        }
        // The last command is still "previous", from the loop.
        assertArrayEquals(commands[4], speaker.getLastUartCommand());
    }

    @Test
    public void playerConfirmationWhenTheSpeakerReportsAnotherSource() throws Exception {
        chooseUsbPlayer();
        // another controller switches the speaker to Bluetooth; it reports its new source
        ble.selectBluetoothSource(ADDRESS);
        AlertDialog dialog = confirmation();
        assertEquals(page.getString(R.string.pa_player_do_pop),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel stays on the player and switches the speaker back to it
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartApp.waitUntil(() -> speaker.getSourceStatus() == 0x88);
        idle(500);

        // A second report of another source brings the dialog back. This time OK is pressed.
        ble.selectBluetoothSource(ADDRESS);
        confirmation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // OK leaves the player for the mixer
        assertTrue(page.findChildFragment(PAEQSourceFragment.class).isVisible());
        // After OK the speaker stays on the source it reported, status 0x81.
        assertEquals(0x81, speaker.getSourceStatus());
    }

    private AlertDialog confirmation() throws Exception {
        // The isShowing check skips an earlier dialog that was already dismissed.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A finger put down at (x, y) and lifted. */
    private static void touch(View view, float x, float y) {
        // Down and up at the same point, 50 ms apart in event time, with no move events in
        // between.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that come due, without
        // blocking the real thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
