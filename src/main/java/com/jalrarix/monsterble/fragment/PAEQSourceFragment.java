/*
 * Runs the PA mixer page: seven channel volume sliders, plus bass and treble sliders, that send
 * their values to the connected Bluetooth device and are refreshed from its stored status. When a
 * slider is released, the shared listener does one of two things: it builds a volume command with
 * only that channel set, or it rewrites one nibble of the EQ band7 byte. While the page is
 * visible, it listens for device data. It forwards eq_set and volume notifications from the
 * connected address to a main-looper handler as messages 100 and 104, and the handler redraws the
 * tone or volume sliders.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.view.SliderPA;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportFragment;

public class PAEQSourceFragment extends SupportFragment {

    /**
     * Shared BLE manager; every command and stored-status read in this page goes through it.
     */
    private MonsterBleManager bleManager = MonsterBleManager.getInstance();
    /**
     * Names which of the seven channels a volume command writes. typeNone means the released
     * slider is bass or treble, so no volume command is sent.
     */
    private enum ControlVolume9BytesType {
        typeNone,
        typeVolume,
        typeVolumeMic1,
        typeVolumeMic1Echo,
        typeVolumeMic2,
        typeVolumeMic2Echo,
        typeVolumeAux,
        typeVolumeMedia
    }

    /**
     * Bound to the main looper so slider redraws triggered by BLE callbacks run on the UI thread.
     * It holds the fragment weakly, so queued messages do not keep it alive, and they are dropped
     * once it has been collected.
     */
    private final static class UpdateHandler extends Handler {

        private final WeakReference<PAEQSourceFragment> fragmentRef;

        private UpdateHandler(PAEQSourceFragment fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final PAEQSourceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // 100: EQ settings changed, 104: volumes changed
            switch (msg.what) {
                case 100:
                    fragment.refreshTone();
                    break;
                case 104:
                    fragment.refreshVolumes();
                    break;
            }
        }
    }

    private Context context;
    private UpdateHandler updateHandler;

    private View rootView;
    private SliderPA micVolume1Slider, micEcho1Slider, micVolume2Slider, micEcho2Slider;
    private SliderPA mediaSlider, auxSlider, masterSlider;
    private SliderPA bassSlider, trebleSlider;

    /**
     * One listener serves all nine sliders. Only the end of a touch sends anything, so dragging
     * does not produce a stream of writes to the device.
     */
    private SliderPA.OnSliderPAChangeListener sliderListener = new SliderPA.OnSliderPAChangeListener() {

        @Override
        public void onStartTrackingTouch(SliderPA sliderPA) {

        }

        @Override
        public void onProgressChanged(SliderPA sliderPA, int i, boolean b) {

        }

        @Override
        public void onStopTrackingTouch(SliderPA sliderPA) {
            // Progress lies within the range set in onCreateView: 0 to 32 for volumes and 1 to 13
            // for tone.
            int volume = sliderPA.getProgress();
            ControlVolume9BytesType btType = ControlVolume9BytesType.typeNone;
            // The slider is matched by reference. Bass and treble leave btType at typeNone and go
            // through the EQ path instead.
            if (sliderPA == micVolume1Slider) {
                btType = ControlVolume9BytesType.typeVolumeMic1;
            }
            else if (sliderPA == micEcho1Slider) {
                btType = ControlVolume9BytesType.typeVolumeMic1Echo;
            }
            else if (sliderPA == micVolume2Slider) {
                btType = ControlVolume9BytesType.typeVolumeMic2;
            }
            else if (sliderPA == micEcho2Slider) {
                btType = ControlVolume9BytesType.typeVolumeMic2Echo;
            }
            else if (sliderPA == mediaSlider) {
                btType = ControlVolume9BytesType.typeVolumeMedia;
            }
            else if (sliderPA == auxSlider) {
                btType = ControlVolume9BytesType.typeVolumeAux;
            }
            else if (sliderPA == masterSlider) {
                btType = ControlVolume9BytesType.typeVolume;
            } else if (sliderPA == bassSlider) {
                setBass(volume);
            } else if (sliderPA == trebleSlider) {
                setTreble(volume);
            }
            if (btType != ControlVolume9BytesType.typeNone) {
                // The byte cast is lossless because volume sliders never exceed 32.
                VolumeCommand.sendVolume(bleManager, (byte) volume, btType);
            }
        }

    };

    /**
     * Turns one slider change into a full setVolumes call.
     */
    private static final class VolumeCommand {

        // Only the selected channel carries a value; -1 leaves the others unchanged
        private static void sendVolume(
                MonsterBleManager bleManager,
                byte volume,
                ControlVolume9BytesType byteType
        ) {
            byte v = -1;
            byte v1 = -1;
            byte v1e = -1;
            byte v2 = -1;
            byte v2e = -1;
            byte aux = -1;
            byte media = -1;

            switch (byteType) {
                case typeVolume:
                    v = volume;
                    break;
                case typeVolumeMic1:
                    v1 = volume;
                    break;
                case typeVolumeMic1Echo:
                    v1e = volume;
                    break;
                case typeVolumeMic2:
                    v2 = volume;
                    break;
                case typeVolumeMic2Echo:
                    v2e = volume;
                    break;
                case typeVolumeAux:
                    aux = volume;
                    break;
                case typeVolumeMedia:
                    media = volume;
                    break;
            }

            // The device check comes after the values are built. With no device, the change is
            // dropped and the slider keeps its new position.
            BleDevice bleDevice = bleManager.getConnectedDevice();
            if (bleDevice == null) {
                return;
            }
            // Argument order follows the locals: master, mic 1, mic 1 echo, mic 2, mic 2 echo,
            // aux, media, then two zero bytes.
            bleManager.setVolumes(bleDevice.getAddress(), v, v1, v1e, v2, v2e, aux, media, (byte) 0, (byte) 0);
        }

    }

    private void setBass(int bassProgress) {
        // bass is kept in the low nibble of band7
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice == null) {
            return;
        }

        // Reads the last stored EQ state so the treble half of band7 is preserved.
        MonsterStoredDataStatus.EqSettings eqSettings = bleDevice.getStoredDataStatus().getEqSettings();

        // Example: band7 0x5A with bass 3 gives 0x50 | 0x03 = 0x53, keeping treble 5. A progress
        // above 15 would be cut by the 0x0F mask, but the slider stops at 13.
        byte band7 = eqSettings.band7;
        byte v = (byte) (bassProgress & 0x0F);
        byte bass = (byte) ((band7 & 0xF0) | v);
        // Only band1 and the rebuilt band7 come from the stored state; the five bands between them
        // are sent as zero.
        bleManager.setEq(bleDevice.getAddress(), eqSettings.band1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, bass);
    }

    private void setTreble(int trebleProgress) {
        // treble is kept in the high nibble of band7
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = bleDevice.getStoredDataStatus().getEqSettings();

        byte band7 = eqSettings.band7;
        // Example: treble 12 shifts to 0xC0. With band7 0x53 the result is 0x03 | 0xC0 = 0xC3,
        // keeping bass 3.
        byte v = (byte) ((trebleProgress << 4) & 0xF0);
        byte treble = (byte) ((band7 & 0x0F) | v);
        bleManager.setEq(bleDevice.getAddress(), eqSettings.band1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, treble);
    }

    private void refreshTone() {
        // band7: high nibble treble, low nibble bass
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice == null) {
            return;
        }

        MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();
        byte band7 = deviceStatus.getEqSettings().band7;
        // Example: band7 0xC3 gives treble 0xC0 >> 4 = 12 and bass 3. Masking before the shift
        // keeps the sign extension of a negative byte out of the result.
        int trebleValue = (band7 & 0xF0) >> 4;
        trebleSlider.setProgress(trebleValue);
        int bassValue = band7 & 0x0f;
        bassSlider.setProgress(bassValue);
    }

    /**
     * Called for message 104 and directly from onSupportVisible. The sliders therefore show cached
     * values at once and are corrected when the device answers requestVolume.
     */
    private void refreshVolumes() {
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice == null) {
            return;
        }

        MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();

        micVolume1Slider.setProgress(deviceStatus.getBassLevel());
        micEcho1Slider.setProgress(deviceStatus.getTrebleLevel());
        micVolume2Slider.setProgress(deviceStatus.getLoudness());
        micEcho2Slider.setProgress(deviceStatus.getSurroundLevel());
        mediaSlider.setProgress(deviceStatus.getContourLevel());
        auxSlider.setProgress(deviceStatus.getMidLevel());
        masterSlider.setProgress(deviceStatus.getVolumeLevel());
    }

    /**
     * Inflated with no parent, so the root view's XML layout params are not resolved against a
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pa_eq_source, null);

        micVolume1Slider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMicInput1);
        micEcho1Slider = (SliderPA) rootView.findViewById(R.id.sliderEchoMicInput1);
        micVolume2Slider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMicInput2);
        micEcho2Slider = (SliderPA) rootView.findViewById(R.id.sliderEchoMicInput2);
        mediaSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMedia);
        auxSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeAux);
        bassSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeBass);
        trebleSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeTreble);
        masterSlider = (SliderPA) rootView.findViewById(R.id.sliderVolumeMaster);

        // Volume sliders span 0 to 32, which fits the signed byte that sendVolume sends.
        micVolume1Slider.setMax(32);
        micVolume1Slider.setMin(0);
        micEcho1Slider.setMax(32);
        micEcho1Slider.setMin(0);
        micVolume2Slider.setMax(32);
        micVolume2Slider.setMin(0);
        micEcho2Slider.setMax(32);
        micEcho2Slider.setMin(0);
        mediaSlider.setMax(32);
        mediaSlider.setMin(0);
        auxSlider.setMax(32);
        auxSlider.setMin(0);
        masterSlider.setMax(32);
        masterSlider.setMin(0);

        // Tone sliders span 1 to 13, so each value fits the four-bit nibble of band7.
        bassSlider.setMax(13);
        bassSlider.setMin(1);
        trebleSlider.setMax(13);
        trebleSlider.setMin(1);

        // All sliders share sliderListener, which tells them apart by reference.
        micVolume1Slider.setOnSliderPAChangeListener(sliderListener);
        micEcho1Slider.setOnSliderPAChangeListener(sliderListener);
        micVolume2Slider.setOnSliderPAChangeListener(sliderListener);
        micEcho2Slider.setOnSliderPAChangeListener(sliderListener);
        mediaSlider.setOnSliderPAChangeListener(sliderListener);
        auxSlider.setOnSliderPAChangeListener(sliderListener);
        bassSlider.setOnSliderPAChangeListener(sliderListener);
        trebleSlider.setOnSliderPAChangeListener(sliderListener);
        masterSlider.setOnSliderPAChangeListener(sliderListener);

        return rootView;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("PAEQSourceFragment onSupportVisible");
        // Registering here and removing in onSupportInvisible means updates arrive only while the
        // page is shown.
        bleManager.addDataListener(bleListener);
        BleDevice bleDevice = bleManager.getConnectedDevice();
        // requestVolume is still called when no device is connected, with an empty address.
        String address = bleDevice != null ? bleDevice.getAddress() : "";
        bleManager.requestVolume(address);
        refreshVolumes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the host activity as the value returned by the getContext override.
        context = _mActivity;
        updateHandler = new UpdateHandler(this);
        Logger.debug("PAEQSourceFragment Fragment  onCreate");
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("PAEQSourceFragment onSupportInvisible");
        bleManager.removeDataListener(bleListener);
    }

    /**
     * Returns the activity saved in onCreate, so this is null before onCreate runs.
     */
    @Override
    public Context getContext() {
        return context;
    }

    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr monsterGattServiceAttr, byte[] value, int len, MonsterDataActionType actionType) {
            Logger.debug("bleAddress = " + bleAddress + ", attr = " + monsterGattServiceAttr + ", value = " + AppUtil.bytesToHex(value) + ", type = " + actionType);
            // Notifications with no attribute or address, or from a device other than the
            // connected one, are ignored.
            if (monsterGattServiceAttr == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }

            BleDevice bleDevice = bleManager.getConnectedDevice();
            if (bleDevice == null) {
                return;
            }

            if (!bleAddress.equals(bleDevice.getAddress())) {
                return;
            }

            // Only a message code reaches the handler. The redraw reads the device's stored
            // status, not the received bytes.
            if (monsterGattServiceAttr == MonsterGattServiceAttr.eq_set) {
                updateHandler.sendEmptyMessage(100);
            } else if (monsterGattServiceAttr == MonsterGattServiceAttr.volume) {
                updateHandler.sendEmptyMessage(104);
            }
        }
    };

}
