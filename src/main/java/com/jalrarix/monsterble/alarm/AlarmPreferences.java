package com.jalrarix.monsterble.alarm;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The alarm screen's sound preview: one sound plays at a time. The name is the screen's settings
 * file, which the preview does not need.
 */
public class AlarmPreferences {

    private final Context context;
    private Ringtone preview;

    public AlarmPreferences(Context context, String name) {
        this.context = context.getApplicationContext();
    }

    public void playPreview(Uri alert) {
        stopPreview();
        preview = RingtoneManager.getRingtone(context, alert);
        if (preview != null) {
            preview.play();
        }
    }

    public void stopPreview() {
        if (preview != null) {
            preview.stop();
            preview = null;
        }
    }
}
