package com.jalrarix.monsterble.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrarix.monsterble.alarm.provider.Alarm;

import java.util.Calendar;

/**
 * Stores alarms and arms AlarmManager for the enabled ones. When one goes off, AlarmReceiver
 * broadcasts ALARM_ALERT with the alarm's id inside the app; a once-only alarm is then switched
 * off, a repeating one armed for its next day.
 */
public class AlarmScheduler {

    public static final String ALARM_ALERT_ACTION = "com.jalrarix.monsterble.alarm.ALARM_ALERT";
    public static final String ALARM_ID = "alarmId";

    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Adds the alarm to the store, sets its id, and arms it when enabled. */
    public void addAlarm(Alarm alarm) {
        Uri uri = context.getContentResolver().insert(Alarm.CONTENT_URI, alarm.toValues());
        if (uri != null) {
            alarm.id = ContentUris.parseId(uri);
            schedule(alarm);
        }
    }

    /** Writes the alarm's values to the store, and arms or disarms it by its enabled flag. */
    public void updateAlarm(Alarm alarm) {
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.CONTENT_URI, alarm.id), alarm.toValues(), null, null);
        schedule(alarm);
    }

    void schedule(Alarm alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(ALARM_ID, alarm.id);
        PendingIntent operation = PendingIntent.getBroadcast(context, (int) alarm.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(operation);
        if (alarm.enabled) {
            long time = nextAlarmTime(alarm, Calendar.getInstance());
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), operation);
        }
    }

    /** The next time at hour:minutes after now, on one of the alarm's days when it has any. */
    static long nextAlarmTime(Alarm alarm, Calendar now) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (!c.after(now)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        int addDays = alarm.daysOfWeek.getDaysUntilNext(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_YEAR, addDays);
        }
        return c.getTimeInMillis();
    }

    /** Receives AlarmManager's call for an alarm and passes it on to the app as ALARM_ALERT. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(ALARM_ID, -1);
            Alarm alarm = Alarm.getAlarm(context.getContentResolver(), id);
            if (alarm == null || !alarm.enabled) {
                return;
            }
            AlarmScheduler scheduler = new AlarmScheduler(context);
            if (alarm.daysOfWeek.hasDaysSet()) {
                scheduler.schedule(alarm);
            } else {
                alarm.enabled = false;
                scheduler.updateAlarm(alarm);
            }
            context.sendBroadcast(new Intent(ALARM_ALERT_ACTION).setPackage(context.getPackageName()).putExtra(ALARM_ID, id));
        }
    }
}
