/*
 * Screen that edits one numbered alarm slot taken from the current BLE device's getAlarmSetSecond
 * list, covering hour, minute, sound source and repeat type. onCreateView wires the pickers and
 * tagged option views. setAlarmNumber picks the slot, and onSupportVisible copies that entry into
 * the views. The click listeners keep the chosen source and repeat type in fields, and play or
 * stop sound previews. Save writes the pickers and those fields into the entry. Slots below 3 then
 * go to the device through saveAlarmList, while slots 3 and up update the app Alarm whose label
 * names that slot and reschedule it through AlarmScheduler. Back and save both close the screen
 * with pop().
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.alarm.AlarmPreferences;
import com.jalrarix.monsterble.alarm.AlarmScheduler;
import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.view.NumberPickerView;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlRepeatType;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmControlSource;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmEntry;
import com.ti.ble.protocol.MonsterStoredDataStatus.AlarmList;

import java.util.Calendar;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class DecoraAlarmFragment extends SupportFragment {

    /**
     * Root of the inflated layout; every view lookup in onCreateView goes through it.
     */
    private View rootView = null;

    /**
     * Set from the hosting activity in onCreate and returned by the getContext override, so it is
     * null before onCreate runs.
     */
    private Context context;

    private TextView titleText;
    private TextView backText;
    private Button saveButton;
    private TextView sound1Text;
    private TextView sound2Text;
    private TextView soundFmText;
    private TextView repeatOnceText;
    private TextView repeatWorkDayText;
    private TextView repeatEveryDayText;
    private TextView repeatWeekendText;

    private NumberPickerView hourPicker;
    private NumberPickerView minutePicker;
    private NumberPickerView halfDayPicker;

    private TextView alarmTypeText;

    /**
     * 1-based slot number, read as list index alarmNumber-1. Values below 3 are device alarms and
     * values of 3 and up are app alarms. Set it with setAlarmNumber before the fragment becomes
     * visible, because onSupportVisible reads it.
     */
    private int alarmNumber;

    private MonsterBleManager deviceManager = MonsterBleManager.getInstance();

    /**
     * Both are created in onCreate. In this class alarmPreferences is used only to start and stop
     * sound previews.
     */
    private AlarmScheduler alarmScheduler;
    private AlarmPreferences alarmPreferences;

    /**
     * Working selection: seeded from the stored entry in loadAlarmIntoViews, changed by the option
     * click listeners, and written into the entry on save. They keep their earlier values if
     * loading finds no current device.
     */
    private AlarmControlRepeatType repeatType;
    private AlarmControlSource alarmSource;

    /**
     * Passes the device address and the list from getAlarmSetSecond to saveAlarmList. The save
     * handler edits an entry of that list just before calling this. Does nothing when no device is
     * current.
     */
    private void saveDeviceAlarm(){
        BleDevice device = deviceManager.getCurrentDevice();
        if(device == null){
            return;
        }

        AlarmList alarmList = device.getStoredDataStatus().getAlarmSetSecond();
        deviceManager.saveAlarmList(device.getAddress(), alarmList);
    }


    /**
     * Fills the pickers and option highlights from entry alarmNumber-1; for example, alarm 1 reads
     * index 0. Does nothing when no device is current.
     */
    private void loadAlarmIntoViews(){
        BleDevice device = deviceManager.getCurrentDevice();
        if(device == null){
            return;
        }

        AlarmList alarmList = device.getStoredDataStatus().getAlarmSetSecond();
        AlarmEntry alarm = alarmList.getAlarm(alarmNumber-1);

        byte hour = alarm.getHour();
        byte minutes = alarm.getMinute();

        hourPicker.setValue(hour);
        minutePicker.setValue(minutes);
        // Reads the hour back from the picker after setting it, then moves the read-only half-day
        // picker. For example, hour 14 scrolls to the max (1) and hour 9 scrolls to the min (0).
        if(hourPicker.getValue() >= 12){
            halfDayPicker.scrollToValue(halfDayPicker.getMaxValue());
        } else {
            halfDayPicker.scrollToValue(halfDayPicker.getMinValue());
        }

        // All three are cleared first so that only the matched option ends up highlighted.
        sound1Text.setSelected(false);
        sound2Text.setSelected(false);
        soundFmText.setSelected(false);

        // Keeps the stored source so that saving without touching the sound options writes it back
        // unchanged. This also holds for a source with no case below, which highlights Buzzer1 but
        // still saves its own value.
        alarmSource = alarm.getSource();

        switch (alarm.getSource()){
            case AlarmControlSourceBuzzer2:
                sound2Text.setSelected(true);
                break;
            case AlarmControlSourceFM:
                soundFmText.setSelected(true);
                break;
            case AlarmControlSourceBuzzer1:
            default:
                sound1Text.setSelected(true);
                break;
        }

        repeatOnceText.setSelected(false);
        repeatWorkDayText.setSelected(false);
        repeatEveryDayText.setSelected(false);
        repeatWeekendText.setSelected(false);

        // Same approach as the source: the stored repeat type is kept even when the default branch
        // highlights Once.
        repeatType = alarm.getRepeatType();

        switch(alarm.getRepeatType()){
            case AlarmControlRepeatTypeWorkDay:
                repeatWorkDayText.setSelected(true);
                break;
            case AlarmControlRepeatTypeEveryDay:
                repeatEveryDayText.setSelected(true);
                break;
            case AlarmControlRepeatTypeWeekendDay:
                repeatWeekendText.setSelected(true);
                break;
            case AlarmControlRepeatTypeOnce:
            default:
                repeatOnceText.setSelected(true);
                break;
        }

        // The FM option is hidden, though it still takes its layout space, for app slots 3 and up.
        // It is applied here as well as in setAlarmNumber because that method may run before the
        // views exist.
        if(soundFmText != null){
            soundFmText.setVisibility(alarmNumber >= 3 ? View.INVISIBLE : View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_decora_alarm, null);

        titleText = (TextView)rootView.findViewById(R.id.toolbarTxtMode);

        backText = (TextView)rootView.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeface(this.getContext(), backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        // Back shares the save listener, which tells the two apart by the clicked view.
        backText.setOnClickListener(saveClickListener);

        saveButton = (Button)rootView.findViewById(R.id.btnSaveAlarm);
        saveButton.setOnClickListener(saveClickListener);

        sound1Text = (TextView)rootView.findViewById(R.id.txtSound1);
        sound2Text = (TextView)rootView.findViewById(R.id.txtSound2);
        soundFmText = (TextView)rootView.findViewById(R.id.txtSoundFM);

        sound1Text.setOnClickListener(soundClickListener);
        sound2Text.setOnClickListener(soundClickListener);
        soundFmText.setOnClickListener(soundClickListener);

        // Each tag holds the enum value that the option stands for, and the click listeners read
        // the selection straight from it.
        sound1Text.setTag(AlarmControlSource.AlarmControlSourceBuzzer1);
        sound2Text.setTag(AlarmControlSource.AlarmControlSourceBuzzer2);
        soundFmText.setTag(AlarmControlSource.AlarmControlSourceFM);

        repeatOnceText = (TextView)rootView.findViewById(R.id.txtRepeatOnce);
        repeatWorkDayText = (TextView)rootView.findViewById(R.id.txtRepeatWorkDay);
        repeatEveryDayText = (TextView) rootView.findViewById(R.id.txtRepeatEveryDay);
        repeatWeekendText = (TextView)rootView.findViewById(R.id.txtRepeatWeekend);

        repeatOnceText.setOnClickListener(repeatClickListener);
        repeatWorkDayText.setOnClickListener(repeatClickListener);
        repeatEveryDayText.setOnClickListener(repeatClickListener);
        repeatWeekendText.setOnClickListener(repeatClickListener);

        repeatOnceText.setTag(AlarmControlRepeatType.AlarmControlRepeatTypeOnce);
        repeatWorkDayText.setTag(AlarmControlRepeatType.AlarmControlRepeatTypeWorkDay);
        repeatEveryDayText.setTag(AlarmControlRepeatType.AlarmControlRepeatTypeEveryDay);
        repeatWeekendText.setTag(AlarmControlRepeatType.AlarmControlRepeatTypeWeekendDay);

        hourPicker = (NumberPickerView)rootView.findViewById(R.id.picker_hour);
        minutePicker = (NumberPickerView)rootView.findViewById(R.id.picker_minute);
        halfDayPicker = (NumberPickerView)rootView.findViewById(R.id.picker_half_day);

        // Hours use 24-hour values 0 to 23, which are cast to byte on save.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        // Touch is off and the range is 0 to 1, so only hour changes in valueChangeListener and
        // the loading code move this picker.
        halfDayPicker.setTouchEnabled(false);
        halfDayPicker.setMinValue(0);
        halfDayPicker.setMaxValue(1);


        hourPicker.setOnValueChangedListener(valueChangeListener);
        minutePicker.setOnValueChangedListener(valueChangeListener);

        alarmTypeText = (TextView)rootView.findViewById(R.id.txtAlarmType);

        return rootView;
    }

    /**
     * If called before onCreateView, soundFmText is still null; visibility is then applied later
     * by loadAlarmIntoViews.
     */
    public void setAlarmNumber(int alarmNum){
        alarmNumber = alarmNum;
        if(soundFmText != null){
            soundFmText.setVisibility(alarmNumber >= 3 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Rebuilds the title and the type label and reloads the stored entry on every call, which
     * overwrites any unsaved picker or option changes.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        String title = getString(R.string.decora_alarm_toolbar_title, alarmNumber);
        titleText.setText(title);

        // Uses the same threshold of 3 as the save branch and the FM visibility check.
        if(alarmNumber >= 3){
            alarmTypeText.setText(R.string.decora_alarm_app_alarm);
        } else {
            alarmTypeText.setText(R.string.decora_alarm_device_alarm);
        }

        loadAlarmIntoViews();
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // Stores the fragment library's activity reference. It is cast to FragmentActivity for
        // AlarmScheduler, and the config name given to AlarmPreferences is fixed here.
        context = _mActivity;

        alarmScheduler = new AlarmScheduler((FragmentActivity)context);
        alarmPreferences = new AlarmPreferences(context, "decoraAlarmConfig");

    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any sound preview when the fragment is destroyed.
        alarmPreferences.stopPreview();
    }

    /**
     * Returns the activity stored in onCreate instead of the framework value; every getContext
     * call in this class goes through it.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * For the hour picker, the new value sets the half-day side; for example, 11 to 12 scrolls to
     * 1 and 12 to 11 scrolls to 0. A change on either picker stops any running preview.
     */
    private NumberPickerView.OnValueChangeListener valueChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldValue, int newValue) {
            Logger.log("oldVal = " + oldValue + ", newVal = " + newValue);
            Logger.log("getMinValue = " + halfDayPicker.getMinValue() + ", getMaxValue = " + halfDayPicker.getMaxValue());
            if(picker == hourPicker){
                halfDayPicker.scrollToValue(newValue >= 12 ? halfDayPicker.getMaxValue() : halfDayPicker.getMinValue());
            }

            alarmPreferences.stopPreview();
        }
    };

    /**
     * Plays the click animation and stops any preview before either closing path.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
            v.startAnimation(animation);

            alarmPreferences.stopPreview();

            // Both buttons end with pop(); only save writes the edits first.
            if(v == backText || v == saveButton){
                if(v == saveButton){
                    BleDevice dev = deviceManager.getCurrentDevice();
                    if(dev != null) {
                        AlarmList alarmList = dev.getStoredDataStatus().getAlarmSetSecond();
                        // The entry is edited in place with the picker values and the selected
                        // source and repeat type; the hour (0 to 23) and minute (0 to 59) fit in a
                        // byte.
                        AlarmEntry deviceAlarm = alarmList.getAlarm(alarmNumber-1);
                        deviceAlarm.setHour((byte)hourPicker.getValue());
                        deviceAlarm.setMinute((byte)minutePicker.getValue());
                        deviceAlarm.setRepeatType(repeatType);
                        deviceAlarm.setSource(alarmSource);

                        Logger.log("hour = " + hourPicker.getValue() + ", min = " + minutePicker.getValue());

                        // Slots 1 and 2 are sent to the device. Other slots look up app alarms
                        // whose label equals the decora_app_alarm_label string formatted with the
                        // slot number, and only the first match is updated. With no match nothing
                        // is updated, but the screen still pops.
                        if(alarmNumber < 3){
                            saveDeviceAlarm();
                        } else {
                            String[] args = new String[] {getContext().getResources().getString(R.string.decora_app_alarm_label, alarmNumber)};
                            List<Alarm> list = Alarm.getAlarms(getContext().getContentResolver(), "label=?", args);
                            Logger.log("alarmNumber = " + alarmNumber + ", alarmList = " + list);

                            if(!list.isEmpty()){
                                Alarm alarm = list.get(0);

                                // Copies from the entry just edited, so the app alarm gets the
                                // same hour and minute as the pickers.
                                alarm.hour = deviceAlarm.getHour();
                                alarm.minutes = deviceAlarm.getMinute();

                                // Builds an android.resource URI from the package name and raw
                                // resource id. Buzzer2 maps to alarm_sound_2, and every other
                                // source, FM included, maps to alarm_sound_1.
                                alarm.alert = Uri.parse(String.format("android.resource://%s/%d", getContext().getPackageName(), deviceAlarm.getSource() == AlarmControlSource.AlarmControlSourceBuzzer2 ? R.raw.alarm_sound_2 : R.raw.alarm_sound_1));

                                // Sets the repeat days through DaysOfWeek. WorkDay sets Monday to
                                // Friday, bits 0 to 4 (0x1F). Weekend sets SATURDAY (7 becomes
                                // index 5, 0x20) and SUNDAY (1 becomes index 6, 0x40), giving
                                // 0x60. Once and unknown types clear every day.
                                switch(deviceAlarm.getRepeatType()){
                                    case AlarmControlRepeatTypeOnce:
                                    default:
                                        alarm.daysOfWeek.clear();
                                        break;
                                    case AlarmControlRepeatTypeWorkDay:
                                        alarm.daysOfWeek.clear();
                                        alarm.daysOfWeek.setDays(true, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);
                                        break;
                                    case AlarmControlRepeatTypeEveryDay:
                                        // setBitSet replaces the whole value, so no clear is
                                        // needed first; 0x7F sets all seven day bits.
                                        alarm.daysOfWeek.setBitSet(0x7F);
                                        break;
                                    case AlarmControlRepeatTypeWeekendDay:
                                        alarm.daysOfWeek.clear();
                                        alarm.daysOfWeek.setDays(true, Calendar.SATURDAY, Calendar.SUNDAY);
                                        break;

                                }

                                // Hands the changed alarm to the scheduler.
                                alarmScheduler.updateAlarm(alarm);
                            }

                        }
                    }
                }
                pop();
            }

        }
    };


    /**
     * Highlights only the clicked sound option and stores its tag as the source. Sound 1 and sound
     * 2 then get their raw-resource URI previewed.
     */
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
            v.startAnimation(animation);
            sound1Text.setSelected(false);
            sound2Text.setSelected(false);
            soundFmText.setSelected(false);
            v.setSelected(true);

            if(v.getTag() instanceof AlarmControlSource){
                alarmSource = (AlarmControlSource)v.getTag();
            }

            String packageName = getContext().getPackageName();

            String alertUri = "";
            if(v == sound1Text){
                alertUri = String.format("android.resource://%s/%d", packageName, R.raw.alarm_sound_1);
            } else if(v == sound2Text){
                alertUri = String.format("android.resource://%s/%d", packageName, R.raw.alarm_sound_2);
            } else {
                // FM has no sound preview
                alarmPreferences.stopPreview();
                return;
            }

            // Stops any running preview before requesting the newly chosen sound.
            alarmPreferences.stopPreview();
            alarmPreferences.playPreview(Uri.parse(alertUri));
        }
    };

    /**
     * Only updates the highlight and the repeatType field; nothing is written until save.
     */
    private View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
            v.startAnimation(animation);

            repeatOnceText.setSelected(false);
            repeatWorkDayText.setSelected(false);
            repeatEveryDayText.setSelected(false);
            repeatWeekendText.setSelected(false);
            v.setSelected(true);

            if(v.getTag() instanceof AlarmControlRepeatType){
                repeatType = (AlarmControlRepeatType)v.getTag();
            }

            alarmPreferences.stopPreview();
        }
    };
}
