/*
 * Appends " AM" or " PM" to whatever text TextClock sets. The suffix is chosen from the current
 * system time in the default time zone, using a Calendar that is reused across calls.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

import java.util.Calendar;

/**
 * A TextClock that appends " AM" or " PM" to its text.
 */
public class MyTextClock extends TextClock {

    /**
     * Created lazily on the first setText call; the null check covers that first call whenever it
     * occurs.
     */
    private Calendar calendar = null;

    public MyTextClock(Context context) {
        super(context);
    }

    public MyTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyTextClock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // The time is read at the moment of the call using the default zone, not any zone set on
        // the TextClock.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int amOrPm = calendar.get(Calendar.AM_PM);
        String amOrPmText = text.toString();
        // Example: "10:30" set at 22:30 becomes "10:30 PM".
        if (amOrPm == Calendar.AM) {
            amOrPmText += " AM";
        } else {
            amOrPmText += " PM";
        }
        super.setText(amOrPmText, type);
    }
}
