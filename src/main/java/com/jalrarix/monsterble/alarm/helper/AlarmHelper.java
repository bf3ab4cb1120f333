package com.jalrarix.monsterble.alarm.helper;

import android.content.Context;

import com.jalrarix.monsterble.alarm.AlarmScheduler;
import com.jalrarix.monsterble.alarm.provider.Alarm;

/**
 * Started with the app: arms AlarmManager again for every enabled alarm in the store, since armed
 * alarms do not outlive the process being stopped or the phone restarting.
 */
public class AlarmHelper {

    private static final AlarmHelper INSTANCE = new AlarmHelper();

    public static AlarmHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        for (Alarm alarm : Alarm.getAlarms(context.getContentResolver(), "enabled=?", "1")) {
            scheduler.updateAlarm(alarm);
        }
    }
}
