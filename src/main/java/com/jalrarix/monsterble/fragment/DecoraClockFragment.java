/*
 * Drives the clock screen for the BLE device that MonsterBleManager reports as current: two fixed
 * alarm rows show device alarm entries 0 and 1, and a four-row list shows entries 2 to 5, each
 * paired with a local Alarm record scheduled through AlarmScheduler. Switch changes write the
 * enabled flag into the device's in-memory alarm list. Tapping a row's arrow posts an
 * IntValueEvent with that entry's index on EventBus, and the sync icon pushes the phone's date and
 * time to the device. While resumed, a data listener redraws the rows when the device reports
 * alarm settings. A broadcast receiver, live from view creation to view destruction, disables
 * one-shot list entries when their local alarm fires.
 */
package com.jalrarix.monsterble.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.alarm.AlarmScheduler;
import com.jalrarix.monsterble.alarm.provider.Alarm;
import com.jalrarix.monsterble.event.IntValueEvent;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.util.Calendar;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;

public class DecoraClockFragment extends SupportFragment {
    private SwitchCompat alarm1Switch, alarm2Switch;
    private ImageView alarm1Icon, alarm2Icon, alarm1Arrow, alarm2Arrow;
    private TextView alarm1TimeText, alarm2TimeText, alarm1RepeatText, alarm2RepeatText, alarm1SourceText, alarm2SourceText;
    private TextView alarm1AmText, alarm2AmText, alarm1PmText, alarm2PmText;
    private View alarm1Layout, alarm2Layout, alarm1ArrowLayout, alarm2ArrowLayout;
    /**
     * Hosting activity, assigned in onCreate; getContext returns this field, so nothing that calls
     * getContext may run before onCreate.
     */
    private android.content.Context context;
    private View rootView;
    private ImageView syncImage;
    private ListView alarmListView;
    private AlarmAdapter alarmAdapter;
    /**
     * Shared manager singleton; every handler here reads the current device from it at call time
     * rather than caching the device.
     */
    private MonsterBleManager bleManager = MonsterBleManager.getInstance();
    /**
     * Scheduler for the local Alarm records, built in onCreate; onCreateView uses it to add and
     * update the four list alarms, while the adapter keeps its own instance.
     */
    private AlarmScheduler alarmHelper;

    /**
     * Handles only the two fixed rows: routes the toggled switch to its row handler, then saves
     * the whole device alarm list. refreshAlarmViews and updateAlarmViews detach it while they set
     * the switches, so only user toggles reach here.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == alarm1Switch) {
                onAlarm1Changed();
            } else if (buttonView == alarm2Switch) {
                onAlarm2Changed();
            }
            saveAlarmStates();
        }
    };

    /**
     * Passes the current device's entire alarm list, the four list entries included, to
     * saveAlarmList keyed by the device address; does nothing when no device is current.
     */
    private void saveAlarmStates() {
        // Save alarm activate states
        BleDevice currentDevice = bleManager.getCurrentDevice();
        if (currentDevice == null) return;
        MonsterStoredDataStatus.AlarmList alarmList = currentDevice.getStoredDataStatus().getAlarmSetSecond();
        bleManager.saveAlarmList(currentDevice.getAddress(), alarmList);
    }

    /**
     * Shared by both fixed arrow areas and the sync icon. An arrow animates and posts its fixed
     * row's index, 0 or 1; the sync icon animates and calls syncTime without posting anything.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 marks a click that is not on an arrow, so the post below is skipped for the sync
            // icon.
            int alarmIndex = -1;
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            if (v == alarm1ArrowLayout) {
                alarm1Arrow.startAnimation(animation);
                alarmIndex = 0;
            } else if (v == alarm2ArrowLayout) {
                alarm2Arrow.startAnimation(animation);
                alarmIndex = 1;
            } else if (v == syncImage) {
                v.startAnimation(animation);
                syncTime();
            }
            if (alarmIndex >= 0) {
                EventBus.getDefault().post(new IntValueEvent(alarmIndex));
            }
        }
    };

    /**
     * Builds a DateTimeSettings from the phone's local clock and passes the first six bytes of its
     * encoding to setDateTime for the current device. The address stays empty when no device is
     * current.
     */
    private void syncTime() {
        BleDevice currentDevice = bleManager.getCurrentDevice();
        String address = "";
        if (currentDevice != null) {
            address = currentDevice.getAddress();
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months run from 0, so adding one gives 1 for January through 12 for December.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int week = calendar.get(Calendar.DAY_OF_WEEK);

        MonsterStoredDataStatus.DateTimeSettings settings = new MonsterStoredDataStatus.DateTimeSettings();
        // The year is held as an offset from 2000 in one byte, so a year of 2000 + n gives n. A
        // year before 2000, or one whose offset exceeds 127 and wraps negative in the cast, takes
        // the fixed fallback value below.
        settings.year = (byte) (year - 2000);
        if (settings.year < 0) {
            settings.year = (byte) 0x12;
        }
        settings.lowDigit = (byte) month;
        settings.day = (byte) day;
        settings.hour = (byte) hour;
        settings.minute = (byte) minute;
        settings.second = (byte) second;
        // Calendar's Sunday (1) becomes 7, the other days shift down by one
        settings.highDigit = (byte) (week - 1);
        if (settings.highDigit <= 0) {
            settings.highDigit = (byte) 7;
        }

        // In 24-hour mode the top bit of the hour byte is set on top of the 0 to 23 value: hour 15
        // becomes 0x8F, which the signed byte holds as -113.
        if (AppUtil.is24HourFormat(getContext())){
            settings.hour |= 0x80;
        }
        byte[] bytes = settings.toBytes();
        // Only the first six encoded bytes are sent; if the encoding is shorter nothing is sent,
        // though the bytes are still logged below.
        if (bytes.length >= 6) {
            bleManager.setDateTime(address, bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
        }
        // Logs every encoded byte twice, as unsigned hex and as unsigned decimal; masking with
        // 0xFF makes a negative byte such as the flagged hour print as 8f and 143.
        for (int i = 0; i < bytes.length; i++){
            Logger.log("data[" + i + "] = 0x" + Integer.toHexString(bytes[i] & 0xFF));
            Logger.log("data[" + i + "] = " + (bytes[i] & 0xFF));
        }
    }

    /**
     * Mirrors switch 1 into its row. The repeat text and icon follow the switch at once, even with
     * no device; the device entry's enabled flag and the AM/PM marks are updated only when a
     * device is current.
     */
    private void onAlarm1Changed() {
        alarm1RepeatText.setSelected(alarm1Switch.isChecked());
        alarm1Icon.setSelected(alarm1Switch.isChecked());
        BleDevice currentDevice = bleManager.getCurrentDevice();
        if (currentDevice == null) return;
        MonsterStoredDataStatus.AlarmEntry alarm1 = currentDevice.getStoredDataStatus().getAlarmSetSecond().getAlarm(0);
        alarm1.setEnabled(alarm1Switch.isChecked());
        // An enabled alarm lights PM when its hour is 12 or more and AM otherwise; a disabled
        // alarm lights neither mark.
        if (alarm1Switch.isChecked()) {
            if (alarm1.getHour() >= 12) {
                alarm1AmText.setSelected(false);
                alarm1PmText.setSelected(true);
            } else {
                alarm1AmText.setSelected(true);
                alarm1PmText.setSelected(false);
            }
        } else {
            alarm1AmText.setSelected(false);
            alarm1PmText.setSelected(false);
        }
    }

    /**
     * Same steps as onAlarm1Changed, applied to switch 2 and device entry 1.
     */
    private void onAlarm2Changed() {
        alarm2RepeatText.setSelected(alarm2Switch.isChecked());
        alarm2Icon.setSelected(alarm2Switch.isChecked());
        BleDevice currentDevice = bleManager.getCurrentDevice();
        if (currentDevice == null) return;
        MonsterStoredDataStatus.AlarmEntry alarm2 = currentDevice.getStoredDataStatus().getAlarmSetSecond().getAlarm(1);
        alarm2.setEnabled(alarm2Switch.isChecked());
        if (alarm2Switch.isChecked()) {
            if (alarm2.getHour() >= 12) {
                alarm2AmText.setSelected(false);
                alarm2PmText.setSelected(true);
            } else {
                alarm2AmText.setSelected(true);
                alarm2PmText.setSelected(false);
            }
        } else {
            alarm2AmText.setSelected(false);
            alarm2PmText.setSelected(false);
        }
    }

    /**
     * Registered only between onResume and onPause. Only alarmclock_set packets from the current
     * device cause a redraw; every other packet is logged and then ignored.
     */
    private DataReceiveListener dataListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr attr, byte[] data, int RSSI, MonsterDataActionType type) {
            // Logs each packet before any filtering, including the ones the checks below drop.
            Logger.log("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + AppUtil.bytesToHex(data) + ", type = " + type);
            if (attr == null || TextUtils.isEmpty(bleAddress)) return;
            BleDevice currentDevice = bleManager.getCurrentDevice();
            // Packets from any device other than the current one, or arriving while no device is
            // current, are ignored.
            if (currentDevice == null || !bleAddress.equals(currentDevice.getAddress())) return;
            if (attr == MonsterGattServiceAttr.alarmclock_set) {
                refreshAlarmViews();
            }
        }
    };

    /**
     * Redraws both fixed rows and the list from the current device's alarm list after the device
     * reports new alarm settings. Posting through runOnUiThread keeps every view change on the UI
     * thread whichever thread called the listener; on the UI thread itself the runnable runs at
     * once.
     */
    private void refreshAlarmViews() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDevice currentDevice = bleManager.getCurrentDevice();
                if (currentDevice == null) return;
                MonsterStoredDataStatus.AlarmList alarmList = currentDevice.getStoredDataStatus().getAlarmSetSecond();
                MonsterStoredDataStatus.AlarmEntry alarm1 = alarmList.getAlarm(0);
                MonsterStoredDataStatus.AlarmEntry alarm2 = alarmList.getAlarm(1);
                String time1 = alarm1.formatTime();
                String time2 = alarm2.formatTime();
                String repeat1 = alarm1.getRepeatType().getName();
                String repeat2 = alarm2.getRepeatType().getName();
                boolean status1 = alarm1.isEnabled();
                boolean status2 = alarm2.isEnabled();
                String source1 = alarm1.getSource().getName();
                String source2 = alarm2.getSource().getName();

                // These defaults stay when formatTime does not split into exactly one hour part
                // and one minute part.
                String formattedTime1 = "00:00";
                String formattedTime2 = "00:00";
                String[] hourMinute = time1.split(":");
                if (hourMinute.length != 2) {
                } else {
                    // Converts the 24-hour hour to 12-hour form: 00:30 becomes 12:30, 13:05
                    // becomes 01:05, and 12:45 stays 12:45. Minutes are copied unchanged. The hour
                    // part must be numeric, since Integer.valueOf throws otherwise and nothing
                    // here catches it.
                    int hour = Integer.valueOf(hourMinute[0]);
                    if (hour == 0) {
                        hour = 12;
                    } else if (hour > 12) {
                        hour -= 12;
                    }
                    if (hour < 10) {
                        formattedTime1 = "0" + hour + ":" + hourMinute[1];
                    } else {
                        formattedTime1 = "" + hour + ":" + hourMinute[1];
                    }
                }

                hourMinute = time2.split(":");
                if (hourMinute.length == 2) {
                    int hour = Integer.valueOf(hourMinute[0]);
                    if (hour == 0) {
                        hour = 12;
                    } else if (hour > 12) {
                        hour -= 12;
                    }
                    if (hour < 10) {
                        formattedTime2 = "0" + hour + ":" + hourMinute[1];
                    } else {
                        formattedTime2 = "" + hour + ":" + hourMinute[1];
                    }
                }

                // The listeners are detached so that setting the switches from device data does
                // not run onAlarm1Changed, onAlarm2Changed and saveAlarmStates and write the same
                // values back; they are reattached at the end.
                alarm1Switch.setOnCheckedChangeListener(null);
                alarm2Switch.setOnCheckedChangeListener(null);
                alarm1TimeText.setText(formattedTime1);
                alarm2TimeText.setText(formattedTime2);
                alarm1SourceText.setText(source1);
                alarm2SourceText.setText(source2);
                alarm1RepeatText.setText(repeat1);
                alarm2RepeatText.setText(repeat2);
                alarm1Switch.setChecked(status1);
                alarm2Switch.setChecked(status2);

                // The AM/PM marks follow the same rule as in onAlarm1Changed and onAlarm2Changed.
                if (alarm1Switch.isChecked()) {
                    if (alarm1.getHour() >= 12) {
                        alarm1AmText.setSelected(false);
                        alarm1PmText.setSelected(true);
                    } else {
                        alarm1AmText.setSelected(true);
                        alarm1PmText.setSelected(false);
                    }
                } else {
                    alarm1AmText.setSelected(false);
                    alarm1PmText.setSelected(false);
                }
                if (alarm2Switch.isChecked()) {
                    if (alarm2.getHour() >= 12) {
                        alarm2AmText.setSelected(false);
                        alarm2PmText.setSelected(true);
                    } else {
                        alarm2AmText.setSelected(true);
                        alarm2PmText.setSelected(false);
                    }
                } else {
                    alarm2AmText.setSelected(false);
                    alarm2PmText.setSelected(false);
                }


                // Also aligns each repeat text and icon with its switch; updateAlarmViews skips
                // this step.
                alarm1RepeatText.setSelected(alarm1Switch.isChecked());
                alarm1Icon.setSelected(alarm1Switch.isChecked());
                alarm2RepeatText.setSelected(alarm2Switch.isChecked());
                alarm2Icon.setSelected(alarm2Switch.isChecked());

                alarm1Switch.setOnCheckedChangeListener(checkedListener);
                alarm2Switch.setOnCheckedChangeListener(checkedListener);
                // Rebinds the four list rows, whose getView reads entries 2 to 5 again.
                alarmAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fills the same views as refreshAlarmViews when the fragment resumes. It uses the same
     * 12-hour formatting, AM/PM rule and listener detach and reattach, but leaves the repeat text
     * and icon selection as they were.
     */
    private void updateAlarmViews() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BleDevice currentDevice = bleManager.getCurrentDevice();
                if (currentDevice == null) return;
                MonsterStoredDataStatus.AlarmList alarmList = currentDevice.getStoredDataStatus().getAlarmSetSecond();
                final MonsterStoredDataStatus.AlarmEntry alarm1 = alarmList.getAlarm(0);
                final MonsterStoredDataStatus.AlarmEntry alarm2 = alarmList.getAlarm(1);
                String time1 = alarm1.formatTime();
                String time2 = alarm2.formatTime();
                String repeat1 = alarm1.getRepeatType().getName();
                String repeat2 = alarm2.getRepeatType().getName();
                boolean status1 = alarm1.isEnabled();
                boolean status2 = alarm2.isEnabled();
                String source1 = alarm1.getSource().getName();
                String source2 = alarm2.getSource().getName();

                String formattedTime1 = "00:00";
                String formattedTime2 = "00:00";
                String[] hourMinute = time1.split(":");
                if (hourMinute.length != 2) {
                } else {
                    int hour = Integer.valueOf(hourMinute[0]);
                    if (hour == 0) {
                        hour = 12;
                    } else if (hour > 12) {
                        hour -= 12;
                    }
                    if (hour < 10) {
                        formattedTime1 = "0" + hour + ":" + hourMinute[1];
                    } else {
                        formattedTime1 = "" + hour + ":" + hourMinute[1];
                    }
                }

                hourMinute = time2.split(":");
                if (hourMinute.length == 2) {
                    int hour = Integer.valueOf(hourMinute[0]);
                    if (hour == 0) {
                        hour = 12;
                    } else if (hour > 12) {
                        hour -= 12;
                    }
                    if (hour < 10) {
                        formattedTime2 = "0" + hour + ":" + hourMinute[1];
                    } else {
                        formattedTime2 = "" + hour + ":" + hourMinute[1];
                    }
                }

                // Detached for the same reason as in refreshAlarmViews: a programmatic setChecked
                // would otherwise save the list back through saveAlarmStates.
                alarm1Switch.setOnCheckedChangeListener(null);
                alarm2Switch.setOnCheckedChangeListener(null);
                alarm1TimeText.setText(formattedTime1);
                alarm2TimeText.setText(formattedTime2);
                alarm1SourceText.setText(source1);
                alarm2SourceText.setText(source2);
                alarm1RepeatText.setText(repeat1);
                alarm2RepeatText.setText(repeat2);
                alarm1Switch.setChecked(status1);
                alarm2Switch.setChecked(status2);
                if (alarm1Switch.isChecked()) {
                    if (alarm1.getHour() >= 12) {
                        alarm1AmText.setSelected(false);
                        alarm1PmText.setSelected(true);
                    } else {
                        alarm1AmText.setSelected(true);
                        alarm1PmText.setSelected(false);
                    }
                } else {
                    alarm1AmText.setSelected(false);
                    alarm1PmText.setSelected(false);
                }
                if (alarm2Switch.isChecked()) {
                    if (alarm2.getHour() >= 12) {
                        alarm2AmText.setSelected(false);
                        alarm2PmText.setSelected(true);
                    } else {
                        alarm2AmText.setSelected(true);
                        alarm2PmText.setSelected(false);
                    }
                } else {
                    alarm2AmText.setSelected(false);
                    alarm2PmText.setSelected(false);
                }

                alarm1Switch.setOnCheckedChangeListener(checkedListener);
                alarm2Switch.setOnCheckedChangeListener(checkedListener);
                alarmAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Registered in onCreateView without a handler, so onReceive runs on the main thread and may
     * notify the adapter directly.
     */
    private final BroadcastReceiver alarmAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.log("mAlarmReceiver action = " + action);
            if (action != null && action.equals("com.jalrarix.monsterble.alarm.ALARM_ALERT")) {
                // The extra defaults to -1 when absent, and the looked-up alarm is used only when
                // the lookup returns non-null.
                long id = intent.getLongExtra("alarmId", -1L);
                Alarm alarm = Alarm.getAlarm(context.getContentResolver(), id);
                BleDevice device = bleManager.getCurrentDevice();
                if (alarm != null && device != null){
                    MonsterStoredDataStatus.AlarmList alarmList = device.getStoredDataStatus().getAlarmSetSecond();
                    MonsterStoredDataStatus.AlarmEntry alarmEntry = null;
                    // Strips every non-digit from the label to get its number: labels created with
                    // 3 to 6 give that number as long as the label text holds no other digits. A
                    // label with no digits makes Integer.decode throw, and the catch below just
                    // logs it.
                    String alarmNumString = alarm.label.replaceAll("\\D", "");
                    try {
                        Logger.log("111111 alarmNumberString = " + alarmNumString);
                        int alarmIndex = Integer.decode(alarmNumString);
                        // Numbers 3 and up name list alarms and map to device entry number minus
                        // one, so label 3 affects entry 2 and label 6 entry 5; numbers 1 and 2 are
                        // left alone. Only a one-shot entry is disabled; a repeating entry keeps
                        // its enabled flag.
                        if (alarmIndex >= 3){
                            alarmIndex--;
                            alarmEntry = alarmList.getAlarm(alarmIndex);
                            if (alarmEntry.getRepeatType() == MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeOnce) {
                                alarmEntry.setEnabled(false);
                            }
                        }
                    } catch (Exception e){
                        Logger.log(Log.getStackTraceString(e));
                    }
                }
                // Runs for every alert action, even when no alarm or device matched, so the list
                // is redrawn from the device data either way.
                alarmAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Views of one list row. The holder is set as the tag of the row, its switch and its arrow
     * area so that the shared listeners can find the row they fired on.
     */
    private static class AlarmViewHolder {
        private SwitchCompat alarmSwitch;
        private ImageView iconView, arrowView;
        private View arrowLayout;
        private TextView sourceText, timeText, repeatText, amText, pmText;
        /**
         * List position, 0 to 3, that the row shows now; it is rewritten on every getView call
         * because recycled rows change position. The device entry is position + 2 and the label
         * number is position + 3.
         */
        private int position;
    }

    /**
     * Shows device alarm entries 2 to 5 as four rows and keeps each local Alarm's enabled flag in
     * step with its switch. It holds no data of its own: every bind and toggle reads the current
     * device's list from MonsterBleManager.
     */
    private static class AlarmAdapter extends BaseAdapter {

        private final Context context;
        private final AlarmScheduler alarmHelper;

        public AlarmAdapter(Context context) {
            this.context = context;
            // A scheduler of its own, built from the context passed in, used to write switch
            // changes to the local alarms.
            alarmHelper = new AlarmScheduler(context);
        }

        /**
         * One listener serves every row; it takes the row from the switch's tag, so a recycled
         * switch acts on the row it currently shows. A switch whose tag is not a holder is
         * ignored.
         */
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Object tag = buttonView.getTag();
                if (!(tag instanceof AlarmViewHolder)) return;
                AlarmViewHolder holder = (AlarmViewHolder) tag;
                onAlarmSwitchToggled(holder);
            }
        };

        /**
         * Applies a list switch toggle: the row highlights change first. With a current device,
         * the entry at position + 2 gets the new enabled flag, the AM/PM marks follow its hour,
         * and the local Alarm labelled for position + 3 gets the same flag through updateAlarm.
         * Without a device only the highlights change.
         */
        private void onAlarmSwitchToggled(AlarmViewHolder holder) {
            holder.repeatText.setSelected(holder.alarmSwitch.isChecked());
            holder.iconView.setSelected(holder.alarmSwitch.isChecked());
            BleDevice currentDevice = MonsterBleManager.getInstance().getCurrentDevice();
            if (currentDevice == null) return;
            MonsterStoredDataStatus.AlarmEntry alarm = currentDevice.getStoredDataStatus().getAlarmSetSecond().getAlarm(holder.position + 2);
            alarm.setEnabled(holder.alarmSwitch.isChecked());
            if (holder.alarmSwitch.isChecked()) {
                if (alarm.getHour() >= 12) {
                    holder.amText.setSelected(false);
                    holder.pmText.setSelected(true);
                } else {
                    holder.amText.setSelected(true);
                    holder.pmText.setSelected(false);
                }
            } else {
                holder.amText.setSelected(false);
                holder.pmText.setSelected(false);
            }

            // Exact label match: row 0 looks up the label made with 3, row 3 the one made with 6.
            // If several match only the first is updated; if none match, the device entry still
            // changes but no local alarm does.
            List<Alarm> alarms = Alarm.getAlarms(context.getContentResolver(), "label=?", new String[]{context.getResources().getString(R.string.decora_app_alarm_label, holder.position + 3)});
            if (!alarms.isEmpty()) {
                Alarm updatedAlarm = alarms.get(0);
                updatedAlarm.enabled = alarm.isEnabled();
                alarmHelper.updateAlarm(updatedAlarm);
            }
        }

        private void bindAlarmView(AlarmViewHolder holder) {
            BleDevice currentDevice = MonsterBleManager.getInstance().getCurrentDevice();
            // With no current device the row keeps whatever a recycled view last showed, or its
            // freshly inflated state.
            if (currentDevice == null) return;
            MonsterStoredDataStatus.AlarmEntry alarm = currentDevice.getStoredDataStatus().getAlarmSetSecond().getAlarm(holder.position + 2);
            String time = alarm.formatTime();
            String repeat = alarm.getRepeatType().getName();
            boolean status = alarm.isEnabled();
            String source = alarm.getSource().getName();

            // Same 12-hour conversion as refreshAlarmViews, keeping 00:00 when the time does not
            // split into two parts.
            String formattedTime = "00:00";
            String[] hourMinute = time.split(":");
            if (hourMinute.length != 2) {
            } else {
                int hour = Integer.valueOf(hourMinute[0]);
                if (hour == 0) {
                    hour = 12;
                } else if (hour > 12) {
                    hour -= 12;
                }
                if (hour < 10) {
                    formattedTime = "0" + hour + ":" + hourMinute[1];
                } else {
                    formattedTime = "" + hour + ":" + hourMinute[1];
                }
            }

            holder.timeText.setText(formattedTime);
            holder.sourceText.setText(source);
            holder.repeatText.setText(repeat);
            // Detached while setting the switch, so binding does not count as a toggle and write
            // the enabled flag back to the entry and the scheduler.
            holder.alarmSwitch.setOnCheckedChangeListener(null);
            holder.alarmSwitch.setChecked(status);
            holder.alarmSwitch.setOnCheckedChangeListener(checkedListener);
            holder.repeatText.setSelected(holder.alarmSwitch.isChecked());
            holder.iconView.setSelected(holder.alarmSwitch.isChecked());
            if (holder.alarmSwitch.isChecked()) {
                if (alarm.getHour() >= 12) {
                    holder.amText.setSelected(false);
                    holder.pmText.setSelected(true);
                } else {
                    holder.amText.setSelected(true);
                    holder.pmText.setSelected(false);
                }
            } else {
                holder.amText.setSelected(false);
                holder.pmText.setSelected(false);
            }
        }

        /**
         * Fixed at four rows, for device entries 2 to 5, whether or not a device is current.
         */
        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Returns the device entry shown by the row, or null when no device is current.
         */
        @Override
        public Object getItem(int position) {
            BleDevice currentDevice = MonsterBleManager.getInstance().getCurrentDevice();
            if (currentDevice == null) return null;
            return currentDevice.getStoredDataStatus().getAlarmSetSecond().getAlarm(position + 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row is reused through its holder tag. A new row has its views looked up once
         * and its switch and arrow listeners set once; each later bind only refreshes the tags,
         * position, colours and contents.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AlarmViewHolder holder = null;

            if (convertView != null) {
                holder = (AlarmViewHolder) convertView.getTag();
            } else {
                holder = new AlarmViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_decora_alarm, null);
                holder.alarmSwitch = (SwitchCompat) convertView.findViewById(R.id.switchAlarm);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imgAlarmIcon);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.imgAlarmArrow);
                holder.arrowLayout = convertView.findViewById(R.id.layoutArrow);
                holder.sourceText = (TextView) convertView.findViewById(R.id.txtAlarmSourceType);
                holder.timeText = (TextView) convertView.findViewById(R.id.txtAlarmTime);
                holder.repeatText = (TextView) convertView.findViewById(R.id.txtRepeatType);
                holder.amText = (TextView) convertView.findViewById(R.id.txtAM);
                holder.pmText = (TextView) convertView.findViewById(R.id.txtPM);
                convertView.setTag(holder);
                holder.alarmSwitch.setOnCheckedChangeListener(checkedListener);
                // Reads the holder from the arrow area's tag at click time, so it posts the index
                // of the row shown now rather than the row it was created for.
                holder.arrowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (!(tag instanceof AlarmViewHolder)) return;
                        AlarmViewHolder holder = (AlarmViewHolder) tag;
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
                        holder.arrowView.startAnimation(animation);
                        // Posts device entry index 2 to 5, continuing the fixed rows' indices 0
                        // and 1.
                        EventBus.getDefault().post(new IntValueEvent(holder.position + 2));
                    }
                });
            }
            // Must be set before bindAlarmView and before any listener fires, since all of them
            // derive the entry index from it.
            holder.position = position;
            holder.alarmSwitch.setTag(holder);
            holder.arrowLayout.setTag(holder);

            // Rows alternate by position: even rows get the gray background and gray arrow, odd
            // rows the black background and black arrow.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.monster_decora_gray_bg));
                holder.arrowView.setImageResource(R.drawable.ic_retro_alarm_arrow_gray);
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.black));
                holder.arrowView.setImageResource(R.drawable.ic_retro_alarm_arrow_black);
            }
            bindAlarmView(holder);
            return convertView;
        }


    }

    /**
     * Returns the activity stored in onCreate, so it is null before onCreate runs.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Starts listening for device packets and redraws all rows, so the screen shows the device's
     * current alarm list each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        bleManager.addDataListener(dataListener);
        updateAlarmViews();
    }

    /**
     * Stops listening, so dataListener never runs while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        bleManager.removeDataListener(dataListener);
    }

    /**
     * Stores _mActivity as this fragment's context and builds the scheduler from it; onCreateView
     * and getContext both depend on this running first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        alarmHelper = new AlarmScheduler((FragmentActivity) context);
    }

    /**
     * Binds the fixed rows and the list, ensures four local list alarms exist, and when a device
     * is current copies those local alarms into device entries 2 to 5, then registers the alert
     * receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_decora_clock, null);
        syncImage = (ImageView) rootView.findViewById(R.id.imgSync);
        syncImage.setOnClickListener(clickListener);
        alarm1Layout = rootView.findViewById(R.id.layoutAlarm1);
        alarm2Layout = rootView.findViewById(R.id.layoutAlarm2);
        alarm1Switch = (SwitchCompat) alarm1Layout.findViewById(R.id.switchAlarm);
        alarm2Switch = (SwitchCompat) alarm2Layout.findViewById(R.id.switchAlarm);
        alarm1Icon = (ImageView) alarm1Layout.findViewById(R.id.imgAlarmIcon);
        alarm2Icon = (ImageView) alarm2Layout.findViewById(R.id.imgAlarmIcon);

        alarm1ArrowLayout = alarm1Layout.findViewById(R.id.layoutArrow);
        alarm2ArrowLayout = alarm2Layout.findViewById(R.id.layoutArrow);
        alarm1Arrow = (ImageView) alarm1Layout.findViewById(R.id.imgAlarmArrow);
        alarm2Arrow = (ImageView) alarm2Layout.findViewById(R.id.imgAlarmArrow);
        // The second fixed row uses the black arrow image; the first keeps the image from the
        // layout.
        alarm2Arrow.setImageResource(R.drawable.ic_retro_alarm_arrow_black);

        alarm1SourceText = (TextView) alarm1Layout.findViewById(R.id.txtAlarmSourceType);
        alarm2SourceText = (TextView) alarm2Layout.findViewById(R.id.txtAlarmSourceType);

        alarm1TimeText = (TextView) alarm1Layout.findViewById(R.id.txtAlarmTime);
        alarm2TimeText = (TextView) alarm2Layout.findViewById(R.id.txtAlarmTime);
        alarm1RepeatText = (TextView) alarm1Layout.findViewById(R.id.txtRepeatType);
        alarm2RepeatText = (TextView) alarm2Layout.findViewById(R.id.txtRepeatType);
        alarm1AmText = (TextView) alarm1Layout.findViewById(R.id.txtAM);
        alarm2AmText = (TextView) alarm2Layout.findViewById(R.id.txtAM);
        alarm1PmText = (TextView) alarm1Layout.findViewById(R.id.txtPM);
        alarm2PmText = (TextView) alarm2Layout.findViewById(R.id.txtPM);

        alarm1Switch.setOnCheckedChangeListener(checkedListener);
        alarm2Switch.setOnCheckedChangeListener(checkedListener);
        alarm1ArrowLayout.setOnClickListener(clickListener);
        alarm2ArrowLayout.setOnClickListener(clickListener);

        alarmListView = (ListView) rootView.findViewById(R.id.listView);
        alarmAdapter = new AlarmAdapter(getContext());
        alarmListView.setAdapter(alarmAdapter);

        // Finds the local list alarms by a substring match on their label.
        String[] whereArgs = new String[1];
        whereArgs[0] = "%App Alarm%";
        List<Alarm> alarmList = Alarm.getAlarms(getContext().getContentResolver(), "label like?", whereArgs);
        // Any count other than four, zero included, deletes every matched alarm and creates four
        // new ones labelled with numbers 3 to 6, so after this step the list holds four items;
        // newly created ones are in label order.
        boolean addNeeded = alarmList.size() != 4;
        if (addNeeded) {
            for (Alarm alarm : alarmList) {
                Alarm.deleteAlarm(getContext().getContentResolver(), alarm.id);
            }
            alarmList.clear();
            for (int i = 0; i < 4; i++) {
                Alarm alarm = new Alarm();
                alarm.label = getString(R.string.decora_app_alarm_label, i + 3);
                alarmHelper.addAlarm(alarm);
                alarmList.add(alarm);
            }
        }

        BleDevice currentDevice = bleManager.getCurrentDevice();
        // Without a current device the local alarms are left as they are and no device entry is
        // touched.
        if (currentDevice != null) {
            MonsterStoredDataStatus.AlarmList alarmList2 = currentDevice.getStoredDataStatus().getAlarmSetSecond();
            boolean isSameDevice = false;
            String savedAddress = bleManager.getSavedAlarmAddress(getContext());
            // The device counts as the same only when a saved alarm address exists and equals its
            // address; otherwise its address is saved now and the local alarms are reset below.
            if (!TextUtils.isEmpty(savedAddress) && savedAddress.equals(currentDevice.getAddress())) {
                isSameDevice = true;
            } else {
                bleManager.setSavedAlarmAddress(getContext(), currentDevice.getAddress());
            }

            for (int i = 0; i < 4; i++) {
                MonsterStoredDataStatus.AlarmEntry alarmSecond = alarmList2.getAlarm(i + 2);
                // List index i is taken as the local alarm for device entry i + 2.
                Alarm alarm = alarmList.get(i);
                // For a different device each local alarm is reset to 00:00, disabled and with no
                // repeat days before being written back, so settings made for an earlier device do
                // not carry over.
                if (!isSameDevice) {
                    alarm.hour = 0;
                    alarm.minutes = 0;
                    alarm.enabled = false;
                    alarm.daysOfWeek.clear();
                }
                alarmHelper.updateAlarm(alarm);
                // The local values are then copied into the device entry, with hour and minute
                // cast to bytes.
                alarmSecond.setHour((byte) alarm.hour);
                alarmSecond.setMinute((byte) alarm.minutes);
                alarmSecond.setEnabled(alarm.enabled);

                alarmSecond.setSource(MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer1);
                // Buzzer 2 is chosen only when the alert's text contains the decimal resource id
                // of alarm_sound_2; every other alert keeps Buzzer 1.
                if (alarm.alert.toString().contains(String.valueOf(R.raw.alarm_sound_2))) {
                    alarmSecond.setSource(MonsterStoredDataStatus.AlarmControlSource.AlarmControlSourceBuzzer2);
                }

                alarmSecond.setRepeatType(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeOnce);
                // The first match wins: all seven low bits set gives every day, otherwise day 2
                // set gives work days, otherwise day 1 set gives weekend days, and anything else
                // stays once. A set holding days 1 and 2 but not all seven therefore becomes work
                // days.
                if (alarm.daysOfWeek.getBitSet() == 0x7F) {
                    alarmSecond.setRepeatType(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeEveryDay);
                } else if (alarm.daysOfWeek.isDaySet(2)) {
                    alarmSecond.setRepeatType(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeWorkDay);
                } else if (alarm.daysOfWeek.isDaySet(1)) {
                    alarmSecond.setRepeatType(MonsterStoredDataStatus.AlarmControlRepeatType.AlarmControlRepeatTypeWeekendDay);
                }
            }
        }

        // Registered once per view creation and unregistered in onDestroyView, so the receiver
        // lives exactly as long as the view.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrarix.monsterble.alarm.ALARM_ALERT");
        // From API 33 the flag is required for an app's own broadcast (as in MonsterMainActivity).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(alarmAlertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(alarmAlertReceiver, filter);
        }
        return rootView;
    }

    /**
     * Must stay paired with the registration in onCreateView, since unregistering a receiver that
     * is not registered throws an IllegalArgumentException.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(alarmAlertReceiver);
    }
}
