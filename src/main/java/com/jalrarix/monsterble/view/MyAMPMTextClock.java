/*
 * Replaces whatever text TextClock sets with "AM" or "PM", chosen from the current system time in
 * the default time zone using a Calendar that is reused across calls.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

import java.util.Calendar;

/**
 * A TextClock that only shows "AM" or "PM".
 */
public class MyAMPMTextClock extends TextClock {

    /**
     * Created lazily on the first setText, so the null check works whenever that first call
     * happens.
     */
    private Calendar calendar = null;

    public MyAMPMTextClock(Context context) {
        super(context);
    }

    public MyAMPMTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAMPMTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyAMPMTextClock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // The time is read at the moment of the call with Calendar's default zone, independent of
        // any time zone set on the TextClock.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int amOrPm = calendar.get(Calendar.AM_PM);
        // The initial value is overwritten in both branches, so the incoming text never appears.
        String amOrPmText = text.toString();
        if (amOrPm == Calendar.AM) {
            amOrPmText = "AM";
        } else {
            amOrPmText = "PM";
        }
        super.setText(amOrPmText, type);
    }
}
