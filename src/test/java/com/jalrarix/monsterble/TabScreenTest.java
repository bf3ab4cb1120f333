/*
 * Drives MonsterMainActivity with StandInSpeaker objects in range. openTabScreen picks a model,
 * presses the group screen's configure button, and waits until TabMainFragment lists one or two
 * speaker rows and the GATT queue is idle. Tests then press real views (rows, the master bar, the
 * lighting tab, popups and dialogs) and wait for the effect to show in the speakers' own state:
 * volume, power, name, light bytes, source or group id. Lookups go through the tab fragment, found
 * by its class-name tag. waitUntil alternates StartApp.frames with real sleeps because the BLE
 * work finishes on another thread; the controller, main and speaker fields are set by
 * openTabScreen and shared by the helpers.
 */
package com.jalrarix.monsterble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.monsterble.fragment.GroupFragment;
import com.jalrarix.monsterble.fragment.RR4MainFragment;
import com.jalrarix.monsterble.fragment.TBLightFragment;
import com.jalrarix.monsterble.fragment.TabMainFragment;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.jalrarix.monsterble.view.ColorPickerView;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import io.apptik.widget.MultiSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The tab screen (speakers and lighting) as the group screen's configure step opens it, against stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class TabScreenTest {

    /**
     * Positions in the model ListView that openTabScreen clicks; each test pairs one with the
     * StandInSpeaker type it creates.
     */
    private static final int RR270_ROW = 2;
    private static final int RR4_ROW = 3;
    private static final int GLO_SOLARA_ROW = 4;
    private static final int GLO_SOLARA_FLAME_ROW = 5;

    private ActivityController<MonsterMainActivity> controller;
    private MonsterMainActivity main;
    private StandInSpeaker kitchen;
    /**
     * Null unless openTabScreen was called with withRx.
     */
    private StandInSpeaker patio;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the condition holds; the app's GATT queue has its own thread, so real time passes too. */
    private static void waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Up to seconds * 20 rounds of 50 frames and a 20 ms sleep (for example 15 gives 300
        // rounds), stopping early once the condition holds.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            StartApp.frames(50);
            Thread.sleep(20);
        }
        // Checked once more, so running out of rounds fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A stand-in speaker grouped on its own (its group id is its own id), or with Patio as its Rx; the
     * model picked in the list, then the group screen's "configure group" button, which connects the
     * group and opens the tab screen.
     */
    private void openTabScreen(int type, int modelRow, boolean withRx) throws InterruptedException {
        Application app = StartApp.phone(true);
        // Kitchen's two ids are equal, making it a group of its own.
        kitchen = StandInSpeaker.inRange(app, type, "Kitchen", "00:11:22:33:44:01", -50).withIds(0x334401, 0x334401);
        if (withRx) {
            // Patio's second id is Kitchen's, which places it in Kitchen's group.
            patio = StandInSpeaker.inRange(app, type, "Patio", "00:11:22:33:44:02", -50).withIds(0x334402, 0x334401);
        }
        // the app reads the software revision last after a connection: from then on its GATT queue is free
        AtomicBoolean settled = new AtomicBoolean();
        // The lambda parameter is type1 because type is already a parameter of this method, and
        // Java forbids a lambda parameter from shadowing it. The OR keeps the flag true once a
        // device_info read has been seen.
        MonsterBleManager.getInstance().addDataListener((address, attr, data, index, type1) ->
                settled.set(settled.get() || attr == MonsterGattServiceAttr.device_info));
        controller = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = controller.get();
        StartApp.frames(100);
        ListView models = (ListView) main.findViewById(R.id.listView);
        // The row view comes from the adapter, with position and id both set to the model row.
        models.performItemClick(models.getAdapter().getView(modelRow, null, models), modelRow, modelRow);
        waitUntil(15, () -> button(R.string.group_footer_type_configure_group) != null);
        // Cleared once the group screen is up, so only a device_info read from the configure
        // step's connection can set it.
        settled.set(false);
        button(R.string.group_footer_type_configure_group).performClick();
        waitUntil(30, () -> tabScreen() != null && tabScreen().isVisible());
        // Two rows with Patio as Rx, one otherwise; tests read rows only after this.
        waitUntil(10, () -> speakerRows().getChildCount() == (withRx ? 2 : 1));
        waitUntil(20, settled::get);
    }

    private void openTabScreen(int type, int modelRow) throws InterruptedException {
        openTabScreen(type, modelRow, false);
    }

    private View button(int text) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Scans only the children currently laid out, and returns null while the list is missing
        // or the button is not yet shown, which waitUntil relies on.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView button = (TextView) list.getChildAt(i).findViewById(R.id.groupFooterText);
            // contentEquals compares the text whatever CharSequence type the view holds.
            if (button != null && main.getString(text).contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    private Fragment tabScreen() {
        // Null until the fragment has been added with its class name as tag.
        return main.getSupportFragmentManager().findFragmentByTag(TabMainFragment.class.getName());
    }

    private RecyclerView speakerRows() {
        return (RecyclerView) tabScreen().getView().findViewById(R.id.recyclerView);
    }

    /** The speaker list's row showing this speaker's name. */
    private View row(StandInSpeaker speaker) {
        RecyclerView rows = speakerRows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.txtName);
            if (speaker.getName().contentEquals(name.getText())) {
                return rows.getChildAt(i);
            }
        }
        // A missing row fails the test with the speaker's name instead of a null pointer later.
        throw new AssertionError(speaker.getName() + " not listed");
    }

    private View onTab(int id) {
        return tabScreen().getView().findViewById(id);
    }

    /** The speaker tab's master volume bar (the rows have volume buttons of the same ids). */
    private View master(int id) {
        // The search starts from the master label's parent, so only views in that bar match.
        return ((View) onTab(R.id.txtMasterVolume).getParent()).findViewById(id);
    }

    private View onLightTab(int id) {
        // The lighting tab is a child fragment of the tab screen; the first TBLightFragment found
        // is used.
        for (Fragment tab : tabScreen().getChildFragmentManager().getFragments()) {
            if (tab instanceof TBLightFragment) {
                return tab.getView().findViewById(id);
            }
        }
        throw new AssertionError("no lighting tab");
    }

    @Test
    public void masterAndSpeakerVolumeReachTheGroupsSpeakers() throws Exception {
        openTabScreen(StandInSpeaker.GLO, GLO_SOLARA_ROW, true);
        // Patio's row slider gives the level before the press, so the wait compares against one
        // step above it.
        int level = ((MultiSlider) row(patio).findViewById(R.id.multiSlider)).getProgress();
        row(patio).findViewById(R.id.volumeAdd).performClick();
        waitUntil(10, () -> patio.getVolume() == level + 1);

        MultiSlider master = (MultiSlider) master(R.id.multiSlider);
        // A single press of the master minus is expected to take both speakers to the master
        // slider's minimum.
        master(R.id.volumeSub).performClick();
        waitUntil(10, () -> kitchen.getVolume() == master.getMin() && patio.getVolume() == master.getMin());
        // Patio must still be connected after the group-wide write.
        assertTrue(patio.isConnected());
    }

    @Test
    public void powerSwitchPutsASpeakerInStandbyAndBack() throws Exception {
        openTabScreen(StandInSpeaker.GLO, GLO_SOLARA_ROW);
        SwitchCompat power = (SwitchCompat) row(kitchen).findViewById(R.id.switchOn);
        assertTrue(power.isChecked());
        power.performClick();
        waitUntil(10, () -> !kitchen.isPowerOn());
        // the switch is held off for 3.5 s after a toggle
        waitUntil(10, () -> ((SwitchCompat) row(kitchen).findViewById(R.id.switchOn)).isEnabled());
        // The row is looked up again because the list may have rebound its views since the first
        // click.
        row(kitchen).findViewById(R.id.switchOn).performClick();
        waitUntil(10, () -> kitchen.isPowerOn());
    }

    @Test
    public void renameReachesTheSpeakerAndATooLongNameIsCutWithItsMessage() throws Exception {
        openTabScreen(StandInSpeaker.GLO, GLO_SOLARA_ROW);
        // A long click on the name opens the rename dialog, read back as the latest dialog.
        row(kitchen).findViewById(R.id.txtName).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kitchen", ((TextView) dialog.findViewById(R.id.txtCurrentName)).getText().toString());
        EditText name = (EditText) dialog.findViewById(R.id.editNewName);
        name.setText("Garden Lounge");
        // Setting 13 characters leaves the first 11 in the field, and the limit toast shows at
        // once.
        assertEquals("Garden Loun", name.getText().toString());
        assertEquals(main.getString(R.string.rename_max_14_chars), ShadowToast.getTextOfLatestToast());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The speaker's stored name, not the row, must take the cut text after OK.
        waitUntil(10, () -> "Garden Loun".equals(kitchen.getName()));
    }

    @Test
    public void colourPickedOnTheWheelReachesTheGroupsLights() throws Exception {
        openTabScreen(StandInSpeaker.GLO, GLO_SOLARA_ROW, true);
        onTab(R.id.btnSwitchFragment).performClick();
        // Lets the switch to the lighting tab finish before its views are read.
        StartApp.frames(300);
        ColorPickerView wheel = (ColorPickerView) onLightTab(R.id.colorPickerView);
        assertTrue(wheel.isShown());
        // the bottom of the wheel: halfway from cyan to blue, 0x0080FF
        float x = wheel.getCenterPoint().x;
        float y = wheel.getCenterPoint().y + wheel.getColorPanelRadius();
        long now = SystemClock.uptimeMillis();
        // Down, move and up on one point over 100 ms make a pick without a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        MultiSlider brightness = (MultiSlider) onLightTab(R.id.multiSlider);
        int level = brightness.getProgress();
        assertTrue(level > 0);
        // white, red, green, blue in percent scaled by the brightness, mode 9 (colour), the brightness
        byte[] expected = {0, 0, (byte) (128 * 100 / 255 * level / brightness.getMax()),
                (byte) (100 * level / brightness.getMax()), 9, (byte) level};
        // Both lights are compared after colour() drops the timer byte at index 4.
        waitUntil(10, () -> Arrays.equals(expected, colour(kitchen.getLight()))
                && Arrays.equals(expected, colour(patio.getLight())));

        // a press on the power switch that a parent takes over (cancel) leaves the lights on
        View power = onLightTab(R.id.powerSwitchView);
        float px = power.getWidth() / 2f, py = power.getHeight() / 2f;
        power.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, px, py, 0));
        power.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_CANCEL, px, py, 0));
        // About a second of real time and frames, so any command the cancel might send has time to
        // arrive before the check.
        for (int i = 0; i < 50; i++) {
            StartApp.frames(20);
            Thread.sleep(20);
        }
        // Kitchen's light must hold the same bytes as after the colour pick.
        assertArrayEquals(expected, colour(kitchen.getLight()));
    }

    @Test
    public void flameModePickedOnTheModeRingReachesTheLights() throws Exception {
        openTabScreen(StandInSpeaker.GLO_SOLARA_FLAME, GLO_SOLARA_FLAME_ROW);
        onTab(R.id.btnSwitchFragment).performClick();
        StartApp.frames(300);
        View ring = onLightTab(R.id.colorModePickerView);
        assertTrue(ring.isShown());
        // the top quarter of the ring, under the "gravity" label: mode 2
        long now = SystemClock.uptimeMillis();
        // y = 4 px at the horizontal centre lies near the ring's top edge.
        ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ring.getWidth() / 2f, 4, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, ring.getWidth() / 2f, 4, 0));
        // Index 5 of the light frame holds the mode, as in colour().
        waitUntil(10, () -> kitchen.getLight()[5] == 2);
    }

    /** A light_set frame without its timer byte. */
    private static byte[] colour(byte[] light) {
        return new byte[]{light[0], light[1], light[2], light[3], light[5], light[6]};
    }

    @Test
    public void auxInChosenInTheSourcePopupSwitchesTheSpeakerSource() throws Exception {
        openTabScreen(StandInSpeaker.GLO, GLO_SOLARA_ROW);
        assertEquals(0x81, kitchen.getSourceStatus());
        onTab(R.id.btnSwitchSource).performClick();
        // The popup is read from the application shadow as the latest popup window shown.
        PopupWindow popup = shadowOf((Application) main.getApplicationContext()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.txtAuxin).performClick();
        waitUntil(10, () -> kitchen.getSourceStatus() == 0x82);
        // Choosing an entry must also dismiss the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void ungroupConfirmedFromTheSettingsMenuUngroupsTheSpeakerBackOnTheGroupScreen() throws Exception {
        openTabScreen(StandInSpeaker.GLO, GLO_SOLARA_ROW);
        onTab(R.id.toolbarSettings).performClick();
        PopupWindow menu = shadowOf((Application) main.getApplicationContext()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.txtUngroup).performClick();
        // Frames so the confirmation dialog is shown before it is read.
        StartApp.frames(100);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The message check makes sure the latest dialog is the ungroup confirmation and not
        // another one.
        assertEquals(main.getString(R.string.menu_settings_ungroup_sure),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the no-group id a Tx is given
        waitUntil(30, () -> kitchen.getGroupId() == 0xEFEFEF);
        // After ungrouping, the app is back on the group screen.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(GroupFragment.class.getName()).isVisible());
    }

    @Test
    public void rr270BrightnessPlusSendsFullWhiteLight() throws Exception {
        openTabScreen(StandInSpeaker.RR270, RR270_ROW);
        onTab(R.id.imgBrightnessAdd).performClick();
        MultiSlider brightness = (MultiSlider) onTab(R.id.layoutBrightness).findViewById(R.id.multiSlider);
        int full = brightness.getMax();
        // white and level at the brightness, the stored colour (none), mode 9
        waitUntil(10, () -> kitchen.getLight()[0] == full && kitchen.getLight()[6] == full);
        assertEquals(9, kitchen.getLight()[5]);
    }

    @Test
    public void tappingASpeakerIconOpensItsPage() throws Exception {
        openTabScreen(StandInSpeaker.RR4, RR4_ROW);
        // Tapping the model icon, not the name, opens the speaker's page.
        row(kitchen).findViewById(R.id.imgModel).performClick();
        waitUntil(10, () -> main.getSupportFragmentManager().findFragmentByTag(RR4MainFragment.class.getName()) != null
                && main.getSupportFragmentManager().findFragmentByTag(RR4MainFragment.class.getName()).isVisible());
        // The BLE manager's current device must become the tapped speaker.
        assertEquals(kitchen.getAddress(), MonsterBleManager.getInstance().getCurrentDevice().getAddress());
    }
}
