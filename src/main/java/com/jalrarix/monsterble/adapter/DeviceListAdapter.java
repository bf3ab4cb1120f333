/*
 * Builds a RecyclerView adapter over the connected mesh devices, with a view holder whose buttons
 * send BLE commands through the shared manager and post EventBus events. The constructor fills the
 * list directly. reloadDevices stores a fresh list in pendingDevices and posts message 230, and
 * AdapterHandler, on the main thread, swaps that list into devices before calling
 * notifyDataSetChanged. onBindViewHolder hands each holder its device and sets its labels and
 * button images from the device's stored status. The holder's click handlers later act on that
 * device. The TWS button also reads and writes the static TwsState fields and reads the
 * isTwsDlgShow preference.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventItemControlled;
import com.jalrarix.monsterble.event.EventStartSingleControlledDeviceMainFragment2;
import com.jalrarix.monsterble.event.EventStartTwsPairing;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import org.greenrobot.eventbus.EventBus;
import app.state.TwsState;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mesh devices the manager reports as connected, with the primary device first. Redraws are
 * deferred through a handler on the main looper.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    /**
     * Main-looper handler that applies pendingDevices. It holds the adapter through a
     * WeakReference, so queued messages do not keep the adapter reachable.
     */
    private AdapterHandler handler;
    private final Context context;
    /**
     * The list being shown. It is replaced as a whole by AdapterHandler rather than edited in
     * place.
     */
    private List<BleDevice> devices;
    /**
     * Volatile, so a list written by reloadDevices on any thread is visible to the main-looper
     * handler that reads it.
     */
    private volatile List<BleDevice> pendingDevices;
    private MonsterBleManager bleManager = MonsterBleManager.getInstance();
    private LayoutInflater inflater;

    /**
     * The initial list is built here without going through the handler, so rows exist for the
     * first layout. Example: sorted names A, B (primary), C give A, then [B, A], then [B, A, C].
     * If two devices were primary, the later one would end up first.
     */
    public DeviceListAdapter(Context context2) {
        this.inflater = LayoutInflater.from(context2);
        this.context = context2;
        this.handler = new AdapterHandler(this);
        if (this.bleManager.getMeshInfo() != null) {
            this.devices = new ArrayList();
            for (BleDevice bleDevice : this.bleManager.getMeshInfo().getDevicesSortedByName()) {
                // Null entries and devices whose address is not connected are left out.
                if (bleDevice != null && this.bleManager.isConnected(bleDevice.getAddress())) {
                    // the primary device is always listed first
                    if (bleDevice.isPrimary()) {
                        this.devices.add(0, bleDevice);
                    } else {
                        this.devices.add(bleDevice);
                    }
                }
            }
        } else {
            // With no mesh info the list is empty, not null, so getItemCount returns 0.
            this.devices = new ArrayList();
        }
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public int getItemCount() {
        if (this.devices == null) {
            return 0;
        }
        return this.devices.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each holder gets the adapter only so that it can take the adapter's context.
        return new DeviceViewHolder(this, this.inflater.inflate(R.layout.fragment_tb_ezplay_listview_item2, viewGroup, false));
    }

    /**
     * Rebuilds the list by the same rules as the constructor. Swapping it in and redrawing are left
     * to the handler.
     */
    public void reloadDevices() {
        // Unlike the constructor, missing mesh info here yields an empty pending list, which
        // clears the shown list once message 230 runs.
        List<BleDevice> newDevices = new ArrayList<BleDevice>();
        if (this.bleManager.getMeshInfo() != null) {
            for (BleDevice bleDevice : this.bleManager.getMeshInfo().getDevicesSortedByName()) {
                if (bleDevice != null && this.bleManager.isConnected(bleDevice.getAddress())) {
                    if (bleDevice.isPrimary()) {
                        newDevices.add(0, bleDevice);
                    } else {
                        newDevices.add(bleDevice);
                    }
                }
            }
        }
        this.pendingDevices = newDevices;
        // Removing any queued 230 before posting a new one debounces reloads. For calls 100 ms
        // apart, each call pushes the swap back, and only the last list appears, 200 ms after the
        // last call.
        this.handler.removeMessages(230);
        this.handler.sendEmptyMessageDelayed(230, 200);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder deviceViewHolder, int i) {
        // getDevice returns null for a position past the end of the list. The holder then keeps
        // whatever it showed before.
        BleDevice device = getDevice(i);
        if (device == null) {
            Logger.log("bleDevice is null ");
            return;
        }
        MonsterStoredDataStatus storedDataStatus = device.getStoredDataStatus();
        deviceViewHolder.setDevice(device);
        deviceViewHolder.nameText.setText(device.getName());
        deviceViewHolder.signalText.setText("Strength:" + device.getAverageRssi() + "dB");
        ImageButton imageButton;
        Drawable drawable;
        // A set power flag shows online_off and a clear one shows online_on. The online button's
        // click handler shows the opposite image when it toggles standby.
        if (storedDataStatus.isPowerFlag()) {
            imageButton = deviceViewHolder.onlineButton;
            drawable = this.context.getResources().getDrawable(R.drawable.online_off);
        }
        else {
            imageButton = deviceViewHolder.onlineButton;
            drawable = this.context.getResources().getDrawable(R.drawable.online_on);
        }

        imageButton.setImageDrawable(drawable);

        // the link state is read from the system flags; its encoding depends on their upper 16 bits
        boolean isPaired = true;
        int systemFlags = storedDataStatus.getSystemFlags();
        // First pattern: any bit in mask 12288 marks a link. If the 4096 bit is set the row reads
        // as TWS linked. If only the 8192 bit is set it reads as a Bluetooth unit.
        if ((systemFlags & -65536) == -2114846720) {
            if ((systemFlags & 12288) > 0) {
                isPaired = false;
                deviceViewHolder.twsButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.online_on));
                if ((systemFlags & 4096) == 4096) {
                    deviceViewHolder.titleText.setText("TWS - LINKED UNIT");
                    deviceViewHolder.sourceText.setText("Audio Source: TWS");
                } else {
                    deviceViewHolder.titleText.setText("BLUETOOTH - UNIT");
                    deviceViewHolder.sourceText.setText("Audio Source: Bluetooth");
                }
            }
        } else if ((systemFlags & -65536) == -1863188480) {
            // Second pattern: the second byte (mask 65280) is read as a code. Only the three
            // listed values count as linked, and of these only 60416 means TWS.
            int i2 = systemFlags & 65280;
            if (i2 == 60160 || i2 == 48640 || i2 == 60416) {
                isPaired = false;
                deviceViewHolder.twsButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.online_on));
                if (i2 != 60416) {
                    deviceViewHolder.titleText.setText("BLUETOOTH - UNIT");
                    deviceViewHolder.sourceText.setText("Audio Source: Bluetooth");

                } else {
                    deviceViewHolder.titleText.setText("TWS - LINKED UNIT");
                    deviceViewHolder.sourceText.setText("Audio Source: TWS");

                }
            }
        }
        if (isPaired) {
            deviceViewHolder.twsButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.tws_off));
            deviceViewHolder.titleText.setText("BLUETOOTH - PAIRED UNIT");
            MonsterStoredDataStatus.MSDSSourceMode sourceMode = storedDataStatus.getSourceMode();
            // Any other source mode, including one that matches none of these, shows Bluetooth.
            if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM) {
                deviceViewHolder.sourceText.setText("Audio Source: FM Radio");
            } else if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                deviceViewHolder.sourceText.setText("Audio Source: USB");
            } else if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin) {
                deviceViewHolder.sourceText.setText("Audio Source: AUX");
            } else {
                deviceViewHolder.sourceText.setText("Audio Source: Bluetooth");
            }
        }
    }

    public BleDevice getDevice(int i) {
        // Only the upper bound is checked. A negative position would throw from List.get.
        if (i < this.devices.size()) {
            return this.devices.get(i);
        }
        return null;
    }

    /**
     * Holds one row's views and the device last bound to it. Every click handler reads the device
     * field, so it acts on whatever onBindViewHolder last set.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Moved forward by message 400. It cycles from the device's source index up to 10. With
         * source index 3 it goes -1, 3, 4, …, 10, then back to 3.
         */
        int retryCount = -1;
        private ImageButton nextButton;
        private ImageButton onlineButton;
        private BleDevice device;
        private final Context context;
        private MonsterBleManager bleManager = MonsterBleManager.getInstance();
        private TextView nameText;
        private TextView signalText;
        private TextView sourceText;
        private TextView titleText;
        private ImageButton twsButton;

        /**
         * Needs a bound device, since it reads the device's name. EventItemControlled is posted
         * before the rename dialog opens.
         */
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                EventBus.getDefault().post(new EventItemControlled());
                DeviceViewHolder.this.showRenameDialog(DeviceViewHolder.this.device.getName());
                return true;
            }
        };

        /**
         * Runs on the main looper and holds the holder weakly. Cases 2500 and 400 first remove
         * their own queued messages, so at most one of each is pending.
         */
        private static class ViewHolderHandler extends Handler {
            private final WeakReference<DeviceViewHolder> viewHolderRef;

            private ViewHolderHandler(DeviceViewHolder viewHolder) {
                super(Looper.getMainLooper());
                this.viewHolderRef = new WeakReference<>(viewHolder);
            }

            @Override
            public void handleMessage(Message message) {
                DeviceViewHolder deviceViewHolder = this.viewHolderRef.get();
                if (deviceViewHolder != null) {
                    // i defaults to 400, so case 400 reposts itself every 800 ms.
                    int i = 400;
                    long j;
                    switch (message.what) {
                        case 2500:
                            removeMessages(2500);
                            // Reposts after 3500 ms only while mesh mode is on and the notified
                            // flag is set. The flag is cleared on each pass, so the loop stops
                            // unless something sets it again.
                            if (deviceViewHolder.bleManager.isMeshMode() && deviceViewHolder.device.getStoredDataStatus().isNotified()) {
                                deviceViewHolder.device.getStoredDataStatus().setNotified(false);
                                i = 2500;
                                j = 3500;
                                break;
                            } else {
                                return;
                            }
                        case 400:
                            removeMessages(400);
                            if (deviceViewHolder.device != null) {
                                int sourceIndex = deviceViewHolder.device.getStoredDataStatus().getSourceIndex();
                                // Example with source index 5: a count of 10 goes to 11, which is
                                // above 10, so it resets to 5.
                                deviceViewHolder.retryCount++;
                                if (deviceViewHolder.retryCount < sourceIndex || deviceViewHolder.retryCount > 10) {
                                    deviceViewHolder.retryCount = sourceIndex;
                                }
                            }
                            j = 800;
                            break;
                        case 1000:
                            // Runs the same action as tapping the next button, without reposting.
                            deviceViewHolder.onNextClicked();
                            return;
                        default:
                            return;
                    }
                    sendEmptyMessageDelayed(i, j);
                }
            }
        }

        public DeviceViewHolder(DeviceListAdapter deviceListAdapter, View view) {
            super(view);
            new ViewHolderHandler(this);
            this.context = deviceListAdapter.getContext();
            this.sourceText = (TextView) view.findViewById(R.id.bluetooth_middleitem_source);
            this.signalText = (TextView) view.findViewById(R.id.txtSignalRSSI);
            this.nameText = (TextView) view.findViewById(R.id.txtName);
            // A long press on the name opens the rename dialog.
            this.nameText.setOnLongClickListener(this.longClickListener);
            this.nextButton = (ImageButton) view.findViewById(R.id.bluetooth_middleitem_nextBtn);
            this.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNextClicked();
                }
            });
            this.twsButton = (ImageButton) view.findViewById(R.id.bluetooth_item_bottom_twxBtn);
            this.twsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click animation plays before the null check, so a tap animates even when
                    // no device is bound.
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));
                    if (device == null) {
                        return;
                    }
                    // Reads the flags the same way as onBindViewHolder. linked means one of the
                    // recognised linked patterns; bluetoothUnit means linked but not TWS.
                    int systemFlags = device.getStoredDataStatus().getSystemFlags();
                    int i3 = systemFlags & -65536;
                    boolean linked;
                    boolean bluetoothUnit;
                    if (i3 == -2114846720) {
                        if ((systemFlags & 12288) <= 0) {
                            linked = false;
                            bluetoothUnit = false;
                        } else if ((systemFlags & 4096) != 4096) {
                            linked = true;
                            bluetoothUnit = true;
                        } else {
                            linked = true;
                            bluetoothUnit = false;
                        }
                    } else if (i3 != -1863188480) {
                        linked = false;
                        bluetoothUnit = false;
                    } else {
                        int i4 = systemFlags & 65280;
                        if (i4 != 60160 && i4 != 48640 && i4 != 60416) {
                            linked = false;
                            bluetoothUnit = false;
                        } else if (i4 != 60416) {
                            linked = true;
                            bluetoothUnit = true;
                        } else {
                            linked = true;
                            bluetoothUnit = false;
                        }
                    }
                    // The preference defaults to true. With it on, an unlinked device with no TWS
                    // in progress records its address and asks for the dialog instead of sending a
                    // command. A linked TWS unit, or an unlinked one while syncPending is set, gets
                    // value 2 and clears syncPending.
                    if (((Boolean) PrefUtil.get(context, "isTwsDlgShow", true)).booleanValue()) {
                        if (!linked && !TwsState.syncPending) {
                            TwsState.joinedAddress = device.getAddress();
                            // An address reading "null" ends the tap without posting the pairing
                            // event, but joinedAddress has already been set to it.
                            if (TwsState.joinedAddress.equalsIgnoreCase("null")) {
                                return;
                            }
                            EventBus.getDefault().post(new EventStartTwsPairing());
                            return;
                        }
                        if (!linked || !bluetoothUnit) {
                            bleManager.writeTwoBytes(device.getAddress(), (byte) -112, (byte) 2);
                            TwsState.syncPending = false;
                            return;
                        }
                    } else {
                        // With the preference off, syncPending is always cleared. An unlinked device
                        // gets 1 and a linked TWS unit gets 2.
                        TwsState.syncPending = false;
                        if (!linked) {
                            bleManager.writeTwoBytes(device.getAddress(), (byte) -112, (byte) 1);
                            return;
                        } else if (!bluetoothUnit) {
                            bleManager.writeTwoBytes(device.getAddress(), (byte) -112, (byte) 2);
                            return;
                        }
                    }
                    // Reached only for a linked Bluetooth unit, whatever the preference. With the
                    // preference on, syncPending is left as it is on this path.
                    bleManager.writeTwoBytes(device.getAddress(), (byte) -112, (byte) 17);
                }
            });
            this.onlineButton = (ImageButton) view.findViewById(R.id.bluetooth_item_bottom_onlineBtn);
            this.onlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean enable;
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));

                    Resources resources;
                    // With no device bound, the tap only plays the animation.
                    if (device != null) {
                        int drawableId;
                        // A set power flag sends enable=false and shows online_on. A clear flag
                        // sends enable=true and shows online_off. The image is set before the
                        // command is sent.
                        if (device.getStoredDataStatus().isPowerFlag()) {
                            enable = false;
                            resources = context.getResources();
                            drawableId = R.drawable.online_on;
                        }
                        else {
                            enable = true;
                            resources = context.getResources();
                            drawableId = R.drawable.online_off;
                        }
                        onlineButton.setImageDrawable(resources.getDrawable(drawableId));
                        bleManager.setStandby(device.getAddress(), enable);
                    }
                }
            });
            this.titleText = (TextView) view.findViewById(R.id.bluetooth_topitem_title);
            // All four row texts use the same typeface, applied once per holder.
            TypeFaceUtil.applyTypeface(this.context, this.sourceText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
            TypeFaceUtil.applyTypeface(this.context, this.nameText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
            TypeFaceUtil.applyTypeface(this.context, this.signalText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
            TypeFaceUtil.applyTypeface(this.context, this.titleText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        }

        /**
         * Edits take effect only when OK is pressed. The new name is then set on the device object
         * and the row, sent to the device, and saved under its address. Cancel and back just
         * dismiss the dialog.
         */
        private void showRenameDialog(String str) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            View inflate = LayoutInflater.from(this.context).inflate(R.layout.dialog_rename, null);
            ((TextView) inflate.findViewById(R.id.txtCurrentName)).setText(str);
            final EditText editText = (EditText) inflate.findViewById(R.id.editNewName);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Once the text reaches 12 characters it is cut back to 11 and a short toast
                    // is shown. The delete calls afterTextChanged again with 11 characters, which
                    // is under the limit, so it does not loop.
                    if (editable.length() >= 12) {
                        editable.delete(11, editable.length());
                        Toast.makeText(context, R.string.rename_max_14_chars, 0).show();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
            builder.setView(inflate);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String newName = editText.getText().toString();
                    // A second limit on the submitted text: anything longer than 12 characters
                    // keeps its first 11.
                    if (newName.length() > 12) {
                        newName = newName.substring(0, 11);
                    }
                    // The local model and label are updated first, then the same name is sent to
                    // the device and saved.
                    device.setName(newName);
                    nameText.setText(newName);
                    bleManager.writeText(device.getAddress(), newName);
                    bleManager.saveDeviceName(device.getAddress(), newName);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }

        private void onNextClicked() {
            // Applies only on the special model and for a connected device. Otherwise the tap does
            // nothing.
            if (bleManager.isSpecialModel() && this.device != null && bleManager.isConnected(this.device.getAddress())) {
                // The manager's current device is set before
                // EventStartSingleControlledDeviceMainFragment2 is posted.
                bleManager.setCurrentDevice(this.device);
                EventBus.getDefault().post(new EventStartSingleControlledDeviceMainFragment2());
            }
        }

        /**
         * Called from onBindViewHolder on every bind, so a recycled holder switches to its new
         * device here.
         */
        public void setDevice(BleDevice bleDevice) {
            this.device = bleDevice;
        }
    }

    /**
     * Holds the adapter weakly on the main looper. Message 230 swaps in the reloaded list and
     * triggers the deferred redraw.
     */
    private static class AdapterHandler extends Handler {
        private final WeakReference<DeviceListAdapter> adapterRef;

        private AdapterHandler(DeviceListAdapter deviceListAdapter) {
            super(Looper.getMainLooper());
            this.adapterRef = new WeakReference<>(deviceListAdapter);
        }

        @Override
        public void handleMessage(Message message) {
            DeviceListAdapter deviceListAdapter = this.adapterRef.get();
            // If the adapter has already been collected, the message is dropped.
            if (deviceListAdapter != null) {
                switch (message.what) {
                    case 230:
                        removeMessages(230);
                        List<BleDevice> pending = deviceListAdapter.pendingDevices;
                        // With no reload yet, pendingDevices is null and the current list stays,
                        // but the redraw still happens.
                        if (pending != null) {
                            deviceListAdapter.devices = pending;
                        }
                        deviceListAdapter.notifyDataSetChanged();
                        // 240 is queued 500 ms later, and its case only clears further 240
                        // messages.
                        sendEmptyMessageDelayed(240, 500);
                        return;
                    case 240:
                        removeMessages(240);
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
