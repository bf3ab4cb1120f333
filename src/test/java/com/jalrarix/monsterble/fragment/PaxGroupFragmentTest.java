package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.standin.StandInSpeaker;
import com.jalrarix.monsterble.standin.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The PAX600 group screen as the app opens it (model list, PAX600), against stand-in PAX600 speakers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PaxGroupFragmentTest {

    private ActivityController<MonsterMainActivity> controller;
    private MonsterMainActivity main;
    private PaxGroupFragment screen;
    private Application app;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private StandInSpeaker speaker(String name, int last) {
        return StandInSpeaker.inRange(app, StandInSpeaker.PAX600, name, String.format("00:11:22:33:44:%02X", last), -50);
    }

    /** Main screen, PAX600 picked in the model list; the screen scans by itself a second later. */
    private void open() {
        controller = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = controller.get();
        idle(100);
        ListView models = (ListView) main.findViewById(R.id.listView);
        models.performItemClick(models.getAdapter().getView(0, null, models), 0, 0);
        idle(100);
        screen = (PaxGroupFragment) main.getSupportFragmentManager().findFragmentByTag(PaxGroupFragment.class.getName());
        assertTrue(screen != null);
    }

    /** Runs the main looper for `ms` of its time, 10 ms a step, at most 100 tasks a step. */
    private static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 10) {
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper (100 ms a step) until the condition holds, at most `seconds` of its time. */
    private static void waitUntil(int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void aScanListsTheConnectedSpeakers() {
        app = StartApp.phone(true);
        speaker("Kitchen", 1);
        speaker("Attic", 2);
        open();
        waitUntil(60, () -> rows().size() == 2);
        assertEquals(List.of("Attic", "Kitchen"), rows());
    }
}
