/*
 * Lets the user switch NOAA weather alerts on or off and pick channel 1–7 on the current BLE
 * device. Each change sends one value to setNoaaChannel: the channel number, plus 0x80 when alerts
 * are off. While visible, the fragment listens for BLE data. A system_state message from the
 * current device is passed to a main-thread handler, which either reloads the switch and channel
 * from the stored status when the radio is in NOAA mode, or asks the user through a dialog.
 * Pressing OK in that dialog posts StartShowEQFragmentEvent, and pressing cancel resends the
 * current command. onCreate must run first, because it sets the context and the handler.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.StartShowEQFragmentEvent;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;

/**
 *This class is used to control the NOAA Weather Alerts.
 *
 * 此类用于控制NOAA天气警报。
 * <p>
 */

public class NOAAFragment extends SupportFragment {

    private Context context;
    private View rootView;
    private TextView enableLabel;
    private TextView disableLabel;
    private SwitchCompat enableSwitch;
    private ListView channelListView;
    private ChannelAdapter channelAdapter;

    /**
     * Created in onCreate; BLE callbacks and dialog buttons post their what codes to it, so the
     * view work runs on the main looper.
     */
    private NoaaMessageHandler handler;
    /**
     * Holds at most one dialog; it is set back to null when a button is pressed or in
     * dismissDialog.
     */
    private AlertDialog dialog;

    private MonsterBleManager bleManager = MonsterBleManager.getInstance();

    /**
     * Static, with a weak reference, so that queued messages do not keep the fragment alive; a
     * message that arrives after the fragment is collected is dropped.
     */
    private static class NoaaMessageHandler extends Handler {
        private final WeakReference<NOAAFragment> fragmentRef;

        private NoaaMessageHandler(NOAAFragment fragment) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sent the message.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NOAAFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // 101: system state changed, 300: resend NOAA command, 310: do-pop confirmed
            switch (msg.what) {
                case 101: {
                    fragment.onSystemStateChanged();
                }
                break;

                case 300: {
                    fragment.sendNoaaCommand();
                }
                break;

                case 310: {
                    EventBus.getDefault().post(new StartShowEQFragmentEvent());
                }
                break;
            }
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Each toggle sends the full command, using the channel currently held by the adapter.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendNoaaCommand();
        }
    };

    /**
     * 处理来自底层BLE的回复消息，这些消息将告诉我们如何处理收到的数据。
     */
    private DataReceiveListener bleCallback = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr attr, byte[] value, int rssi, MonsterDataActionType type) {
            Logger.debug("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + AppUtil.bytesToHex(value) + ", type = " + type);

            // Only messages that carry an attribute and come from the current device's address are
            // handled; data from other devices is ignored.
            if (attr != null && !TextUtils.isEmpty(bleAddress)) {
                BleDevice device = bleManager.getCurrentDevice();
                if (device != null && bleAddress.equals(device.getAddress())) {
                    switch (attr) {
                        case system_state: {
                            // Hands the work off to the handler, where onSystemStateChanged reads
                            // the device status and updates the views.
                            handler.sendEmptyMessage(101);
                        }

                    }
                }
            }
        }
    };

    /**
     * okAction and cancelAction are handler what codes; a value of 0 or less sends nothing. If a
     * dialog is already showing the call returns early, so repeated state updates do not stack
     * dialogs.
     */
    private void showDialog(String title, final int okAction, final int cancelAction) {

        if (dialog != null && dialog.isShowing())
            return;

        AlertDialog.Builder diaBuilder = new AlertDialog.Builder(context, R.style.my_dialog);
        if (title != null)
            diaBuilder.setMessage(title);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        diaBuilder.setCancelable(false);
        diaBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the field lets the next showDialog call build a new dialog.
                NOAAFragment.this.dialog = null;
                if (cancelAction > 0)
                    handler.sendEmptyMessage(cancelAction);
            }
        });
        diaBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NOAAFragment.this.dialog = null;
                if (okAction > 0)
                    handler.sendEmptyMessage(okAction);
            }
        });

        dialog = diaBuilder.create();
        dialog.show();
    }

    /**
     * With no current device, the address sent is an empty string.
     */
    private void sendNoaaCommand() {

        BleDevice bleDevice = bleManager.getCurrentDevice();
        String bleAddress = "";
        if (bleDevice != null)
            bleAddress = bleDevice.getAddress();

        // Send NOAA subscribe command
        // 发送NOAA订阅命令
        int freq = channelAdapter.getSelectedChannel();
        // Example: channel 3 with the switch on sends 0x03; with the switch off it sends 0x83.
        if (!enableSwitch.isChecked())
            freq |= 0x80;

        Logger.debug("controlNOAA freq = 0x" + Integer.toHexString(freq));
        bleManager.setNoaaChannel(bleAddress, freq);
    }

    private void dismissDialog() {

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void refreshSwitchState() {

        BleDevice bleDevice = bleManager.getCurrentDevice();
        // With no device, 0x81 is used, which reads as alerts off on channel 1.
        int noaaChannel = bleDevice != null ? bleDevice.getStoredDataStatus().getNoaaChannel() : 0x81;
        // Keeps only the low 8 bits; for example, an int of -125 becomes 0x83.
        noaaChannel &= 0xFF;

        // The listener is detached while the switch is set, so a change made by the code does not
        // send a command back to the device.
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked((noaaChannel & 0x80) == 0);
        enableSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Highlight the selected channel text
        // 高亮选定的频道文本
        channelAdapter.setSelectedChannel(noaaChannel & 0x0F);
        channelAdapter.notifyDataSetChanged();
    }

    private void showDoPopDialog() {

        // OK (310) posts StartShowEQFragmentEvent. Cancel (300) resends the current NOAA command.
        showDialog(getString(R.string.noaa_do_pop), 310, 300);
    }

    private void onSystemStateChanged() {

        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice != null) {
            MonsterStoredDataStatus storedDataStatus = bleDevice.getStoredDataStatus();
            // Any radio mode other than NOAA shows the prompt; showDialog ignores the request
            // while a dialog is already open.
            switch (storedDataStatus.getRadioMode()) {
                case MSDSRadioModeNOAA: {
                    refreshSwitchState();
                    // Close the do-pop dialog once the radio is in NOAA mode
                    // 收音机处于NOAA模式时关闭提示对话框
                    dismissDialog();
                }
                break;

                default: {
                    showDoPopDialog();
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_noaa, null);

        enableLabel  = (TextView) rootView.findViewById(R.id.switchTxtEnable);
        disableLabel = (TextView) rootView.findViewById(R.id.switchTxtDisable);

        TypeFaceUtil.applyTypeface(getContext(), enableLabel, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), disableLabel, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        // Init the enable/disable switch
        // 初始化启用/禁用开关
        enableSwitch = (SwitchCompat) rootView.findViewById(R.id.switchEnable);

        channelListView = (ListView) rootView.findViewById(R.id.listView);
        List<ChannelItem> items = new ArrayList<>();
        // Each item's channel equals its list position plus one.
        for (int i = 1; i <= 7; i++) {

            ChannelItem item = new ChannelItem();
            item.label = getString(R.string.noaa_channel_number, i);
            item.channel = i;
            items.add(item);
        }

        channelAdapter = new ChannelAdapter(getContext(), -1, items);
        channelListView.setAdapter(channelAdapter);
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("position = "	+ position);

                // Position 0 maps to channel 1, which matches the channel stored in the items.
                channelAdapter.setSelectedChannel(position + 1);
                channelAdapter.notifyDataSetChanged();

                // Send NOAA subscribe command
                // 发送NOAA订阅命令
                sendNoaaCommand();
            }
        });

        return rootView;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("NOAAFragment onSupportInvisible");

        // Timer3 is enabled only while this fragment is visible in mesh mode, and is disabled
        // again on hide.
        if (bleManager.isMeshMode()) {
            ((MeshManager) bleManager.getController()).setTimer3Enabled(false);
        }
        // Removing the listener keeps the hidden fragment from reacting to BLE data.
        bleManager.removeDataListener(bleCallback);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("NOAAFragment onSupportVisible");

        if (bleManager.isMeshMode()) {
            ((MeshManager) bleManager.getController()).setTimer3Enabled(true);
        }

        // The stored state is loaded before listening starts, so the view matches the device
        // before any updates arrive.
        refreshSwitchState();
        bleManager.addDataListener(bleCallback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        handler = new NoaaMessageHandler(this);
    }

    private class ChannelViewHolder {
        TextView label;
    }

    private class ChannelItem {
        String label;
        int channel;
    }

    private class ChannelAdapter extends ArrayAdapter<ChannelItem> {
        private final Context context;
        /**
         * 0 until refreshSwitchState or a tap sets it; 0 matches no row.
         */
        private int selectedChannel;

        public ChannelAdapter(@NonNull Context context, int resource,
                              List<ChannelItem> itemArrayList) {
            super(context, resource, itemArrayList);
            this.context = context;
        }

        public int getSelectedChannel() {
            return selectedChannel;
        }

        public void setSelectedChannel(int channel) {
            this.selectedChannel = channel;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = null;
            ChannelViewHolder holder = null;
            if (convertView != null) {
                rowView = convertView;
                holder = (ChannelViewHolder) convertView.getTag();
            } else {
                holder = new ChannelViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.noaa_channel_item, null);
                holder.label = (TextView) rowView.findViewById(R.id.txtChannel);
                rowView.setTag(holder);
            }

            ChannelItem item = getItem(position);
            if (item != null) {
                holder.label.setText(item.label);
                // The selected state of the label drives the highlight of the chosen channel.
                holder.label.setSelected(selectedChannel == item.channel);
            }

            return rowView;
        }

    }
}
