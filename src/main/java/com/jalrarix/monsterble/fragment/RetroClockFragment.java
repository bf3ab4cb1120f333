/*
 * Shows the phone's current time and the device's first two alarms, and pushes the phone's date
 * and time to the connected device. The time is sent each time the fragment becomes visible and
 * again when the time text is tapped. That tap also re-requests the alarm clock data, and the data
 * listener redraws both alarm rows on the UI thread when an alarmclock_set notification for the
 * current device arrives. The listener is added on creation and on becoming visible, and removed
 * on becoming invisible.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.yokeyword.fragmentation.SupportFragment;

public class RetroClockFragment extends SupportFragment {
    private MonsterBleManager bleController = MonsterBleManager.getInstance();
    private View rootView;
    private TextView timeText;
    private TextView alarm1Text;
    private TextView alarm2Text;
    private SwitchCompat alarm1Switch;
    private SwitchCompat alarm2Switch;
    private View alarm1Layout;
    private View alarm2Layout;
    private View syncLayout;
    private Context context;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // All four clickable views animate, but only the time text triggers any further work.
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));
            if (v == timeText) {
                syncTimeToDevice();
                timeText.setText(formatTime(new Date()));

                BleDevice dev = bleController.getCurrentDevice();
                if (dev != null) {
                    // The reply arrives through bleListener, which then redraws the alarm rows.
                    bleController.requestAlarmClock(dev.getAddress());
                }
            }
        }
    };

    /**
     * Reads the phone's local calendar and sends it through setDateTime as six bytes from
     * DateTimeSettings.toBytes; with no current device the address passed is empty.
     */
    private void syncTimeToDevice() {
        BleDevice dev = bleController.getCurrentDevice();
        String bleAddress = "";
        if (dev != null) {
            bleAddress = dev.getAddress();
        }
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar months run from 0, so March (2) is sent as 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        MonsterStoredDataStatus.DateTimeSettings settings = new MonsterStoredDataStatus.DateTimeSettings();
        // Two-digit year: 2024 becomes 24.
        settings.year = (byte)(year - 2000);
        if (settings.year < 0) settings.year = 18;
        settings.lowDigit = (byte)month;
        settings.day = (byte)day;
        settings.hour = (byte)hour;
        settings.minute = (byte)minute;
        settings.second = (byte)second;
        // Calendar counts Sunday as 1; the device expects Monday = 1 ... Sunday = 7
        settings.highDigit = (byte)dayOfWeek;
        settings.highDigit--;
        // Example: Sunday is 1, decremented to 0 and then replaced by 7; Monday is 2 and becomes
        // 1.
        if (settings.highDigit <= 0) settings.highDigit = 7;
        byte[] data = settings.toBytes();

        // The first six bytes are passed only when toBytes returns at least six; the log loop
        // below runs either way.
        if (data.length >= 6)
        {
            bleController.setDateTime(bleAddress, data[0], data[1], data[2], data[3], data[4], data[5]);
        }

        for (int i = 0; i < data.length; i ++)
        {
            Logger.debug("data["+ i +"] = 0x" +  Integer.toHexString(data[i] & 0xff));
            Logger.debug("data["+ i +"] = " +  (data[i] & 0xff));
        }
    }

    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr characteristic, byte[] value, int status, MonsterDataActionType dataActionType) {
            Logger.debug("bleAddress = " + bleAddress + ", attr = " + characteristic + ", value = " +  AppUtil.bytesToHex(value) + ", type = " + dataActionType);
            if (characteristic == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }
            BleDevice dev = bleController.getCurrentDevice();
            if (dev == null) {
                return;
            }
            if (!bleAddress.equals(dev.getAddress())) {
                return;
            }
            if (characteristic == MonsterGattServiceAttr.alarmclock_set){
                refreshAlarmViews();
            }
        }
    };

    /**
     * Reads alarms 0 and 1 from the stored first alarm set and updates each switch and time label;
     * with no current device nothing changes.
     */
    private void refreshAlarmViews(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BleDevice dev = bleController.getCurrentDevice();
                if (dev == null) {
                    return;
                }
                MonsterStoredDataStatus.AlarmList alarmList = dev.getStoredDataStatus().getAlarmSetFirst();
                MonsterStoredDataStatus.AlarmEntry firstAlarm = alarmList.getAlarm(0);
                MonsterStoredDataStatus.AlarmEntry secondAlarm = alarmList.getAlarm(1);
                alarm1Switch.setChecked(firstAlarm.isEnabled());
                alarm2Switch.setChecked(secondAlarm.isEnabled());
                alarm1Text.setText(firstAlarm.formatTime());
                alarm2Text.setText(secondAlarm.formatTime());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout's root layout parameters are not applied from a
        // container.
        rootView = inflater.inflate(R.layout.fragment_retro_clock, null);
        timeText = rootView.findViewById(R.id.txtTime);
        alarm1Text = rootView.findViewById(R.id.txtAlarm1Time);
        alarm2Text = rootView.findViewById(R.id.txtAlarm2Time);
        alarm1Switch = rootView.findViewById(R.id.switchAlarm1);
        alarm2Switch = rootView.findViewById(R.id.switchAlarm2);
        alarm1Layout = rootView.findViewById(R.id.layoutAlarm1Calming);
        alarm2Layout = rootView.findViewById(R.id.layoutAlarm2Calming);
        syncLayout = rootView.findViewById(R.id.layoutSync);

        timeText.setOnClickListener(clickListener);
        alarm1Layout.setOnClickListener(clickListener);
        alarm2Layout.setOnClickListener(clickListener);
        syncLayout.setOnClickListener(clickListener);

        BleDevice dev = bleController.getCurrentDevice();
        // With no current device at creation, neither the request nor the listener is set up here;
        // onSupportVisible still adds the listener.
        if (dev != null) {
            bleController.requestAlarmClock(dev.getAddress());
            bleController.addDataListener(bleListener);
        }

        return rootView;
    }

    /**
     * Formats in 24-hour style with the default time zone, so 9:05 pm shows as "21:05".
     */
    public String formatTime(Date date) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String dataString = formatter.format(date);
        Logger.debug("dataString =  " + dataString);

        return dataString;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Each return to visibility re-sends the time, which keeps the device clock matched to the
        // phone.
        syncTimeToDevice();
        timeText.setText(formatTime(new Date()));
        bleController.addDataListener(bleListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        bleController.removeDataListener(bleListener);
    }

    @Override
    public Context getContext() {
        return context;
    }

}
