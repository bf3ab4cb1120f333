/*
 * Shows one speaker row in the group list and reports checkbox taps. The constructor looks up the
 * views once and records the name's starting text size. bind() first resets everything a recycled
 * holder may carry over from another row, then fills the name, signal, TX/RX and standby/on labels
 * and the checkbox look from the BleDevice and MonsterBleManager. Tapping the checkbox flips its
 * selected state and posts this holder on the default EventBus, where subscribers read
 * getBleDevice(), isGrouped() and isChecked(). bindFindMeButton() swaps the TX/RX label for a
 * test-sound button and must run after bind(), which hides that button again.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import lib.util.common.Logger;
import org.greenrobot.eventbus.EventBus;

public class GroupItemHolder extends RecyclerView.ViewHolder {

    private final View rootView;
    /**
     * Self-reference so the anonymous listeners can hand this holder to EventBus.getDefault().post().
     */
    private final GroupItemHolder holder;
    private final Context context;

    private TextView gidPidText;
    private TextView nameText;
    private TextView standbyOnText;
    private TextView rssiText;
    private ImageView checkBox;
    private TextView txRxText;
    private View configureView;
    /**
     * True when the adapter bound this row inside a store group.
     */
    private boolean grouped;
    /**
     * Selection handed in at bind time; the checkbox itself may differ after a tap.
     */
    private boolean chosen;
    private BleDevice device;
    private ImageView playTestSoundView;
    /**
     * Pixel size from getTextSize(), restored in bind() with COMPLEX_UNIT_PX so a row shrunk for a
     * long name does not pass the small size on to the next device.
     */
    private final float nameTextSize;

    public GroupItemHolder(final View itemView) {
        super(itemView);
        // Listener is created but never attached
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log("isChecked = " + isChecked);
                EventBus.getDefault().post(GroupItemHolder.this.holder);
            }
        };
        rootView = itemView;
        holder = this;
        context = itemView.getContext();
        configureView = itemView.findViewById(R.id.groupItemConfigureView);
        gidPidText = (TextView) itemView.findViewById(R.id.groupItemGidPid);
        nameText = (TextView) itemView.findViewById(R.id.groupItemName);
        nameTextSize = nameText.getTextSize();
        rssiText = (TextView) itemView.findViewById(R.id.groupItemRSSI);
        standbyOnText = (TextView) itemView.findViewById(R.id.groupItemStandbyOn);
        txRxText = (TextView) itemView.findViewById(R.id.groupItemTxRx);
        playTestSoundView = (ImageView) itemView.findViewById(R.id.groupItemPlayTestSound);
        checkBox = (ImageView) itemView.findViewById(R.id.imgCheckBoxGroup);
        TypeFaceUtil.applyTypeface(context, nameText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(context, rssiText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(context, standbyOnText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(context, txRxText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
    }

    public boolean isGrouped() {
        return grouped;
    }

    public void bindFindMeButton() {
        MonsterBleManager manager = MonsterBleManager.getInstance();
        // Outside mesh mode the row keeps the layout that bind() gave it.
        if (!manager.isMeshMode()) {
            return;
        }
        txRxText.setVisibility(View.GONE);
        playTestSoundView.setVisibility(View.VISIBLE);
        // A device connected by others gets a disabled button, and bind() has already cleared its
        // click listener.
        if (getBleDevice() != null && getBleDevice().getDeviceState().isConnectedByOthersFromManualSet()) {
            playTestSoundView.setEnabled(false);
            return;
        }

        playTestSoundView.setEnabled(true);

        // The listener reads the device field at click time, not when attached, so it targets
        // whichever device the holder shows then and does nothing if there is none.
        playTestSoundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
                v.startAnimation(animation);
                Logger.log("~~~~~~~~~~~~~send find me bleDevice = " + device);
                if (device == null) {
                    return;
                }
                MonsterBleManager.getInstance().controlSendFindMe(device.getAddress());
            }
        });
    }

    public void bind(
            BleDevice bleDevice,
            final BleDevice currentDevice,
            boolean selected,
            boolean grouped,
            int groupPosition,
            int childPosition) {
        this.device = bleDevice;
        this.chosen = selected;
        this.grouped = grouped;
        // Reset first, since a recycled holder may still show another row's test-sound button,
        // click listener, configure view or text size.
        txRxText.setVisibility(View.VISIBLE);
        playTestSoundView.setVisibility(View.GONE);
        playTestSoundView.setOnClickListener(null);

        // Rows alternate by child position: children 0, 2 and 4 get the tungsten color, and 1, 3
        // and 5 get black.
        int color = (childPosition % 2 == 0) ? context.getResources().getColor(R.color.monster_bg_tungsten)
                : context.getResources().getColor(R.color.black);
        rootView.setBackgroundColor(color);
        configureView.setVisibility(View.GONE);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        // Without a device the row gets fixed sample texts instead of device data.
        if (this.device == null) {
            nameText.setText("GLO");
            rssiText.setText("Signal Intensity:-78dB");
            standbyOnText.setText(R.string.group_text_standby);
            txRxText.setText(R.string.group_text_rx);
        } else {
            nameText.setText(bleDevice.getName());
            MonsterBleManager manager = MonsterBleManager.getInstance();
            // In these product modes the name gets two lines. Otherwise a name over 7 characters,
            // such as a 9-character one, drops to 10, which setTextSize() without a unit reads as
            // sp.
            if (manager.isGloAndSolara() || manager.isGloAndSolaraFlame() || manager.isTorchFlame()) {
                nameText.setLines(2);
            } else {
                if (bleDevice.getName().length() > 7) {
                    nameText.setTextSize(10);
                }
            }
            gidPidText.setVisibility(View.GONE);
            int rssi = bleDevice.getAverageRssi();
            rssiText.setText(context.getString(R.string.group_item_rssi, rssi));
            // When either the group id or the pid is zero, TX/RX follows the Wi-Fi TX flag; only
            // when both are nonzero does isPrimary() decide.
            if (bleDevice.getDeviceState().getGroupId() == 0x00 || bleDevice.getDeviceState().getPid() == 0x00) {
                txRxText.setText(bleDevice.getDeviceState().isWifiTx() ? R.string.group_text_tx : R.string.group_text_rx);

            } else {
                txRxText.setText(bleDevice.isPrimary() ? R.string.group_text_tx : R.string.group_text_rx);
            }

            // Prefer the stored power flag when stored data is available
            if (manager.isConnected(bleDevice.getAddress()) && bleDevice.getStoredDataStatus().hasSourceIndex()) {
                MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();
                standbyOnText.setText(
                        status.isPowerFlag() ? R.string.group_text_standby : R.string.group_text_on);
            } else {
                BleDeviceState state = bleDevice.getDeviceState();
                standbyOnText.setText(
                        state.isOn() ? R.string.group_text_on : R.string.group_text_standby);
            }

            // Starts from the plain checkbox icon each time, so a header icon from an earlier row
            // does not stay.
            checkBox.setEnabled(true);
            checkBox.setImageResource(R.drawable.selector_group_checkbox_bg);
            // Grouped rows are always checked. The primary member gets the header icon, and each
            // other member shows the configure view.
            if (grouped) {
                if (bleDevice.isPrimary()) {
                    checkBox.setImageResource(R.drawable.selector_group_checkbox_header_bg);
                } else {
                    configureView.setVisibility(View.VISIBLE);
                }
                checkBox.setSelected(true);
            } else {
                // For ungrouped rows, a device connected by others is forced unchecked with
                // standby and RX labels. The current device gets the header icon and forced On and
                // TX labels, which override the labels set above. Any other device takes its
                // checked state from chosen.
                if (!bleDevice.getDeviceState().isConnectedByOthersFromManualSet()) {
                    if (bleDevice.equals(currentDevice)) {
                        checkBox.setImageResource(R.drawable.selector_group_checkbox_header_bg);
                        checkBox.setSelected(true);
                        standbyOnText.setText(R.string.group_text_on);
                        txRxText.setText(R.string.group_text_tx);
                    } else {
                        checkBox.setSelected(chosen);
                    }
                } else {
                    checkBox.setImageResource(R.drawable.selector_group_checkbox_mesh_isconnectedbyothers);
                    checkBox.setSelected(false);
                    standbyOnText.setText(R.string.group_text_standby);
                    txRxText.setText(R.string.group_text_rx);
                }
            }
        }
        // Each bind attaches a new listener in place of the previous one.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles before posting, so subscribers that call isChecked() see the new state.
                view.setSelected(!view.isSelected());
                EventBus.getDefault().post(holder);
            }
        });
    }

    @Override
    public String toString() {
        // Builds a log line from the device name, the grouped flag, the live checkbox state and
        // chosen.
        return "bleDevice = " + (device != null
                ? device.getName() : "bleDevice Null")
                + ", isGrouped = " + isGrouped()
                + ", isChecked = " + isChecked()
                + ", isChose = " + chosen;
    }

    public BleDevice getBleDevice() {
        return device;
    }

    public boolean isChecked() {
        // Reads the checkbox's current selected state, which a tap can change after bind, so it
        // may differ from chosen.
        return checkBox.isSelected();
    }
}
