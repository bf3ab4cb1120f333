/*
 * Stores alarms in one SQLite table and serves them by content uri. The collection uri takes
 * inserts and selection-based queries, updates and deletes. An item uri ending in a number
 * addresses a single row. Query, update and delete each first call where, which turns the uri into
 * a selection and its arguments; insert accepts only the collection uri. The database helper is
 * built in onCreate and opens the file on first access.
 */
package com.jalrarix.monsterble.alarm.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarm store: one SQLite table behind content://com.jalrarix.monsterble.alarm/alarm[/id].
 */
public class AlarmProvider extends ContentProvider {

    static final String AUTHORITY = "com.jalrarix.monsterble.alarm";
    private static final String TABLE = "alarms";
    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    /**
     * With NO_MATCH as the default, any uri not added below matches as NO_MATCH, which where and
     * insert reject with IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "alarm", ALARMS);
        // The # segment matches digits only, so alarm/12 is ALARM_ID while alarm/abc matches
        // nothing.
        MATCHER.addURI(AUTHORITY, "alarm/#", ALARM_ID);
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT stops SQLite from handing out the id of a deleted row again, so an id
            // carried by an armed AlarmManager intent never names a later alarm.
            db.execSQL("CREATE TABLE " + TABLE + " (" + Alarm.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Alarm.HOUR + " INTEGER, " + Alarm.MINUTES + " INTEGER, " + Alarm.DAYS_OF_WEEK + " INTEGER, "
                    + Alarm.ENABLED + " INTEGER, " + Alarm.LABEL + " TEXT, " + Alarm.ALERT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** An item uri selects its row by id alone; the collection uri takes the caller's selection. */
    private String[] where(Uri uri, String selection, String[] args, String[] out) {
        switch (MATCHER.match(uri)) {
            case ALARMS:
                out[0] = selection;
                return args;
            case ALARM_ID:
                out[0] = Alarm.ID + "=?";
                return new String[]{String.valueOf(ContentUris.parseId(uri))};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] sel = new String[1];
        String[] selArgs = where(uri, selection, args, sel);
        return helper.getReadableDatabase().query(TABLE, projection, sel[0], selArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri that is not an item uri, including an unknown one, gets the directory type.
        return MATCHER.match(uri) == ALARM_ID ? "vnd.android.cursor.item/alarms" : "vnd.android.cursor.dir/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URI " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be written; null is then returned,
        // and AlarmScheduler.addAlarm takes that as no alarm added.
        return id < 0 ? null : ContentUris.withAppendedId(Alarm.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] sel = new String[1];
        String[] selArgs = where(uri, selection, args, sel);
        return helper.getWritableDatabase().delete(TABLE, sel[0], selArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] sel = new String[1];
        String[] selArgs = where(uri, selection, args, sel);
        return helper.getWritableDatabase().update(TABLE, values, sel[0], selArgs);
    }
}
