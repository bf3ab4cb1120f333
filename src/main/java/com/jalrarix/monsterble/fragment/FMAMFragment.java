/*
 * Drives the radio tuner screen of a BLE device: a circular frequency dial, seek and scan buttons,
 * preset buttons, a mute box, an FM/AM switch and, on PA models, volume controls. User actions go
 * out through the MonsterBleManager singleton. Each is addressed to the current device, or to an
 * empty address when none is connected. Device updates arrive through protocolListener, which is
 * registered only while the page is visible and forwards volume and system_state changes to
 * MainHandler. The handler then calls syncMuteCheckbox or handleRadioMode on the main looper.
 * refreshRadioUi turns the stored frequency into dial progress and tuneFrequency turns progress
 * back into a frequency, so the two mappings must stay in step.
 */
package com.jalrarix.monsterble.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.StartShowEQFragmentEvent;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import lib.util.common.Logger;

import io.apptik.widget.MultiSlider;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class FMAMFragment extends SupportFragment {

    /**
     * MSG_PROTOCOL_1 and MSG_PROTOCOL_2 are posted by protocolListener for volume and system_state
     * updates. MSG_FREQUENCY_CHANGE and MSG_BAND_CHANGE are posted by the Cancel and OK buttons of
     * the band dialog. MainHandler handles all four on the main looper.
     */
    private static final int MSG_PROTOCOL_1 = 100;
    private static final int MSG_PROTOCOL_2 = 101;
    private static final int MSG_FREQUENCY_CHANGE = 300;
    private static final int MSG_BAND_CHANGE = 310;

    private View rootView;

    private TextView amLabel;
    private TextView fmLabel;
    private TextView muteText;
    private TextView nextText;
    private TextView previousText;
    private TextView presetsText;
    private TextView frequencyValueText;
    private TextView frequencyTypeText;
    private TextView frequencyUnitText;

    private ImageView previousImage;
    private ImageView nextImage;
    private ImageView favoriteImage;
    private ImageView volumeDownButton;
    private ImageView volumeUpButton;

    /**
     * Assigned only in the PA branch of onCreateView, so every use sits behind an isPA check or
     * behind the PA-only volume buttons.
     */
    private MultiSlider paSlider;

    private View switchLayout;
    private View paLayout;
    private View rr4Layout;
    private View rrxLayout;
    private View decoraLayout;
    private View soundLayout;

    private Button presetButton1;
    private Button presetButton2;
    private Button presetButton3;
    private Button presetButton4;
    private Button presetButton5;
    private Button presetButton6;
    private Button presetButton7;
    private Button presetButton8;
    private Button presetButton9;
    private Button presetButton10;
    /**
     * Nothing assigns it another value, so this null is added to presetButtons and skipped by the
     * null checks there.
     */
    private Button extraPresetButton = null;
    private CheckBox muteCheckBox;
    private SwitchCompat fmAmSwitch;

    private CircularSeekBar frequencySeekBar;

    /**
     * The shared manager singleton; every command and the current device come from it.
     */
    private MonsterBleManager radioManager = MonsterBleManager.getInstance();
    private MainHandler handler;
    private Context context;

    /**
     * Holds the ten buttons looked up in the shown layout plus extraPresetButton. Entries may be
     * null, so every loop over it checks each one. showPresetList sizes its dialog from the
     * non-null count.
     */
    private List<Button> presetButtons = new ArrayList<Button>();

    /**
     * activeDialog is the band confirmation dialog and is cleared when either of its buttons is
     * pressed or when dismissDialog runs. presetDialog is the preset picker, which
     * showConfirmDialog closes before showing its own dialog.
     */
    private AlertDialog activeDialog;
    private AlertDialog presetDialog;

    /**
     * Set by startScanAnimation and reset to null only by cancelAnimator. refreshRadioUi tests it
     * so that it does not restart a placeholder that is already set.
     */
    private ValueAnimator scanAnimator;

    /**
     * Holds the switch position and is used only when no device is connected.
     */
    private boolean fmSelected;

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on previous or next starts the placeholder animation and sends a scan
            // command, because toDevice is true. Returning true consumes the event, so the
            // short-click seek does not also run.
            if (v == previousImage || v == nextImage) {

                boolean isPrevious = v == previousImage ? true : false;

                //start to do the analog of scan
                startScanAnimation(isPrevious, true);

                return true;
            }

            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Each tap plays the click animation and disables the view until the animation ends,
            // so repeated taps during it are ignored.
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // On a short tap, previous and next step the dial one notch and send a seek command,
            // and the heart opens the preset picker.
            if (v == previousImage) {
                seekPrevious();
            } else if (v == nextImage) {
                seekNext();
            } else if (v == favoriteImage) {
                showPresetList();
            }
        }
    };

    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);

            // Tapping a preset ends any scan placeholder first, so the frequency text shows a
            // number again.
            cancelAnimator();

            if (!(v instanceof TextView)) {
                return;
            }

            TextView textView = (TextView) v;
            String text = textView.getText().toString();
            // Only an all-digit label is parsed. A label of "3" stores the current station into
            // preset 3 through setBandValue, and any other label does nothing.
            if (TextUtils.isDigitsOnly(textView.getText().toString())) {
                int value = Integer.decode(text);
                setBandValue(value);
            }
        }
    };


    /**
     * Shared by the mute checkbox and the FM/AM switch; the view passed in picks the branch.
     * refreshRadioUi detaches it before calling setChecked on either view, so only user changes
     * reach it.
     */
    private CompoundButton.OnCheckedChangeListener muteChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == muteCheckBox) {
                applyMute();
            } else if (buttonView == fmAmSwitch) {
                cancelAnimator();
                BleDevice device = radioManager.getCurrentDevice();

                if (device != null) {
                    // Each band branch reads that band's frequency from the stored status, sends
                    // it through the manager, and passes a four-byte system_state record to
                    // storeData with DATA_WRITE. The record is a band byte, then the low 16 bits
                    // of the frequency high byte first, then zero. For example, an FM frequency of
                    // 1013 (0x03F5) gives 0x84, 0x03, 0xF5, 0x00.
                    if (isChecked) {
                        //set to fm mode;
                        int fmFreq = device.getStoredDataStatus().getFmFrequency();
                        MonsterBleManager.getInstance().setFmFrequency(device.getAddress(), fmFreq);
                        byte[] data = new byte[4];
                        int freq16 = fmFreq & 0xffff;
                        data[0] = (byte) 0x84;
                        data[1] = (byte) (freq16 >> 8 & 0xff);
                        data[2] = (byte) (freq16 & 0xff);
                        data[3] = 0x00;
                        device.storeData(MonsterGattServiceAttr.system_state, data, MonsterDataActionType.DATA_WRITE);
                    } else {
                        //set to am mode;
                        int amFreq = device.getStoredDataStatus().getAmFrequency();
                        MonsterBleManager.getInstance().setAmFrequency(device.getAddress(), amFreq);
                        byte[] data = new byte[4];
                        int freq16 = amFreq & 0xffff;
                        data[0] = (byte) 0x85;
                        data[1] = (byte) (freq16 >> 8 & 0xff);
                        data[2] = (byte) (freq16 & 0xff);
                        data[3] = 0x00;
                        device.storeData(MonsterGattServiceAttr.system_state, data, MonsterDataActionType.DATA_WRITE);
                    }
                } else {
                    // With no device, the switch position is stored in the fmSelected field. The
                    // no-device branch of refreshRadioUi reads isFmSelected() back to choose between
                    // the FM and AM display.
                    setFmSelected(isChecked);
                }

                // Runs in both cases, so the dial range, labels and value match the new band at
                // once.
                refreshRadioUi();
            }
        }
    };


    /**
     * A drag updates only the displayed value while it moves. One frequency is sent to the device
     * when the finger lifts, in onStopTrackingTouch.
     */
    private CircularSeekBar.OnCircularSeekBarChangeListener seekListener = new CircularSeekBar.OnCircularSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {
            tuneFrequency(seekBar.getProgress(), true);

            Logger.debug("onStopTrackingTouch");
        }

        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags get past this check, so setProgress calls made by refreshRadioUi and
            // the seek methods do not tune here.
            if (!fromUser) {
                return;
            }

            cancelAnimator();

            tuneFrequency(progress, false);
        }

        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            Logger.debug("onStartTrackingTouch");
        }
    };

    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Steps the PA slider by one within its min and max. At either end go stays false and
            // nothing is sent. For example, at value 10 a volume-up tap sends 11 and then moves
            // the slider to 11.
            boolean go = false;
            int value = paSlider.getProgress();
            if (v == volumeUpButton) {
                if (value < paSlider.getMax()) {
                    value += 1;
                    go = true;
                }
            } else {
                if (v == volumeDownButton) {
                    if (value > paSlider.getMin()) {
                        value -= 1;
                        go = true;
                    }
                }
            }

            if (go) {
                setVolume(value);
                paSlider.setProgress(value);
            }
        }
    };

    private DataReceiveListener protocolListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attr, byte[] value, int int32Val, MonsterDataActionType type) {
            // Drops updates with no attribute or address and those from any device other than the
            // current one. Only volume and system_state updates are forwarded. Posting to the
            // handler means the view work runs on the main looper.
            if (attr == null || TextUtils.isEmpty(address)) {
                return;
            }

            BleDevice device = radioManager.getCurrentDevice();
            if (device == null) {
                return;
            }

            String addr = device.getAddress();
            if (!address.equals(addr)) {
                return;
            }

            if (attr == MonsterGattServiceAttr.volume) {
                handler.sendEmptyMessage(MSG_PROTOCOL_1);
            } else if (attr == MonsterGattServiceAttr.system_state) {
                handler.sendEmptyMessage(MSG_PROTOCOL_2);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied to the
        // root.
        rootView = inflater.inflate(R.layout.fragment_fmam, null);
        switchLayout = rootView.findViewById(R.id.layoutSwitchFMAM);
        fmAmSwitch = (SwitchCompat) rootView.findViewById(R.id.switchFMAM);
        amLabel = (TextView) rootView.findViewById(R.id.switchTxtAM);
        fmLabel = (TextView) rootView.findViewById(R.id.switchTxtFM);
        TypeFaceUtil.applyTypeface(getContext(), amLabel, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), fmLabel, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        muteText = (TextView) rootView.findViewById(R.id.txtMute);
        nextText = (TextView) rootView.findViewById(R.id.txtNext);
        previousText = (TextView) rootView.findViewById(R.id.txtPrevious);
        presetsText = (TextView) rootView.findViewById(R.id.txtPresets);
        frequencyValueText = (TextView) rootView.findViewById(R.id.txtFrequencyValue);
        frequencyTypeText = (TextView) rootView.findViewById(R.id.txtFrequencyType);
        frequencyUnitText = (TextView) rootView.findViewById(R.id.txtFrequencyHZ);
        muteCheckBox = (CheckBox) rootView.findViewById(R.id.checkboxMute);
        favoriteImage = (ImageView) rootView.findViewById(R.id.imgHeart);
        favoriteImage.setOnClickListener(clickListener);
        nextImage = (ImageView) rootView.findViewById(R.id.imgNext);
        previousImage = (ImageView) rootView.findViewById(R.id.imgPrevious);
        nextImage.setOnClickListener(clickListener);
        previousImage.setOnClickListener(clickListener);
        nextImage.setOnLongClickListener(longClickListener);
        previousImage.setOnLongClickListener(longClickListener);

        paLayout = rootView.findViewById(R.id.layoutBtnPA);
        rr4Layout = rootView.findViewById(R.id.layoutBtnRR4);
        rrxLayout = rootView.findViewById(R.id.layoutBtnRRx);
        decoraLayout = rootView.findViewById(R.id.layoutBtnDecora);
        soundLayout = rootView.findViewById(R.id.layoutSound);

        paLayout.setVisibility(View.GONE);
        rr4Layout.setVisibility(View.GONE);
        rrxLayout.setVisibility(View.GONE);
        decoraLayout.setVisibility(View.GONE);
        soundLayout.setVisibility(View.GONE);

        // rr4Layout is the default for any model not matched below, as well as for the isRR4 and
        // isRr4Anz models.
        View preLayout = rr4Layout;

        // Exactly one preset layout ends up visible. Every branch except the first also hides the
        // FM/AM switch. The models in those branches are the ones isFmBand treats as FM only.
        if (radioManager.isRR4() || radioManager.isRr4Anz()) {
            preLayout = rr4Layout;
        } else if (radioManager.isPA()) {
            // Only PA models get the volume controls; volumeDownButton, volumeUpButton and
            // paSlider are wired only here.
            switchLayout.setVisibility(View.GONE);
            soundLayout.setVisibility(View.VISIBLE);
            preLayout = paLayout;
            volumeDownButton = (ImageView) rootView.findViewById(R.id.volumeSub);
            volumeDownButton.setOnClickListener(volumeClickListener);
            volumeUpButton = (ImageView) rootView.findViewById(R.id.volumeAdd);
            volumeUpButton.setOnClickListener(volumeClickListener);

            paSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider);
            paSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
                @Override
                public void onStartTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {

                }

                @Override
                public void onStopTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                    Logger.debug("fmam pa volume onStopTrackingTouch value = " + value);

                    setVolume(value);
                }
            });

        } else if (radioManager.isRetroAndDecora() || radioManager.isLiuRetro()) {
            switchLayout.setVisibility(View.GONE);
            preLayout = decoraLayout;
        } else if (radioManager.isRRx()
                || radioManager.isRRxChange()
                || radioManager.isRR270()
                || radioManager.isPAX600()
                || radioManager.isRR360()
        ) {
            switchLayout.setVisibility(View.GONE);
            preLayout = rrxLayout;
        }

        // The ids btn1 to btn10 are looked up inside the shown layout only, so they resolve to
        // that layout's buttons. Any id the layout lacks yields null.
        preLayout.setVisibility(View.VISIBLE);
        presetButton1 = (Button) preLayout.findViewById(R.id.btn1);
        presetButton2 = (Button) preLayout.findViewById(R.id.btn2);
        presetButton3 = (Button) preLayout.findViewById(R.id.btn3);
        presetButton4 = (Button) preLayout.findViewById(R.id.btn4);
        presetButton5 = (Button) preLayout.findViewById(R.id.btn5);
        presetButton6 = (Button) preLayout.findViewById(R.id.btn6);
        presetButton7 = (Button) preLayout.findViewById(R.id.btn7);
        presetButton8 = (Button) preLayout.findViewById(R.id.btn8);
        presetButton9 = (Button) preLayout.findViewById(R.id.btn9);
        presetButton10 = (Button) preLayout.findViewById(R.id.btn10);

        // The list is cleared first so a recreated view does not hold the old buttons as well.
        presetButtons.clear();
        presetButtons.add(presetButton1);
        presetButtons.add(presetButton2);
        presetButtons.add(presetButton3);
        presetButtons.add(presetButton4);
        presetButtons.add(presetButton5);
        presetButtons.add(presetButton6);
        presetButtons.add(presetButton7);
        presetButtons.add(presetButton8);
        presetButtons.add(presetButton9);
        presetButtons.add(presetButton10);
        presetButtons.add(extraPresetButton);

        for (Button button : presetButtons) {
            if (button != null) {
                button.setOnClickListener(presetClickListener);
                TypeFaceUtil.applyTypeface(getContext(), button, TypeFaceUtil.TypeFaceMode.HelveticaBold);
            }
        }

        TypeFaceUtil.applyTypeface(getContext(), muteText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), nextText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), previousText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), presetsText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), frequencyValueText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), frequencyTypeText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), frequencyUnitText, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        // The dial's range is set later by refreshRadioUi to fit the current band.
        frequencySeekBar = (CircularSeekBar) rootView.findViewById(R.id.seekbarFMAM);
        frequencySeekBar.setOnSeekBarChangeListener(seekListener);

        return rootView;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();


        Logger.debug("FMAMFragment~~~~~onSupportVisible" );
        // The listener added here is removed in onSupportInvisible(), and the mesh timer flag is set here and
        // cleared there. The two must stay paired.
        radioManager.addDataListener(protocolListener);

        // Runs after the listener is added, so the screen starts from the device's stored status
        // and later updates keep it current.
        refreshRadioUi();

        // The heart starts unselected each time the page is shown. Preset recall and store select
        // it, and tuning, seeks and scans clear it.
        favoriteImage.setSelected(false);

        // In mesh mode the controller is cast to MeshManager so its timer flag can be set.
        if (radioManager.isMeshMode()) {
            MeshManager toController = (MeshManager) radioManager.getController();
            toController.setTimer3Enabled(true);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();

        Logger.debug("FMAMFragment == onSupportInvisible");
        radioManager.removeDataListener(protocolListener);

        if (radioManager.isMeshMode()) {
            MeshManager toController = (MeshManager) radioManager.getController();
            toController.setTimer3Enabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cached here and returned by getContext. onCreate runs before
        // onCreateView, so the value is in place when typefaces and dialogs use it.
        context = _mActivity;

        handler = new MainHandler(this);
    }

    /**
     * Moves the dial one step down, wrapping from 0 to the max, and shows that frequency without
     * sending it. It then asks the manager to seek downward. For example, on FM at progress 0 it
     * wraps to 205, shown as 108.0.
     */
    private void seekPrevious() {
        cancelAnimator();

        int value = frequencySeekBar.getProgress() - 1;
        if (value < 0) {
            value = frequencySeekBar.getMax();
        }

        frequencySeekBar.setProgress(value);

        tuneFrequency(value, false);

        seekStation(true);
    }

    /**
     * Mirrors seekPrevious, stepping up and wrapping from the max to 0. For example, FM progress
     * 205 goes to 0, shown as 87.5.
     */
    private void seekNext() {
        cancelAnimator();

        int value = frequencySeekBar.getProgress() + 1;
        if (value > frequencySeekBar.getMax()) {
            value = 0;
        }

        frequencySeekBar.setProgress(value);

        tuneFrequency(value, false);

        seekStation(false);
    }

    /**
     * With no current device, the address passed is an empty string; each sender below follows the
     * same pattern. prevNext is true for previous and false for next.
     */
    private void seekStation(boolean prevNext) {
        BleDevice device = radioManager.getCurrentDevice();
        String addr = "";
        if (device != null) {
            addr = device.getAddress();
        }
        radioManager.seekStation(addr, prevNext);
        favoriteImage.setSelected(false);
    }

    /**
     * Like seekStation, but sends a scan command. It is called only from startScanAnimation when
     * toDevice is true.
     */
    private void scanStation(boolean prevNext) {
        BleDevice device = radioManager.getCurrentDevice();
        String addr = "";
        if (device != null) {
            addr = device.getAddress();
        }
        radioManager.scanStation(addr, prevNext);
        favoriteImage.setSelected(false);
    }


    /**
     * Builds one "Preset n" entry per non-null preset button, so the list length follows the shown
     * layout. Items are zero-based, so the first entry recalls preset 1.
     */
    private void showPresetList() {
        int size = 0;
        for (Button button : presetButtons) {
            if (button != null) {
                size++;
            }
        }

        final String[] list = new String[size];

        for (int i = 0; i < size; i++) {
            String name = "Preset " + (i + 1);
            list[i] = name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Please select preset number");
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Logger.debug("which = " + which );
                dialog.dismiss();

                setPresetValue(which + 1);
            }
        });

        presetDialog = builder.create();
        presetDialog.show();
    }

    /**
     * Asks the device to recall preset keyIndex, narrowed to a byte, and selects the heart.
     */
    private void setPresetValue(int keyIndex) {
        BleDevice device = radioManager.getCurrentDevice();
        String addr = "";
        if (device != null) {
            addr = device.getAddress();
        }
        radioManager.recallPreset(addr, (byte) keyIndex);
        favoriteImage.setSelected(true);
    }

    /**
     * Stores the current station into slot keyIndex through storePreset. It is reached from a
     * preset button tap and also selects the heart.
     */
    private void setBandValue(int keyIndex) {
        BleDevice device = radioManager.getCurrentDevice();
        String addr = "";
        if (device != null) {
            addr = device.getAddress();
        }
        radioManager.storePreset(addr, (byte) keyIndex);
        favoriteImage.setSelected(true);
    }

    /**
     * The volume is narrowed to a byte. applyMute also calls setVolume, with its own byte that
     * carries a mute bit.
     */
    private void setVolume(int volume) {
        BleDevice device = radioManager.getCurrentDevice();
        String addr = "";
        if (device != null) {
            addr = device.getAddress();
        }
        radioManager.setVolume(addr, (byte) volume);
    }

    /**
     * The listed models use FM only, so the switch is ignored for them; for all other models the
     * switch state decides. tuneFrequency and showBandPopup rely on this to pick the FM or AM
     * mapping and message.
     */
    private boolean isFmBand() {
        if (radioManager.isPA()
                || radioManager.isRetroAndDecora()
                || radioManager.isLiuRetro()
                || radioManager.isRRx()
                || radioManager.isRRxChange()
                || radioManager.isRR270()
                || radioManager.isPAX600()
                || radioManager.isRR360()
                ) {
            return true;
        } else {
            return fmAmSwitch.isChecked();
        }
    }

    /**
     * Sets the mute box, switch, labels, dial range and value from the stored device status. FM
     * progress is f minus 875, with f in tenths of a MHz. AM progress is (f minus 520) / 10, or (f
     * minus 531) / 9 on isRr4Anz. tuneFrequency applies the reverse mappings.
     */
    private void refreshRadioUi() {
        BleDevice device = radioManager.getCurrentDevice();

        if (device != null) {
            MonsterStoredDataStatus status = device.getStoredDataStatus();
            int donum = status.getRadioFrequency();

            // The listener is detached around setChecked so that setting the box from device state
            // does not run applyMute and send a volume write back.
            muteCheckBox.setOnCheckedChangeListener(null);
            muteCheckBox.setChecked(status.isMuted());
            muteCheckBox.setOnCheckedChangeListener(muteChangeListener);

            if (radioManager.isPA()
                    || radioManager.isRetroAndDecora()
                    || radioManager.isLiuRetro()
                    || radioManager.isRRx()
                    || radioManager.isRRxChange()
                    || radioManager.isRR270()
                    || radioManager.isPAX600()
                    || radioManager.isRR360()
                    || status.getRadioMode() == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM
                    ) { //fm band

                // 205 steps cover 875 to 1080, that is 87.5 to 108.0 MHz at 0.1 MHz each.
                frequencySeekBar.setMax(205);
                fmAmSwitch.setOnCheckedChangeListener(null);
                fmAmSwitch.setChecked(true);
                fmAmSwitch.setOnCheckedChangeListener(muteChangeListener);
                frequencyTypeText.setText(R.string.tab_fmam_fm);
                frequencyUnitText.setText(R.string.tab_fmam_mhz);

                // A stored value of 0 or 65535 shows the placeholder instead of a number. toDevice
                // is false, so no scan command is sent. If scanAnimator is already set it is left
                // alone, so repeated updates do not restart it.
                if (donum == 65535 || donum == 0) {
                    if (scanAnimator != null) {
                        return;
                    }
                    startScanAnimation(false, false);
                    return;
                } else {
                    // A real value ends the placeholder. Ending it runs its end listener, which
                    // writes the dial's old frequency, and the lines below then overwrite that
                    // with the stored one.
                    if (scanAnimator != null) {
                        cancelAnimator();
                    }

                    // Values below 875 are raised to it so progress is never negative. For
                    // example, 1013 shows "101.3" and sets progress 138.
                    if (donum < 875)
                        donum = 875;
                    frequencyValueText.setText(donum / 10 + "." + donum % 10);
                    int p = (donum - 875) / 1;
                    frequencySeekBar.setProgress(p);
                }
            } else if (status.getRadioMode() == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) { //am band
                if (radioManager.isRr4Anz()) {
                    // 119 steps of 9 kHz cover 531 to 1602 kHz.
                    frequencySeekBar.setMax(119);
                    fmAmSwitch.setOnCheckedChangeListener(null);
                    fmAmSwitch.setChecked(false);
                    fmAmSwitch.setOnCheckedChangeListener(muteChangeListener);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);

                    if (donum == 65535 || donum == 0) {
                        if (scanAnimator != null) {
                            return;
                        }
                        startScanAnimation(false, false);
                        return;
                    } else {
                        if (scanAnimator != null) {
                            cancelAnimator();
                        }

                        // For example, 999 kHz shows "999" and sets progress (999 - 531) / 9 = 52.
                        if (donum < 531)
                            donum = 531;
                        frequencyValueText.setText("" + donum);
                        int p = (donum - 531) / 9;
                        frequencySeekBar.setProgress(p);
                    }
                } else {
                    // 119 steps of 10 kHz cover 520 to 1710 kHz.
                    frequencySeekBar.setMax(119);
                    fmAmSwitch.setOnCheckedChangeListener(null);
                    fmAmSwitch.setChecked(false);
                    fmAmSwitch.setOnCheckedChangeListener(muteChangeListener);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);

                    if (donum == 65535 || donum == 0) {
                        if (scanAnimator != null) {
                            return;
                        }
                        startScanAnimation(false, false);
                        return;
                    } else {
                        if (scanAnimator != null) {
                            cancelAnimator();
                        }

                        // For example, 1000 kHz sets progress (1000 - 520) / 10 = 48. A value
                        // between steps rounds down, so 1005 also gives 48 while still showing
                        // "1005".
                        if (donum < 520)
                            donum = 520;
                        frequencyValueText.setText("" + donum);
                        int p = (donum - 520) / 10;
                        frequencySeekBar.setProgress(p);
                    }
                }
            } else {
                // neither FM nor AM mode: resend the frequency of the current seek bar position
                tuneFrequency(frequencySeekBar.getProgress(), true);
            }
        } else {
            // Reset with the listener detached, so clearing the box does not call applyMute.
            muteCheckBox.setOnCheckedChangeListener(null);
            muteCheckBox.setChecked(false);
            muteCheckBox.setOnCheckedChangeListener(muteChangeListener);
            // With no device, the fmSelected field holds the last switch position. Each default text
            // matches progress 0 of its band mapping.
            if (isFmSelected()) {
                frequencySeekBar.setMax(205);
                fmAmSwitch.setOnCheckedChangeListener(null);
                fmAmSwitch.setChecked(true);
                fmAmSwitch.setOnCheckedChangeListener(muteChangeListener);
                frequencyTypeText.setText(R.string.tab_fmam_fm);
                frequencyUnitText.setText(R.string.tab_fmam_mhz);
                frequencyValueText.setText(87 + "." + 5);
            } else {
                if (radioManager.isRr4Anz()) {
                    frequencySeekBar.setMax(119);
                    fmAmSwitch.setOnCheckedChangeListener(null);
                    fmAmSwitch.setChecked(false);
                    fmAmSwitch.setOnCheckedChangeListener(muteChangeListener);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);
                    frequencyValueText.setText(531 + "");
                } else {
                    frequencySeekBar.setMax(119);
                    fmAmSwitch.setOnCheckedChangeListener(null);
                    fmAmSwitch.setChecked(false);
                    fmAmSwitch.setOnCheckedChangeListener(muteChangeListener);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);
                    frequencyValueText.setText(520 + "");
                }
            }

            frequencySeekBar.setProgress(0);
        }
    }

    private void showBandPopup() {
        // The message depends on whether isFmBand reports FM at the moment the dialog is built.
        String msg = getString(R.string.fmam_fm_do_pop);

        if (!isFmBand()) {
            msg = getString(R.string.fmam_am_do_pop);
        }

        // OK asks the host page to show its EQ tab through EventBus. Cancel resends the frequency at the
        // current seek bar position.
        showConfirmDialog(msg, MSG_BAND_CHANGE, MSG_FREQUENCY_CHANGE);
    }


    /**
     * Converts the seek bar progress into a frequency, shows it and optionally sends it to the device.
     */
    private void tuneFrequency(int progress, boolean setToDevice) {
        if (isFmBand()) {
            // FM steps are one tenth of a MHz; progress 12 gives 887, shown as "88.7". The clamps
            // keep the value within 875 to 1080 even if progress falls outside the dial range.
            int frequency = 875 + progress * 1;
            if (frequency < 875) {
                frequency = 875;
            }

            if (frequency > 1080) {
                frequency = 1080;
            }

            frequencyValueText.setText(frequency / 10 + "." + frequency % 10);

            if (setToDevice) {
                sendFrequency(true, frequency);
            }
        } else {
            // AM values are whole kHz. On isRr4Anz progress 10 gives 531 + 90 = 621, and elsewhere
            // it gives 520 + 100 = 620. The values are clamped to 531..1602 and 520..1710
            // respectively.
            int frequency;
            if (radioManager.isRr4Anz()) {
                frequency = 531 + progress * 9;
                if (frequency < 531) {
                    frequency = 531;
                }

                if (frequency > 1602) {
                    frequency = 1602;
                }
            } else {
                frequency = progress * 10 + 520;
                if (frequency < 520) {
                    frequency = 520;
                }

                if (frequency > 1710) {
                    frequency = 1710;
                }
            }

            frequencyValueText.setText(frequency + "");

            if (setToDevice) {
                sendFrequency(false, frequency);
            }
        }
    }

    /**
     * Every direct tune clears the heart; only preset recall and store set it.
     */
    private void sendFrequency(boolean isFm, int frequency) {
        BleDevice device = radioManager.getCurrentDevice();
        String addr = "";
        if (device != null) {
            addr = device.getAddress();
        }
        // FM frequencies go through setFmFrequency and AM through setAmFrequency, matching the FM/AM
        // split in the switch listener.
        if (isFm) {
            radioManager.setFmFrequency(addr, frequency);
        } else {
            radioManager.setAmFrequency(addr, frequency);
        }
        favoriteImage.setSelected(false);
    }

    /**
     * Shows a moving placeholder in the frequency text for up to 61 one-second runs, one start
     * plus 60 repeats. When toDevice is true it also sends a scan command. Any earlier placeholder
     * is ended first.
     */
    private void startScanAnimation(final boolean isPrevious, boolean toDevice) {
        cancelAnimator();

        final byte[] msgBuffer = new byte[4];

        int duration = 1000;
        // The animated value runs from 0 to 4 within each one-second run. The slot at that index
        // gets 0x20 and the others get 0x2D, so the odd byte walks across the four characters. At
        // value 4 no slot matches.
        scanAnimator = ValueAnimator.ofInt(0, msgBuffer.length);
        scanAnimator.setDuration(duration);
        scanAnimator.setRepeatCount(60);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();

                for (int i = 0; i < msgBuffer.length; i++) {
                    if (progress == i) {
                        msgBuffer[i] = (byte) 0x20;
                    } else {
                        msgBuffer[i] = (byte) 0x2D;
                    }
                }

                frequencyValueText.setText(new String(msgBuffer));
            }
        });

        scanAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tuneFrequency(frequencySeekBar.getProgress(), false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scanAnimator.start();

        if (toDevice) {
            scanStation(isPrevious);
        }
    }

    /**
     * Resends the stored volume level as one byte, with the high bit 0x80 set when the box is
     * checked. For example, level 12 sends 0x8C when muted and 0x0C when not. With no device
     * nothing is sent.
     */
    private void applyMute() {
        BleDevice device = radioManager.getCurrentDevice();

        if (device == null) {
            return;
        }

        String addr = device.getAddress();
        MonsterStoredDataStatus status = device.getStoredDataStatus();
        int volume = status.getVolumeLevel();

        byte setByte = (byte)volume;
        if (muteCheckBox.isChecked()) {
            setByte = (byte) (setByte | 0x80);
        }

        radioManager.setVolume(addr, setByte);
    }

    /**
     * Closes the preset picker, then shows at most one confirmation dialog at a time; a call made
     * while one is showing is dropped. The dialog cannot be dismissed by back or outside taps, so
     * one of its buttons must be used. okMsg and cancelMsg are handler message codes, and a value
     * of 0 or less sends nothing.
     */
    private void showConfirmDialog(String msg, final int okMsg, final int cancelMsg) {

        if (presetDialog != null) {
            presetDialog.dismiss();
            presetDialog = null;
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);
        if (msg != null) {
            builder.setMessage(msg);
        }

        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activeDialog = null;
                if (cancelMsg > 0) {
                    handler.sendEmptyMessage(cancelMsg);
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                activeDialog = null;
                if (okMsg > 0) {
                    handler.sendEmptyMessage(okMsg);
                }
            }
        });

        activeDialog = builder.create();
        activeDialog.show();
    }

    private void dismissDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * end() fires the end listener, which restores the frequency text from the dial. The field is
     * then cleared so refreshRadioUi and startScanAnimation see no placeholder.
     */
    private void cancelAnimator() {
        if (scanAnimator != null) {
            scanAnimator.end();
            scanAnimator = null;
        }
    }

    /**
     * A system_state update in AM or FM mode refreshes the screen and closes any band dialog. Any
     * other mode shows the band dialog.
     */
    private void handleRadioMode() {
        BleDevice device = radioManager.getCurrentDevice();

        if (device == null) {
            return;
        }

        MonsterStoredDataStatus status = device.getStoredDataStatus();
        MonsterStoredDataStatus.MSDSRadioMode mode = status.getRadioMode();

        switch (mode) {
            case MSDSRadioModeAM:
            case MSDSRadioModeFM:
                refreshRadioUi();
                dismissDialog();
                break;
            default:
                showBandPopup();
                break;
        }
    }

    /**
     * Runs on each volume update from the current device. It sets the mute box without triggering
     * applyMute and, on PA models only, moves the volume slider to the stored level.
     */
    private void syncMuteCheckbox() {
        BleDevice device = radioManager.getCurrentDevice();

        if (device == null) {
            return;
        }

        MonsterStoredDataStatus status = device.getStoredDataStatus();

        muteCheckBox.setOnCheckedChangeListener(null);
        muteCheckBox.setChecked(status.isMuted());
        muteCheckBox.setOnCheckedChangeListener(muteChangeListener);

        if (radioManager.isPA()) {
            paSlider.setProgress(status.getVolumeLevel());
        }
    }

    /**
     * Written by the switch listener when no device is present, and read back by refreshRadioUi in
     * that same case.
     */
    public void setFmSelected(boolean fmSelected) {
        this.fmSelected = fmSelected;
    }

    public boolean isFmSelected() {
        return fmSelected;
    }

    /**
     * Returns the context cached in onCreate(). The dialogs and typeface calls use it.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Turns protocol updates and dialog results into calls on the fragment, always on the main
     * looper. The fragment is held weakly, so messages still queued after it is collected do
     * nothing.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<FMAMFragment> fragmentRef;

        private MainHandler(FMAMFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<FMAMFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            FMAMFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case MSG_PROTOCOL_1: {
                    fragment.syncMuteCheckbox();
                    break;
                }
                case MSG_PROTOCOL_2: {
                    fragment.handleRadioMode();
                    break;
                }
                case MSG_FREQUENCY_CHANGE: {
                    fragment.tuneFrequency(fragment.frequencySeekBar.getProgress(), true);
                    break;
                }
                case MSG_BAND_CHANGE: {
                    EventBus.getDefault().post(new StartShowEQFragmentEvent());
                    break;
                }
            }
        }
    }

}
