/*
 * Shows a smaller slide-up source popup with Bluetooth, Auxin, FM and USB player rows, all always
 * visible and clickable. Views are found when the base class requests the animated view, and each
 * show marks the stored source as selected. One BLE listener, registered on the first show,
 * refreshes that mark on system_state data. Every tap dismisses the popup, sends the matching
 * command when a device is found, and posts an EventSourceSwitch2 on the default EventBus.
 */
package com.jalrarix.monsterble.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import app.common.util.DensityUtil;
import lib.util.common.Logger;

import lib.popup.BasePopup;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch2;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import org.greenrobot.eventbus.EventBus;

public class SourceSwitchPopup2 extends BasePopup implements View.OnClickListener {
    private TextView bluetoothText, auxinText, fmText, usbPlayerText;
    private MonsterBleManager protocolManager = null;
    /**
     * Non-null after the first show, which stops later shows from registering a second listener.
     */
    private DataReceiveListener dataListener = null;

    public SourceSwitchPopup2(Activity activity) {
        super(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        protocolManager = MonsterBleManager.getInstance();
        setDismissWhenTouchOutside(true);
    }


    /**
     * Clears the four rows, then selects the one matching the stored mode. Any other mode, such as
     * AM, leaves all four deselected. Special models read the current device rather than the
     * connected one.
     */
    private void updateSourceSelection() {
        BleDevice connectedDevice = protocolManager.getConnectedDevice();
        if(protocolManager.isSpecialModel()){
            connectedDevice = protocolManager.getCurrentDevice();
        }
        // Without a device the rows keep their previous selection state.
        if(connectedDevice != null) {
            MonsterStoredDataStatus msds = connectedDevice.getStoredDataStatus();
            bluetoothText.setSelected(false);
            auxinText.setSelected(false);
            fmText.setSelected(false);
            usbPlayerText.setSelected(false);

            if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin) {
                auxinText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeBT) {
                bluetoothText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM) {
                fmText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                usbPlayerText.setSelected(true);
            }
        }
    }

    /**
     * No row is hidden per model here, so all four get this class as click listener.
     */
    private void initViews() {
        Logger.log("PopupSourceSwitch2 initUI");

        bluetoothText = (TextView) findViewById(R.id.txtBluetooth);
        auxinText = (TextView) findViewById(R.id.txtAuxin);
        fmText = (TextView) findViewById(R.id.txtFM);
        usbPlayerText = (TextView) findViewById(R.id.txtUSBPlayer);

        TypeFaceUtil.applyTypeface(getContext(), bluetoothText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), fmText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), auxinText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), usbPlayerText, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        bluetoothText.setOnClickListener(this);
        fmText.setOnClickListener(this);
        auxinText.setOnClickListener(this);
        usbPlayerText.setOnClickListener(this);
    }

    @Override
    public View initAnimaView() {
        initViews();

        return findViewById(R.id.popup_anima);
    }

    @Override
    public View onCreatePopupView() {
        return createPopupById(R.layout.popup_window_view2);
    }

    @Override
    protected Animation initShowAnimation() {
        // Slides up from 100 dp below over 450 ms, overshooting with tension 2.0 before settling.
        TranslateAnimation anim = new TranslateAnimation(0f, 0f, DensityUtil.dp2px(getContext(), 100.0f), 0.0f);
        anim.setDuration(450);
        anim.setInterpolator(new OvershootInterpolator(2.0f));

        return anim;
    }

    @Override
    protected Animation initExitAnimation() {
        return null;
    }

    @Override
    public void showPopupWindow(View parent) {
        super.showPopupWindow(parent);

        updateSourceSelection();

        // Later shows only refresh the selection. The listener from the first show stays the
        // registered one.
        if (dataListener != null) {
            return;
        }
        dataListener = new DataReceiveListener() {

            @Override
            public void onDataReceived(String deviceAddress,
                                       MonsterGattServiceAttr dataAttr, byte[] value, int characteristicUUID,
                                       MonsterDataActionType dataActionType) {
                // The payload is not read; the device's stored status is reread.
                if (dataAttr == MonsterGattServiceAttr.system_state) {
                    updateSourceSelection();
                }
            }
        };
        protocolManager.addDataListener(dataListener);
    }

    @Override
    public View getClickToDismissView() {
        return null;
    }

    @Override
    public void onClick(View v) {

        dismiss();
        // Always the current device here, with no special-model check, unlike
        // updateSourceSelection.
        BleDevice device = protocolManager.getCurrentDevice();

        if (v == bluetoothText) {
            Logger.log("txtBluetooth");

            // When no device is found, only the command is skipped; the event is still posted.
            if (device != null) {
                protocolManager.selectBluetoothSource(device.getAddress());
            }
            EventSourceSwitch2 event = new EventSourceSwitch2(EventSourceSwitch2.SourceSwitchEvent.bluetooth);
            EventBus.getDefault().post(event);
        } else if (v == auxinText) {
            Logger.log("txtAuxin");

            if (device != null) {
                protocolManager.selectAuxinSource(device.getAddress());
            }
            EventSourceSwitch2 event = new EventSourceSwitch2(EventSourceSwitch2.SourceSwitchEvent.auxin);
            EventBus.getDefault().post(event);
        } else if (v == fmText) {
            Logger.log("txtFM");

            // FM is chosen by sending back the frequency already held in the stored status; no
            // separate source command is sent.
            if (device != null) {
                int fmfs = device.getStoredDataStatus().getFmFrequency();
                protocolManager.setFmFrequency(device.getAddress(), fmfs);
            }
            EventSourceSwitch2 event = new EventSourceSwitch2(EventSourceSwitch2.SourceSwitchEvent.fm);
            EventBus.getDefault().post(event);
        } else if (v == usbPlayerText) {
            Logger.log("txtUSBPlayer");

            if (device != null) {
				protocolManager.switchToUsbPlayer(device.getAddress());
			}
            EventSourceSwitch2 event = new EventSourceSwitch2(EventSourceSwitch2.SourceSwitchEvent.usbPlayer);
            EventBus.getDefault().post(event);
        }
    }
}
