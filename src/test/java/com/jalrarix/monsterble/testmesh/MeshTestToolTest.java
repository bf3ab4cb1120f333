/*
 * Drives the mesh test tool through its screens in Robolectric: each test launches
 * MeshTestMainActivity with three StandInMeshSpeaker nodes in range, two in mesh group "abcd" and
 * one in "1234". The tests then click the scan and test buttons, pick groups in the spinners and
 * switch tabs in the main fragment's bottom bar. The main looper is paused, so nothing posted to
 * it runs until idle advances its clock. waitUntil also sleeps in real time so the app's mesh
 * thread can work. Progress is read from the speakers' join state and counts, the app's
 * MeshManager group stores and the views themselves.
 */
package com.jalrarix.monsterble.testmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.standin.StandInMeshSpeaker;
import com.jalrarix.monsterble.standin.StartApp;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The mesh test tool, started by name as Android starts it, against stand-in mesh speakers. */
@RunWith(RobolectricTestRunner.class)
public class MeshTestToolTest {
    /**
     * PATIO and DECK are set up in group "abcd" and SHED alone in "1234", which gives the group
     * spinner its two entries.
     */
    private static final String PATIO = "00:11:22:33:44:01", DECK = "00:11:22:33:44:02", SHED = "00:11:22:33:44:03";

    /**
     * Kept so tearDown can end the lifecycle and the rotation test can recreate the activity.
     */
    private ActivityController<MeshTestMainActivity> controller;
    /**
     * Holds the tab fragments that tab and clickTab search, so it must be fetched again after a
     * recreate.
     */
    private MeshTestMainFragment main;
    /**
     * Only these two are read back; the app finds Shed through its scan alone.
     */
    private StandInMeshSpeaker patio, deck;

    @Before
    public void setUp() {
        Application app = StartApp.phone(true);
        // Patio, at -40, is the strongest node of group "abcd", so joins go through it and the
        // tests watch its join state.
        patio = StandInMeshSpeaker.inRange(app, "Patio", PATIO, -40, "abcd", (byte) 0x21, 0x334401, 0x334401);
        deck = StandInMeshSpeaker.inRange(app, "Deck", DECK, -60, "abcd", (byte) 0x22, 0x334401, 0x334402);
        StandInMeshSpeaker.inRange(app, "Shed", SHED, -50, "1234", (byte) 0x31, 0x334403, 0x334403);
        // setup() runs create, start and resume and makes the activity visible, so its fragments
        // are attached before the next line reads them.
        controller = Robolectric.buildActivity(MeshTestMainActivity.class).setup();
        // Takes the first fragment in the activity's fragment manager to be the main fragment.
        main = (MeshTestMainFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        // Runs the work that the launch posted to the paused main looper.
        idle(100);
    }

    @After
    public void tearDown() {
        // Takes the activity through the rest of its lifecycle so its teardown runs before the
        // next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void scanListsTheMeshGroupsAndTheMembersOfThePickedOne() {
        View settings = tab(MeshTestSettingsFragment.class);
        Spinner groups = settings.findViewById(R.id.spinnerMeshGroup);
        Spinner members = settings.findViewById(R.id.spinnerMeshMember);

        settings.findViewById(R.id.btnStartScan).performClick();
        idle(400);
        // One entry for each distinct group id: "abcd" and "1234".
        assertEquals(2, groups.getAdapter().getCount());

        pickGroup(groups, "abcd");
        // A fixed first entry followed by the group's two nodes; Shed, which is in "1234", is not
        // listed.
        assertEquals(3, members.getAdapter().getCount());
        assertEquals("自动", members.getAdapter().getItem(0));
        assertEquals(PATIO, members.getAdapter().getItem(1));
        assertEquals(DECK, members.getAdapter().getItem(2));

        // the Devices tab: a header and a footer for each group, a row for each node
        clickTab(1);
        RecyclerView devices = tab(MeshTestDeviceListFragment.class).findViewById(R.id.recyclerView);
        // Two groups, each with a header and a footer, plus three node rows: 2*2+3 = 7.
        assertEquals(2 * 2 + 3, devices.getAdapter().getItemCount());
    }

    @Test
    public void testJoinsReadsTheCheckedSetsLeavesAfterTheSetTimeAndJoinsAgain() throws Exception {
        View settings = tab(MeshTestSettingsFragment.class);
        settings.findViewById(R.id.btnStartScan).performClick();
        idle(400);
        pickGroup(settings.findViewById(R.id.spinnerMeshGroup), "abcd");
        ((CheckBox) settings.findViewById(R.id.checkboxReadSystem)).setChecked(true);
        ((EditText) settings.findViewById(R.id.editDisconnectedTime)).setText("3");
        // beyond the int range: the default interval
        ((EditText) settings.findViewById(R.id.editCmdInterval)).setText("9999999999");

        // Starts the test with a set time of 3 s and the read-system box checked.
        settings.findViewById(R.id.btnStartTest).performClick();
        waitUntil(() -> patio.isJoined());
        MeshManager mesh = MonsterBleManager.getInstance().getMeshController();
        BleDevice deckInApp = mesh.getGroupStores().get("abcd").getDevice(DECK);
        // read every second: the system state and volume of both nodes, the far one relayed through the mesh
        waitUntil(() -> deckInApp.getStoredDataStatus().getVolume() == deck.getVolume());
        // Only the first join has happened; the leave at the set time has not come yet.
        assertEquals(1, patio.getJoins());

        // past the set time the phone leaves, and joins again through the strongest node
        waitUntil(() -> patio.getJoins() == 2 && patio.isJoined());

        // A second click stops the test. The next 4 s of looper time run past the 3 s set time,
        // yet the join count stays at 2, so no further leave and rejoin happened.
        settings.findViewById(R.id.btnStartTest).performClick();
        idle(4000);
        assertEquals(2, patio.getJoins());
    }

    @Test
    public void rotationKeepsTheMeshAndEndsTheRunningTestWithItsScreen() throws Exception {
        View settings = tab(MeshTestSettingsFragment.class);
        settings.findViewById(R.id.btnStartScan).performClick();
        idle(400);
        pickGroup(settings.findViewById(R.id.spinnerMeshGroup), "abcd");
        ((EditText) settings.findViewById(R.id.editDisconnectedTime)).setText("3");
        settings.findViewById(R.id.btnStartTest).performClick();
        waitUntil(() -> patio.isJoined());
        MeshManager mesh = MonsterBleManager.getInstance().getMeshController();

        // recreate destroys and rebuilds the activity as a rotation does. The old main fragment
        // goes with it, so it is fetched again.
        controller.recreate();
        main = (MeshTestMainFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        // 250 rounds of 20 ms give 5 s of looper time, past the 3 s set time. A test that was
        // still running would have left and rejoined, and the join count would then be 2.
        for (int i = 0; i < 250; i++) {
            idle(20);
            Thread.sleep(5);
        }
        // the same mesh; no leave and join again at the set time
        assertSame(mesh, MonsterBleManager.getInstance().getMeshController());
        assertEquals(1, patio.getJoins());
        // The start button shows its idle label again, because the test ended with the old screen.
        assertEquals("开始测试", ((TextView) tab(MeshTestSettingsFragment.class).findViewById(R.id.btnStartTest)).getText().toString());
    }

    @Test
    public void logsTabRecordsTheJoinAndClearEmptiesIt() throws Exception {
        View settings = tab(MeshTestSettingsFragment.class);
        settings.findViewById(R.id.btnStartScan).performClick();
        idle(400);
        // Group "1234" holds only Shed, so the logged join is made through Shed.
        pickGroup(settings.findViewById(R.id.spinnerMeshGroup), "1234");
        settings.findViewById(R.id.btnStartTest).performClick();

        // Position 2 of the bottom bar is the logs tab.
        clickTab(2);
        View logs = tab(MeshTestLogsFragment.class);
        TextView log = logs.findViewById(R.id.txt_show_log);
        waitUntil(() -> log.getText().toString().contains("ACTION_GATTSERVER_JOIN_SUCCESS"));

        logs.findViewById(R.id.btnClearLogs).performClick();
        // No idle comes before this check, so clearing must empty the text view within the click
        // itself.
        assertEquals("", log.getText().toString());
    }

    /**
     * Finds the tab by its fragment class among main's child fragments and returns that fragment's
     * view. If no such fragment is attached, it throws an AssertionError naming the class.
     */
    private View tab(Class<? extends Fragment> type) {
        for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Clicks the bottom bar's child at the given position, then idles 50 ms so the work queued by
     * the switch can run.
     */
    private void clickTab(int position) {
        ((android.view.ViewGroup) main.getView().findViewById(R.id.bottomBar)).getChildAt(position).performClick();
        idle(50);
    }

    /**
     * Selects the spinner entry equal to meshGroupId, then idles 50 ms so looper work queued by
     * the selection runs before the caller reads the member spinner. An id that is not in the list
     * fails with an AssertionError naming it.
     */
    private static void pickGroup(Spinner groups, String meshGroupId) {
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            if (meshGroupId.equals(groups.getAdapter().getItem(i))) {
                groups.setSelection(i);
                idle(50);
                return;
            }
        }
        throw new AssertionError(meshGroupId);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due in that
        // span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app's mesh queue runs on its own thread: lets it and the main looper work until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds: 12 s of looper time and at least 3 s of real sleep, which gives the
        // mesh thread time to run. The condition is checked before each round, so a condition that
        // already holds costs nothing.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(5);
        }
        // Checked once more so that a condition which never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
