/*
 * Robolectric tests of the group screen. Each test puts StandInSpeaker objects in range with
 * addresses unique to that test, opens the main activity, picks RR4 in the model list, and waits
 * for the scan to fill the RecyclerView. It then taps row check boxes and footer buttons. Helpers
 * read the attached rows back as strings, so assertions compare whole lists. Dialogs are read
 * through ShadowDialog, and group ids are checked on the speakers themselves after the app's
 * writes.
 */
package com.jalrarix.monsterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.fragment.GroupFragment;
import com.jalrarix.monsterble.fragment.TabMainFragment;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The group screen as the app opens it (model list, RR4), against stand-in speakers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class GroupScreenTest {

    /**
     * Kept so tearDown can pause, stop and destroy the activity a test opened; it stays null if a
     * test ends before openGroupScreen.
     */
    private ActivityController<MonsterMainActivity> controller;
    private MonsterMainActivity main;
    /**
     * Each test sets this from StartApp.phone(true) before creating speakers, because speaker()
     * passes it on.
     */
    private Application app;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Addresses differ from test to test: Robolectric's scanner keeps the earlier tests' adverts. */
    private StandInSpeaker speaker(int test, String name, int last) {
        // For example, speaker(2, "Attic", 0x02) gives "0A:0B:0C:0D:02:02". %02X yields two
        // upper-case hex digits, so test and last must each stay within 0 to 255.
        return StandInSpeaker.inRange(app, StandInSpeaker.RR4, name, String.format("0A:0B:0C:0D:%02X:%02X", test, last), -50);
    }

    /** Main screen, RR4 picked in the model list; the screen scans by itself a second later. */
    private void openGroupScreen() {
        controller = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = controller.get();
        StartApp.frames(100);
        ListView models = (ListView) main.findViewById(R.id.listView);
        // Position 3 is the fourth entry of the model list, which is RR4. A view is built for that
        // position and clicked with id 3.
        models.performItemClick(models.getAdapter().getView(3, null, models), 3, 3);
        StartApp.frames(100);
        // The group screen is found by its class name used as the fragment tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(GroupFragment.class.getName()) != null);
    }

    /**
     * Runs the main looper (100 ms a step) until the condition holds, at most `seconds` of its time.
     * Each step also lets 25 ms of real time pass: the app's GATT queue runs on a thread in real time
     * (180 ms an operation), and its timeouts count the looper's time.
     */
    private static void waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most seconds * 10 steps; waitUntil(60, ...) allows up to 600 steps. The
        // assertion after the loop fails the test if the condition never held.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            StartApp.frames(100);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.recyclerView);
    }

    /** The list as shown: headers as "# title", speakers by name, footers as "[button]". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Only attached child views are read, so a row scrolled off screen is not listed. The tall
        // screen size in @Config leaves room for the longest lists here.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.groupHeaderTitle) != null) {
                rows.add("# " + ((TextView) row.findViewById(R.id.groupHeaderTitle)).getText());
            } else if (row.findViewById(R.id.groupItemName) != null) {
                rows.add(((TextView) row.findViewById(R.id.groupItemName)).getText().toString());
            } else if (row.findViewById(R.id.groupFooterText).getVisibility() == View.VISIBLE) {
                rows.add("[" + ((TextView) row.findViewById(R.id.groupFooterText)).getText() + "]");
            }
        }
        return rows;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.groupItemName);
            // contentEquals compares the CharSequence from getText without first turning it into a
            // String.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the visible rows, to show what was on screen instead.
        throw new AssertionError(name + " not in " + rows());
    }

    private void tap(String name) {
        row(name).findViewById(R.id.imgCheckBoxGroup).performClick();
        // The 300 ms after a tap let the adapter rebind its rows and any dialog appear before the
        // next step reads them.
        StartApp.frames(300);
    }

    private void footer(int title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView button = (TextView) list.getChildAt(i).findViewById(R.id.groupFooterText);
            // title is a string resource id; the button is matched by its resolved text.
            if (button != null && main.getString(title).contentEquals(button.getText())) {
                button.performClick();
                StartApp.frames(100);
                return;
            }
        }
        throw new AssertionError(main.getString(title) + " not in " + rows());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String s(int id) {
        return main.getString(id);
    }

    @Test
    public void theScanListsTheSpeakersInRangeUnderSelectTx() throws Exception {
        app = StartApp.phone(true);
        speaker(1, "Kitchen", 0x01);
        speaker(1, "Attic", 0x02);
        speaker(1, "Bath", 0x03);
        openGroupScreen();
        // Four rows means one header and three speakers. The expected order is alphabetical, not
        // the order the speakers were created.
        waitUntil(10, () -> rows().size() == 4);
        assertEquals(List.of("# " + s(R.string.group_header_type_select_tx), "Attic", "Bath", "Kitchen"), rows());
    }

    @Test
    public void groupSelectedWritesTheTxGroupIdToTheTxAndTheTwoRx() throws Exception {
        app = StartApp.phone(true);
        StandInSpeaker tx = speaker(2, "Kitchen", 0x01);
        StandInSpeaker rx1 = speaker(2, "Attic", 0x02);
        StandInSpeaker rx2 = speaker(2, "Bath", 0x03);
        StandInSpeaker other = speaker(2, "Den", 0x04);
        openGroupScreen();
        waitUntil(10, () -> rows().size() == 5);

        // The first speaker tapped becomes the tx. The list then splits into grouped speakers and
        // available rx speakers, and the group selected footer appears.
        tap("Kitchen");
        assertEquals(List.of("# " + s(R.string.group_header_type_grouped_speakers), "Kitchen",
                "# " + s(R.string.group_header_type_available_rx_speakers), "Attic", "Bath", "Den",
                "[" + s(R.string.group_footer_type_group_selected) + "]"), rows());
        tap("Attic");
        tap("Bath");
        footer(R.string.group_footer_type_group_selected);

        // The group id written is the tx's pid. Den, never tapped, must keep NO_GROUP.
        int gid = tx.getPid();
        waitUntil(60, () -> tx.getGroupId() == gid && rx1.getGroupId() == gid && rx2.getGroupId() == gid);
        assertEquals(StandInSpeaker.NO_GROUP, other.getGroupId());
        // then the group is connected and the tab screen opens
        waitUntil(60, () -> main.getSupportFragmentManager().findFragmentByTag(TabMainFragment.class.getName()) != null
                && tx.isConnected() && rx1.isConnected() && rx2.isConnected());
    }

    @Test
    public void aNinthRxIsRefusedWithItsMessage() throws Exception {
        app = StartApp.phone(true);
        for (int i = 1; i <= 10; i++) {
            speaker(3, "Speaker " + i, i);
        }
        openGroupScreen();
        // Eleven rows means the select-tx header and ten speakers.
        waitUntil(10, () -> rows().size() == 11);
        // Speaker 1 becomes the tx; Speakers 2 to 9 are eight rx, and none of them brings up a
        // dialog.
        tap("Speaker 1");
        for (int i = 2; i <= 9; i++) {
            tap("Speaker " + i);
        }
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // The ninth rx brings the supported_max_speakers message formatted with 8.
        tap("Speaker 10");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.supported_max_speakers, 8), message(refusal));
        ((AlertDialog) refusal).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.frames(300);
        // After OK, Speaker 9 stays selected and the refused Speaker 10 does not.
        assertTrue(row("Speaker 9").findViewById(R.id.imgCheckBoxGroup).isSelected());
        assertTrue(!row("Speaker 10").findViewById(R.id.imgCheckBoxGroup).isSelected());
    }

    @Test
    public void addingToAGroupOfSixRefusesTheThirdSpeakerWithItsMessage() throws Exception {
        app = StartApp.phone(true);
        StandInSpeaker tx = speaker(6, "Speaker 1", 1);
        // withIds(pid, pid) makes Speaker 1 the tx of its own group. Speakers 2 to 6 join it with
        // the tx's pid as their group, so six speakers start grouped and 7 to 9 are free.
        tx.withIds(tx.getPid(), tx.getPid());
        for (int i = 2; i <= 9; i++) {
            StandInSpeaker speaker = speaker(6, "Speaker " + i, i);
            if (i <= 6) {
                speaker.withIds(speaker.getPid(), tx.getPid());
            }
        }
        openGroupScreen();
        waitUntil(10, () -> rows().size() == 13);
        tap("Speaker 7");
        tap("Speaker 8");
        // Speakers 7 and 8 are added without a dialog; Speaker 9, the third added, is refused with
        // the same max-speakers message.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        tap("Speaker 9");
        assertEquals(main.getString(R.string.supported_max_speakers, 8), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void confirmingUngroupOnAGroupedRxWritesTheNoGroupId() throws Exception {
        app = StartApp.phone(true);
        StandInSpeaker tx = speaker(4, "Kitchen", 0x01);
        tx.withIds(tx.getPid(), tx.getPid());
        StandInSpeaker rx = speaker(4, "Attic", 0x02);
        rx.withIds(rx.getPid(), tx.getPid());
        openGroupScreen();
        // An existing group is listed under main tx speakers, with its rx after the tx and the
        // configure-group footer.
        waitUntil(10, () -> rows().equals(List.of("# " + s(R.string.group_header_type_main_tx_speakers),
                "Kitchen", "Attic", "[" + s(R.string.group_footer_type_configure_group) + "]")));

        // Tapping a grouped rx asks, by its name, whether to ungroup that one device.
        tap("Attic");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.group_if_ungroup_device, "Attic"), message(confirm));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new AlertDialog, other than the confirmation, which carries the outcome.
        waitUntil(60, () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(s(R.string.ub_succeeded), message(ShadowDialog.getLatestDialog()));
        // Only the rx goes back to NO_GROUP; the tx keeps its own pid as group id.
        assertEquals(StandInSpeaker.NO_GROUP, rx.getGroupId());
        assertEquals(tx.getPid(), tx.getGroupId());
    }

    @Test
    public void aTxThatNeverAcknowledgesEndsTheUngroupWithTheErrorDialog() throws Exception {
        app = StartApp.phone(true);
        StandInSpeaker tx = speaker(5, "Kitchen", 0x01);
        // This tx is set so that, as the test name says, it never acknowledges the group
        // configuration write.
        tx.withIds(tx.getPid(), tx.getPid()).droppingGroupConfig();
        StandInSpeaker rx = speaker(5, "Attic", 0x02);
        rx.withIds(rx.getPid(), tx.getPid());
        openGroupScreen();
        waitUntil(10, () -> rows().size() == 4);

        // Tapping the tx asks whether to ungroup the whole group.
        tap("Kitchen");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.group_if_ungroup_whole), message(confirm));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Allows up to 120 seconds of looper time for the app's timeout to end the ungroup.
        waitUntil(120, () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(s(R.string.ub_failed_to_ungroup_tx), message(ShadowDialog.getLatestDialog()));
        // The rx still carries the tx's pid, so a failed tx write leaves the group in place.
        assertEquals(tx.getPid(), rx.getGroupId());
    }
}
