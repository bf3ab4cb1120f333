package com.jalrarix.monsterble.alarm.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One alarm of the app's alarm store (AlarmProvider). The static methods read and delete rows
 * through a ContentResolver; AlarmScheduler adds and updates them.
 */
public final class Alarm {

    public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY + "/alarm");

    static final String ID = "_id";
    static final String HOUR = "hour";
    static final String MINUTES = "minutes";
    static final String DAYS_OF_WEEK = "daysofweek";
    static final String ENABLED = "enabled";
    static final String LABEL = "label";
    static final String ALERT = "alert";

    public long id = -1;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
    public String label = "";
    public Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

    public Alarm() {
    }

    private Alarm(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow(ID));
        enabled = c.getInt(c.getColumnIndexOrThrow(ENABLED)) == 1;
        hour = c.getInt(c.getColumnIndexOrThrow(HOUR));
        minutes = c.getInt(c.getColumnIndexOrThrow(MINUTES));
        daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow(DAYS_OF_WEEK)));
        label = c.getString(c.getColumnIndexOrThrow(LABEL));
        String alertString = c.getString(c.getColumnIndexOrThrow(ALERT));
        if (alertString != null) {
            alert = Uri.parse(alertString);
        }
    }

    /** The row's values; the id is given by the store. */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(HOUR, hour);
        values.put(MINUTES, minutes);
        values.put(DAYS_OF_WEEK, daysOfWeek.getBitSet());
        values.put(ENABLED, enabled ? 1 : 0);
        values.put(LABEL, label);
        values.put(ALERT, alert == null ? null : alert.toString());
        return values;
    }

    /** The alarm with this id, or null when there is none. */
    public static Alarm getAlarm(ContentResolver cr, long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(CONTENT_URI, id), null, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new Alarm(c) : null;
        } finally {
            c.close();
        }
    }

    /** The alarms matching the selection, its values as arguments, in the order they were added. */
    public static List<Alarm> getAlarms(ContentResolver cr, String selection, String... args) {
        List<Alarm> alarms = new ArrayList<>();
        Cursor c = cr.query(CONTENT_URI, null, selection, args, ID);
        if (c == null) {
            return alarms;
        }
        try {
            while (c.moveToNext()) {
                alarms.add(new Alarm(c));
            }
        } finally {
            c.close();
        }
        return alarms;
    }

    /** Deletes the row; true when there was one. */
    public static boolean deleteAlarm(ContentResolver cr, long id) {
        return cr.delete(ContentUris.withAppendedId(CONTENT_URI, id), null, null) > 0;
    }

    @Override
    public String toString() {
        return "Alarm{id=" + id + ", enabled=" + enabled + ", " + hour + ":" + minutes + ", " + daysOfWeek
                + ", label=" + label + ", alert=" + alert + "}";
    }
}
