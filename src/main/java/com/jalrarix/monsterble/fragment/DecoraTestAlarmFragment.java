/*
 * Test screen that sets a single labelled alarm from a TimePicker through AlarmScheduler. onCreate
 * captures the activity and builds the scheduler, and onCreateView makes sure an alarm with the
 * formatted label exists. The button then finds that alarm by label and writes the picked time
 * into it, enables it and sets a bundled sound as its alert. Both lookups and the creation format
 * the label string with the same argument 10, so they all refer to the same row.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.alarm.AlarmScheduler;
import com.jalrarix.monsterble.alarm.provider.Alarm;

import lib.util.common.Logger;

import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class DecoraTestAlarmFragment extends SupportFragment {
    private Context context;

    private View rootView;
    private TimePicker timePicker;
    private Button testButton;

    private AlarmScheduler alarmHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.decora_test_alarm, null);

        timePicker = (TimePicker) rootView.findViewById(R.id.tpPicker);
        testButton = (Button) rootView.findViewById(R.id.btnTest);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first alarm whose label matches. If none is found the tap does nothing.
                List<Alarm> alarmList = Alarm.getAlarms(context.getContentResolver(), "label=?", new String[]{context.getResources().getString(R.string.decora_app_alarm_label, 10)});

                Logger.log("alarmList = " + alarmList);
                if (!alarmList.isEmpty()) {
                    Alarm existsAlarm = alarmList.get(0);
                    existsAlarm.hour = timePicker.getCurrentHour();
                    existsAlarm.minutes = timePicker.getCurrentMinute();
                    existsAlarm.enabled = true;
                    // The alert is an android.resource URI that points to the app's own raw alarm
                    // sound.
                    existsAlarm.alert = Uri.parse(String.format("android.resource://%s/%d", getContext().getPackageName(), R.raw.alarm_sound_1));
                    alarmHelper.updateAlarm(existsAlarm);
                }
            }
        });

        // Creates the labelled alarm once, if it is missing, so the test button has a row to
        // update. Needs context and alarmHelper, both set in onCreate().
        List<Alarm> alarmList = Alarm.getAlarms(context.getContentResolver(), "label=?", new String[]{context.getResources().getString(R.string.decora_app_alarm_label, 10)});
        if (alarmList.isEmpty()) {
            Alarm newAlarm = new Alarm();
            newAlarm.label = getString(R.string.decora_app_alarm_label, 10);
            alarmHelper.addAlarm(newAlarm);
        }

        return rootView;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = _mActivity;

        // The cast needs a FragmentActivity host. Any other activity type throws
        // ClassCastException here.
        alarmHelper = new AlarmScheduler((FragmentActivity) context);
    }

    @Override
    public android.content.Context getContext() {
        return context;
    }
}
