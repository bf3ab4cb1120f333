/*
 * Runs one control screen for a group of Bluetooth devices or for one chosen device: a device
 * list, Bluetooth, FM, USB and AUX source pages, an equalizer page and a lighting page. User input
 * goes from click, slider and dialog listeners into MonsterBleManager commands, sent to the whole
 * group or to the manager's controlled device. Device traffic comes back through the connection,
 * status and GATT listeners, which post numbered messages to a main-looper FragmentHandler that
 * redraws views, reloads the adapter and runs a repeating per-device status check. The playMode
 * integer is the shared state that picks the visible page and whether volume, EQ and light
 * commands go to the group or to one device, and refreshPage redraws the screen from it. i0 must
 * run before onCreateView, and e and h add and remove the listeners in pairs.
 */
package com.jalrarix.monsterble.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapter.DeviceAdapter;

import callback.ConnectionListener;
import callback.DeviceListListener;
import callback.GattDataListener;
import callback.StatusListener;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch2;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.jalrarix.monsterble.view.EmptyRecyclerView;
import com.ti.ble.mesh.MeshService;
import com.ti.ble.model.DeviceIdentity;
import com.ti.ble.model.MonsterDevice;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.MonsterStoredDataStatus.MSDSSourceMode;

import common.GlobalState;

import dialog.TipDialog;

import dialogbase.BaseDialog;

import eventbus.EventBus;
import eventbus.Subscribe;

import events.ItemControlledEvent;
import events.ShowEzplayTipsEvent;
import events.StartSingleControlledDeviceEvent;
import events.StartTwsPairingEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import meshconfig.ReadConfigListener;

import org.greenrobot.eventbus.ThreadMode;

import popup.SettingsPopup;
import popup.SourcePopup;

import lib.popup.BasePopup;

import ptr.PtrDefaultHandler;
import ptr.PtrHandler;

import lib.util.common.Logger;
import lib.util.common.PrefUtil;

/**
 * View fields stay null until onCreateView binds them, and the listeners and handler cases below
 * use them without null checks, so they rely on the view having been built.
 */
public class GiGroupFragment extends SupportFragment {
    private Context context;
    private View rootView;
    /**
     * Created in onCreateView and refreshed by handler messages 100, 139 and 834 and when the sync
     * dialog is dismissed.
     */
    public DeviceAdapter deviceAdapter;
    /**
     * Session copy of the pairing panel's do-not-show toggle; the stored choice is the
     * isTwsDlgShow preference, and both places that open the panel reset this to false.
     */
    private boolean twsDialogHidden = false;
    private MonsterBleManager deviceManager = MonsterBleManager.getInstance();
    /**
     * Page state read by every listener: 0 is the group device list, 1 group EQ, 2 group lighting;
     * 3/4/5 are Bluetooth main/EQ/lighting for the controlled device, 6/7/8 FM, 9/10/11 USB, and
     * 12/13 AUX EQ/lighting. At 3 and above, volume, EQ and light commands go to the controlled
     * device, and below 3 they go to the group. For example, 10 shows the shared EQ page with the
     * dark-gray USB title bar.
     */
    private int playMode = 0;
    /**
     * Connection and status changes both post message 100, which reloads the adapter and calls
     * refreshPage(false) on the main looper.
     */
    private ConnectionListener connectionCallback = new ConnectionListener() {
        @Override
        public void onConnectionChanged(String address) {
            handler.sendEmptyMessage(100);
        }
    };
    /**
     * Handled the same way as connectionCallback, so a status change on any device triggers a full
     * list and page refresh.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String address) {
            handler.sendEmptyMessage(100);
        }
    };
    /**
     * Has no overrides; onCreateView adds it only when mesh is disabled, and h removes it.
     */
    private DeviceListListener meshCallback = new DeviceListListener() {
    };
    /**
     * Set in onCreateView just before meshReadCallback is registered; finish() subtracts it from
     * the current time to measure the mesh config read.
     */
    long readStartTime;
    /**
     * start() opens the blocking loading dialog and finish() closes it, then shows the elapsed
     * time in whole seconds from integer division. For example, 2500 ms shows "use 2 s".
     */
    private ReadConfigListener meshReadCallback = new ReadConfigListener() {
        @Override
        public void finish() {
            dismissLoadingDialog();
            long readEndTime = SystemClock.elapsedRealtime();
            final long totalTime = readEndTime - readStartTime;
            o().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(u(), "use " + totalTime / 1000 + " s", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void start() {
            showLoadingDialog();
        }
    };

    /**
     * Serves the three menu items. The source item opens a popup that is built on the first tap
     * and reused after that. EQ and Lighting first ask the controlled device for fresh settings
     * and source status, then move playMode to the matching sub-page of the current family. A tap
     * with no mapping returns without calling refreshPage.
     */
    private View.OnClickListener sourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == sourceButton) {
                if (sourceMenu == null) {
                    sourceMenu = new SourcePopup(T);
                }
                sourceMenu.showPopup(view);
            } else if (view == eqButton) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem != null) {
                    // FM pages skip the EQ read, but the source-status read is still sent before
                    // the EQ branch returns without changing the page.
                    if (playMode != 6 && playMode != 8) {
                        deviceManager.readEqSettings(deviceItem.getAddress());
                    }

                    deviceManager.readSourceStatus(deviceItem.getAddress());
                }

                // Moves to the EQ page of the same family: 0 or 2 go to 1, 3 or 5 to 4, 9 or 11 to
                // 10, and 13 to 12. On an EQ page already, or on any FM page, playMode stays
                // unchanged and nothing is redrawn.
                if (playMode == 0 || playMode == 2) {
                    playMode = 1;
                } else if (playMode == 3 || playMode == 5) {
                    playMode = 4;
                } else if (playMode == 6 || playMode == 8) {
                    return;
                } else if (playMode == 9 || playMode == 11) {
                    playMode = 10;
                } else if (playMode == 13) {
                    playMode = 12;
                } else {
                    return;
                }
            } else if (view == lightingButton) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem != null) {
                    deviceManager.readLightSettings(deviceItem.getAddress());
                    deviceManager.readSourceStatus(deviceItem.getAddress());
                }

                // Moves to the lighting page of the same family: 0 or 1 go to 2, 3 or 4 to 5, 6 or
                // 7 to 8, 9 or 10 to 11, and 12 to 13. A tap while already on a lighting page does
                // nothing.
                if (playMode == 0 || playMode == 1) {
                    playMode = 2;
                } else if (playMode == 3 || playMode == 4) {
                    playMode = 5;
                } else if (playMode == 6 || playMode == 7) {
                    playMode = 8;
                } else if (playMode == 9 || playMode == 10) {
                    playMode = 11;
                } else if (playMode == 12) {
                    playMode = 13;
                } else {
                    return;
                }
            } else {
                return;
            }

            // With false, refreshPage keeps the page the user picked and writes that family's
            // source mode into the controlled device's cached status.
            refreshPage(false);
        }
    };

    /**
     * The plus and minus icons jump straight to the slider's maximum or minimum instead of
     * stepping by one. Any other view only logs and resends the current slider position. The view
     * plays the click animation first.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));
            int progress = volumeSlider.getProgress();
            if (view == volumeAddIcon) {
                progress = volumeSlider.getMax();
            } else if (view == volumeSubIcon) {
                progress = volumeSlider.getMin();
            } else {
                Logger.debug("ezplay view = " + view);
            }

            // Device pages send only to the controlled device, and only the first of the nine
            // bytes carries the level. Group pages send the same level through setGroupVolume.
            if (playMode >= 3) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem != null) {
                    deviceManager.setDeviceVolume(deviceItem.getAddress(), (byte) progress, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                }
            } else {
                deviceManager.setGroupVolume((byte) progress,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
            }
            // Runs even when no command went out because no device is controlled in device mode.
            volumeSlider.setProgress(progress);
        }
    };

    private LinearLayout sourceButton;
    private LinearLayout eqButton;
    private LinearLayout lightingButton;
    private View btPageView;
    private View fmPageView;
    private View usbPageView;
    private View eqPageView;
    private View lightPageView;
    private PtrClassicFrameLayout devicePtrLayout;
    private EmptyRecyclerView deviceRecyclerView;
    private View emptyView;
    private CircularSeekBar fmSeekBar;
    /**
     * Opened by the toolbar settings icon in onCreateView; the source menu item uses sourceMenu
     * instead.
     */
    private SettingsPopup sourcePopup;
    /**
     * Built on the first tap of the source menu item and kept for later taps.
     */
    private BasePopup sourceMenu;
    private TextView emptyText;
    private TextView frequencyValueText;
    private TextView frequencyTypeText;
    private TextView frequencyHzText;
    private TextView bluetoothTitleText;
    private TextView deviceNameText;
    private TextView deviceRssiText;
    private TextView bluetoothSourceText;
    private TextView deviceNameText2;
    private TextView deviceRssiText2;
    private TextView bluetoothSourceText2;
    private TextView deviceNameText3;
    private TextView deviceRssiText3;
    private TextView bluetoothSourceText3;
    private TextView deviceNameText4;
    private TextView deviceRssiText4;
    private TextView bluetoothSourceText4;
    private TextView presetButtonText;
    private TextView fmTopText;
    private ProgressDialog loadingDialog;
    /**
     * Sync tip dialog; it is non-null from showSyncDialog until dismissPendingDialog runs on its
     * dismissal.
     */
    private TipDialog pendingDialog;
    private AlertDialog radioDialog;
    private AlertDialog presetPickerDialog;
    /**
     * Created in i0 and recreated by message 101 if it has been cleared.
     */
    private SupportFragment tabMainFragment;
    /**
     * Created in i0. Every listener callback posts through it, so it has to exist before any
     * listener is registered or any message is scheduled.
     */
    private FragmentHandler handler;
    private ImageView settingsIcon;
    private ImageButton onlineButton;
    private ImageButton twsButton;
    private ImageButton twsNoShowButton;
    private ImageButton lightOnOffButton;
    private ImageButton lightColor1Button;
    private ImageButton lightColor2Button;
    private ImageButton lightColor3Button;
    private ImageButton lightColor4Button;
    private ImageButton lightColor5Button;
    private ImageButton lightColor6Button;
    private ImageButton lightColor7Button;
    private ImageButton lightColor8Button;
    private ImageButton lightColor9Button;
    private ImageButton lightColor10Button;
    private ImageButton lightColor11Button;
    private ImageButton lightColor12Button;
    private ImageButton lightColor13Button;
    private ImageButton lightColor14Button;
    private ImageButton lightColor15Button;
    private ImageButton eqFlatButton;
    private ImageButton eqJazzButton;
    private ImageButton eqRockButton;
    private ImageButton eqPopButton;
    private ImageButton eqDefaultButton;
    private ImageButton bassBoostButton;
    private ImageButton usbRepeatOneButton;
    private ImageButton usbRepeatAllButton;
    private ImageButton usbRepeatOffButton;
    private ImageButton usbPreviousButton;
    private ImageButton usbNextButton;
    private ImageButton usbPlayPauseButton;
    private ImageView heartIcon;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView modelImage;
    private ImageView batteryIcon;
    private ImageView volumeAddIcon;
    private ImageView volumeSubIcon;
    private ImageView trebleSubButton;
    private ImageView trebleAddButton;
    private ImageView bassSubButton;
    private ImageView bassAddButton;
    private CheckBox muteCheckBox;
    private LinearLayout twsPairingPanel;
    private LinearLayout lightPresetsPanel;
    private LinearLayout lightColorsPanel;
    private Button lightPresetsButton;
    private Button lightColorsButton;
    private LinearLayout topTitleBar;
    private Button preset1Button;
    private Button preset2Button;
    private Button preset3Button;
    private Button preset4Button;
    private Button preset5Button;
    private Button preset6Button;
    private MultiSlider volumeSlider;
    private MultiSlider trebleSlider;
    private MultiSlider bassSlider;
    private final int maxChannels = 12;
    /**
     * Filled with the six FM preset buttons in onCreateView. An entry is null if its id is missing
     * from the layout, which is why the click setup and showPresetPicker skip null entries.
     */
    private List presetButtons = new ArrayList();
    private long startTime = 0L;
    /**
     * Compared in bleEventListener against a 2000 ms window. onCreateView also sets it, so volume
     * notifications in the first two seconds after the view is built are dropped.
     */
    private long lastVolumeUpdate = 0L;
    /**
     * lightOn and lightMode drive the on/off toggle. Turning the light on resends lightMode, which
     * starts at profile 1 and then follows the last profile chosen.
     */
    private boolean lightOn = false;
    private int lightMode = 1;
    private boolean presetTabSelected = false;
    /**
     * Non-null only while the frequency placeholder animation runs; updateRadioView checks for
     * null to decide whether to start a new one.
     */
    private ValueAnimator blinkAnimator;
    private LightControlClickListener lightControlListener;
    /**
     * A long press on previous or next starts the placeholder animation and sends a seek. Previous
     * passes true as the decrement flag, so it seeks down like its short tap. A long press on the
     * first name label opens the rename dialog. Returning true consumes the press, so the
     * short-click handler does not also fire.
     */
    private View.OnLongClickListener longPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == previousButton || v == nextButton) {
                boolean isUpButton = v == previousButton;
                startBlinkFrequency(isUpButton, true);
                return true;
            }

            if (v == deviceNameText) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem != null) {
                    showRenameDialog(deviceItem.getName());
                }
                return true;
            }

            return false;
        }
    };

    /**
     * Stops any placeholder animation, then acts only on TextView buttons whose text is all
     * digits. The slot number comes from the view's tag, not from its text.
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));

            stopBlinkAnimator();

            if (!(view instanceof TextView)) {
                return;
            }

            TextView pressedButton = (TextView) view;
            String slotNumber = (String) pressedButton.getTag();
            String buttonText = pressedButton.getText().toString();

            // storeFmPreset sends recallFmPreset for the slot. Integer.decode reads a leading 0 as
            // octal, so tags have to be plain decimal numbers.
            if (TextUtils.isDigitsOnly(buttonText)) {
                int slot = Integer.decode(slotNumber);
                storeFmPreset(slot);
            }
        }
    };

    /**
     * Sends the mute state only for real toggles. The refresh code detaches this listener while
     * calling setChecked, so status updates are not echoed back as commands.
     */
    private CompoundButton.OnCheckedChangeListener muteCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton == muteCheckBox) {
                sendMuteState();
            }
        }
    };

    /**
     * While dragging, only the label changes. The frequency command goes out once, on release,
     * through showFrequency with sendCommand true. Any drag by the user also stops the placeholder
     * animation.
     */
    private CircularSeekBar.OnSeekBarChangeListener seekBarListener = new CircularSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {
            showFrequency(seekBar.getProgress(), true);
            Logger.debug("onStopTrackingTouch");
        }

        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                stopBlinkAnimator();
                showFrequency(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            Logger.debug("onStartTrackingTouch");
        }
    };

    /**
     * Routes GATT data by attribute. Null attributes, empty addresses and addresses not found in
     * the manager or its mesh group are ignored. EQ and system-state updates go through the
     * handler. Volume and light updates change views directly inside this callback.
     */
    private GattDataListener bleEventListener = new GattDataListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attr, byte[] data, int code, MonsterDataActionType type) {
            if (attr == null || TextUtils.isEmpty(address)) {
                return;
            }

            // The direct manager lookup comes first; the mesh group is consulted only when that
            // finds nothing.
            MonsterDevice device = deviceManager.findDevice(address);
            if (device == null && deviceManager.getMeshGroup() != null) {
                device = deviceManager.getMeshGroup().findDevice(address);
            }
            if (device == null) {
                return;
            }

            MonsterDevice controlled = deviceManager.getControlledDevice();
            // Message 297 resyncs the mute checkbox, and only for the controlled device.
            if (attr == MonsterGattServiceAttr.volume) {
                if (controlled != null && address.equals(controlled.getAddress())) {
                    handler.sendEmptyMessage(297);
                }
                if (type != MonsterDataActionType.DATA_WRITE && type != MonsterDataActionType.DATA_READ) {
                    // ignore notifications shortly after a local read or write
                    if (SystemClock.elapsedRealtime() - lastVolumeUpdate < 2000L) {
                        return;
                    }
                } else {
                    // Local reads and writes are always applied and restart the 2000 ms window
                    // that blocks other volume notifications.
                    lastVolumeUpdate = SystemClock.elapsedRealtime();
                }
                // The slider follows the cached volume of whichever known device reported, whether
                // or not it is the controlled one.
                volumeSlider.setProgress(device.getStatus().getVolume());
            } else if (attr == MonsterGattServiceAttr.system_state) {
                if (controlled != null && address.equals(controlled.getAddress())) {
                    handler.sendEmptyMessage(298);
                }
                handler.sendEmptyMessage(139);
            } else if (attr == MonsterGattServiceAttr.eq_set) {
                if (controlled == null || !address.equals(controlled.getAddress())) {
                    return;
                }
                handler.sendEmptyMessage(146);
            } else if (attr == MonsterGattServiceAttr.light_set && controlled != null && address.equals(controlled.getAddress())
                    && data != null && data.length == 7) {
                // Needs exactly seven bytes from the controlled device. Each byte is widened
                // without sign, so 0xff arrives as 255. Byte 5 is the selected profile, the same
                // position setLightMode uses for the profile it sends.
                updateLightColors(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff, data[3] & 0xff,
                        data[4] & 0xff, data[5] & 0xff, data[6] & 0xff, false);
            }
        }
    };

    /**
     * Bass and treble are sent only when the finger lifts, not during the drag.
     */
    private MultiSlider.OnTrackingChangeListener eqSliderListener = new MultiSlider.OnTrackingChangeListener() {
        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb EThumb, int val) {

        }

        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb EThumb, int val) {
            if (multiSlider == bassSlider) {
                setBassLevel(val);
            } else if (multiSlider == trebleSlider) {
                setTrebleLevel(val);
            }
        }
    };

    /**
     * Packs volumeHi and volumeLo into a 16-bit key, and source (7 bits), mode (4 bits) and mute
     * (4 bits) into a 16-bit word. It accepts only when the key XOR the word equals 0xa101. For
     * example, source 1, mode 2 and mute 0 give the word 0x0120, so only key 0xa021 passes,
     * meaning volumeHi 0xa0 and volumeLo 0x21.
     */
    private boolean isValidStatus(int source, int playMode, int mute, int volumeHi, int volumeLo) {
        int key = ((volumeHi & 0xff) << 8) & 0xff00 | (volumeLo & 0xff);
        int data = ((source & 0x7f) << 8) & 0xff00 | ((playMode & 0xf) << 4) & 0xf0 | (mute & 0xf);

        return (mixChecksum(key, data) == 0xa101);
    }

    /**
     * Returns sum XOR a 16-bit value derived from data; sum is not masked.
     */
    private int mixChecksum(int sum, int data) {
        int noAcc = data & 0x7fff;

        // data & 0x7fff is never negative, so this branch runs only when the low 15 bits are zero,
        // and it then sets bit 15. An all-zero word therefore counts as 0x8000, and source, mode
        // and mute all zero need key 0x2101. In any other case bit 15 is dropped before the XOR.
        if (noAcc <= 0) {
            data |= 0x8000;
        } else {
            data = noAcc;
        }

        sum ^= data;
        return sum;
    }

    /**
     * Packs the new treble into the high nibble and the bass slider's value into the low nibble.
     * For example, treble 9 with bass 5 gives 0x95.
     */
    private void setTrebleLevel(int level) {
        byte bassValue = (byte) bassSlider.getProgress();
        byte trebleValue = (byte) level;
        byte curByte = (byte) (((trebleValue << 4) & 0xf0) | (bassValue & 0x0f));

        // Device mode first stores the byte in the cached status, where applyEqPreset reads it
        // back, and sends nothing if no device is controlled. Group mode sends the byte through
        // setGroupEq with preset byte 0.
        if (playMode >= 3) {
            MonsterDevice deviceItem = deviceManager.getControlledDevice();
            if (deviceItem == null) {
                return;
            }

            deviceItem.getStatus().setToneLevels(curByte);

            deviceManager.setDeviceEq(deviceItem.getAddress(), (byte) 0x0, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0, curByte);
        } else {
            deviceManager.setGroupEq((byte) 0x0, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0, curByte);
        }
    }

    /**
     * Mirror of setTrebleLevel: the new bass goes into the low nibble and the treble slider's
     * value into the high nibble, with the same device and group handling.
     */
    private void setBassLevel(int level) {
        byte bassValue = (byte) level;
        byte trebleValue = (byte) trebleSlider.getProgress();
        byte curByte = (byte) (((trebleValue << 4) & 0xf0) | (bassValue & 0x0f));

        if (playMode >= 3) {
            MonsterDevice deviceItem = deviceManager.getControlledDevice();
            if (deviceItem == null) {
                return;
            }

            deviceItem.getStatus().setToneLevels(curByte);

            deviceManager.setDeviceEq(deviceItem.getAddress(), (byte) 0x0, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0, curByte);
        } else {
            deviceManager.setGroupEq((byte) 0x0, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0, curByte);
        }
    }

    /**
     * Shared click handler for EQ, USB transport, FM tuning, heart, TWS and online buttons. The
     * tapped view is disabled from the start to the end of its click animation, which blocks
     * repeat taps until the animation finishes.
     */
    private View.OnClickListener eqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Preset buttons carry their EQ mode as a string tag. Non-string or non-numeric tags
            // are ignored, and updateEqualizerViews highlights modes 1 to 5.
            if (view == eqFlatButton || view == eqJazzButton || view == eqRockButton || view == eqPopButton || view == eqDefaultButton) {
                Object tagObj = view.getTag();
                Logger.debug("tag = " + tagObj);
                if (tagObj instanceof String) {
                    String tag = (String) tagObj;
                    if (TextUtils.isDigitsOnly(tag)) {
                        int eqMode = Integer.decode(tag);
                        applyEqPreset(eqMode);
                    }
                }

            } else if (view == bassSubButton) {
                // Steps by one and clamps to the slider range, which onCreateView sets to 1..13,
                // so bass 13 plus stays 13. The command is sent before the slider moves.
                int bass = bassSlider.getProgress();
                bass--;
                if (bass < bassSlider.getMin()) {
                    bass = bassSlider.getMin();
                }
                setBassLevel(bass);
                bassSlider.setProgress(bass);
            } else if (view == bassAddButton) {
                int bass = bassSlider.getProgress();
                bass++;
                if (bass > bassSlider.getMax()) {
                    bass = bassSlider.getMax();
                }
                setBassLevel(bass);
                bassSlider.setProgress(bass);
            } else if (view == trebleSubButton) {
                // Same stepping and clamping for treble, using the treble slider's bounds.
                int treble = trebleSlider.getProgress();
                treble--;
                if (treble < trebleSlider.getMin()) {
                    treble = trebleSlider.getMin();
                }
                setTrebleLevel(treble);
                trebleSlider.setProgress(treble);
            } else if (view == trebleAddButton) {
                int treble = trebleSlider.getProgress();
                treble++;
                if (treble > trebleSlider.getMax()) {
                    treble = trebleSlider.getMax();
                }
                setTrebleLevel(treble);
                trebleSlider.setProgress(treble);
            } else if (view == bassBoostButton) {
                sendPlayerAction(PlayerAction2.bassboost);
            } else if (view == usbRepeatOneButton) {
                sendPlayerAction(PlayerAction2.repeatone);
            } else if (view == usbRepeatAllButton) {
                sendPlayerAction(PlayerAction2.repeatall);
            } else if (view == usbRepeatOffButton) {
                sendPlayerAction(PlayerAction2.repeatoff);
            } else if (view == usbPreviousButton) {
                sendPlayerAction(PlayerAction2.previous);
            } else if (view == usbNextButton) {
                sendPlayerAction(PlayerAction2.next);
            } else if (view == usbPlayPauseButton) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem == null) {
                    return;
                }
                // Always sends the play action. The button's pressed look comes from the player
                // state in refreshPage, not from this tap.
                sendPlayerAction(PlayerAction2.play);
            } else if (view == previousButton) {
                // Short taps step one position. Long taps go through longPressListener and seek
                // instead.
                seekFrequencyDown();
            } else if (view == nextButton) {
                seekFrequencyUp();
            } else if (view == heartIcon) {
                showPresetPicker();
            } else if (view == twsButton) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem == null) {
                    return;
                }
                // The top 16 bits of the TWS word choose one of two encodings. For 0x81f20000, the
                // unit is paired when any bit of 0x3000 is set, and buttonTws is true when it is
                // paired without bit 0x1000. For 0x90f20000, bits 8..15 must be 0xeb, 0xbe or 0xec
                // to count as paired, and buttonTws is true for the first two. Any other top half
                // leaves both false.
                int ts = deviceItem.getStatus().getTwsState();
                int model = ts & 0xffff0000;
                boolean buttonPaired = false;
                boolean buttonTws = false;
                if (model == 0x81f20000) {
                    if ((ts & 0x3000) > 0) {
                        buttonPaired = true;
                        if ((ts & 0x1000) != 0x1000) {
                            buttonTws = true;
                        }
                    }
                } else if (model == 0x90f20000) {
                    int sub = ts & 0xff00;
                    if (sub == 0xeb00 || sub == 0xbe00 || sub == 0xec00) {
                        buttonPaired = true;
                        if (sub != 0xec00) {
                            buttonTws = true;
                        }
                    }
                }

                // The commands below differ only in the last byte: 1, 2 or 17. With isTwsDlgShow
                // on (true by default), an unpaired unit with no sync pending opens the pairing
                // panel instead, and the panel's sync button sends 1. For example: the first tap
                // on an unpaired unit opens the panel, sync sends 1, and the next tap while still
                // unpaired sends 2 and clears the request.
                String macAddress = deviceItem.getAddress();
                if ((Boolean) PrefUtil.get(context, "isTwsDlgShow", Boolean.TRUE)) {
                    if (!buttonPaired && !GlobalState.twsSyncRequested) {
                        GlobalState.twsAddress = macAddress;
                        // Compares against the literal text "null", not against a null reference.
                        if (GlobalState.twsAddress.equalsIgnoreCase("null")) {
                            return;
                        }
                        twsDialogHidden = false;
                        twsNoShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_noshow_n));
                        twsPairingPanel.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Reached with the panel enabled once a sync is pending or the unit is paired.
                    // Every case except a paired unit with buttonTws sends 2; that case falls
                    // through to 17.
                    if (!buttonPaired || !buttonTws) {
                        deviceManager.sendPlayerCommand(macAddress, (byte) -112, (byte) 2);
                        GlobalState.twsSyncRequested = false;
                        return;
                    }
                } else {
                    // With the panel disabled, no sync request is kept: an unpaired unit gets 1, a
                    // paired one without buttonTws gets 2, and any other gets 17.
                    GlobalState.twsSyncRequested = false;
                    if (!buttonPaired) {
                        deviceManager.sendPlayerCommand(macAddress, (byte) -112, (byte) 1);
                        return;
                    }
                    if (!buttonTws) {
                        deviceManager.sendPlayerCommand(macAddress, (byte) -112, (byte) 2);
                        return;
                    }
                }
                // Reached only by a paired unit with buttonTws true.
                deviceManager.sendPlayerCommand(macAddress, (byte) -112, (byte) 17);
            } else if (view == onlineButton) {
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem == null) {
                    return;
                }
                // The local lightOn shadows the light field and carries only the new online flag.
                // The art shows the state about to be sent: an online unit gets gi_online_on and
                // is sent false.
                boolean lightOn = true;
                if (deviceItem.getStatus().isOnline()) {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_online_on));
                    lightOn = false;
                } else {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_online_off));
                }
                deviceManager.setOnline(deviceItem.getAddress(), lightOn);
            }
        }
    };

    /**
     * Each action is a pair of command bytes passed unchanged to sendPlayerCommand. Values above
     * 0x7f wrap when cast, so repeatone's 0x81 is sent as the signed byte -127.
     */
    private enum PlayerAction2 {
        play((byte) 0x10, (byte) 0x01),
        pause((byte) 0x10, (byte) 0x02),
        stop((byte) 0x10, (byte) 0x03),
        sync((byte) 0x10, (byte) 0x04),
        repeatone((byte) 0x10, (byte) 0x81),
        repeatall((byte) 0x10, (byte) 0x80),
        repeatoff((byte) 0x10, (byte) 0x82),
        previous((byte) 0x20, (byte) 0x01),
        next((byte) 0x20, (byte) 0x02),
        bassboost((byte) 0xa0, (byte) 0x11);

        private PlayerAction2(byte cmd1, byte cmd2) {
            this.cmd1 = cmd1;
            this.cmd2 = cmd2;
        }

        public byte getCmd1() {
            return cmd1;
        }

        public byte getCmd2() {
            return cmd2;
        }

        private final byte cmd1;
        private final byte cmd2;
    }

    /**
     * Player actions only ever go to the controlled device; with none set, the call does nothing.
     */
    private void sendPlayerAction(PlayerAction2 action) {
        MonsterDevice deviceItem = deviceManager.getControlledDevice();
        if (deviceItem == null) {
            return;
        }

        deviceManager.sendPlayerCommand(deviceItem.getAddress(), action.getCmd1(), action.getCmd2());
    }

    /**
     * Called from showPresetPicker with a 1-based slot. It sends saveFmPreset to the controlled
     * device and lights the heart.
     */
    private void savePresetSlot(int slot) {
        MonsterDevice dev = deviceManager.getControlledDevice();
        String addr = (dev != null ? dev.getAddress() : "");

        deviceManager.saveFmPreset(addr, (byte) slot);
        heartIcon.setSelected(true);
    }

    /**
     * Called by the preset buttons. It sends recallFmPreset for the slot and lights the heart.
     */
    private void storeFmPreset(int slot) {
        MonsterDevice dev = deviceManager.getControlledDevice();
        String addr = (dev != null ? dev.getAddress() : "");

        deviceManager.recallFmPreset(addr, (byte) slot);
        heartIcon.setSelected(true);
    }

    /**
     * Relative step used by short taps. Every tuning command clears the heart, which is set again
     * only by a preset save or recall.
     */
    private void sendFrequencyStep(boolean decrement) {
        MonsterDevice dev = deviceManager.getControlledDevice();
        String addr = (dev != null ? dev.getAddress() : "");

        deviceManager.stepFmFrequency(addr, decrement);
        heartIcon.setSelected(false);
    }

    /**
     * Seek variant, used only by startBlinkFrequency when long presses ask it to send.
     */
    private void sendFrequencyStepAlt(boolean decrement) {
        MonsterDevice dev = deviceManager.getControlledDevice();
        String addr = (dev != null ? dev.getAddress() : "");

        deviceManager.seekFmFrequency(addr, decrement);
        heartIcon.setSelected(false);
    }

    /**
     * In this class it is only called from showFrequency with fmMode true, so setFmFrequency
     * receives tenths of the displayed unit, such as 1005 for 100.5.
     */
    private void sendFrequency(boolean fmMode, int frequency) {
        MonsterDevice dev = deviceManager.getControlledDevice();
        String addr = (dev != null ? dev.getAddress() : "");

        if (fmMode) {
            deviceManager.setFmFrequency(addr, frequency);
        } else {
            deviceManager.setAmFrequency(addr, frequency);
        }
        heartIcon.setSelected(false);
    }

    /**
     * Turns seek-bar progress into tenths by adding 875 and clamping to 875..1080. Progress 130
     * becomes 1005 and shows "100.5", and the bar's maximum of 205 lands exactly on 1080. A
     * command is sent only when sendCommand is true.
     */
    private void showFrequency(int value, boolean sendCommand) {
        int basePitch = 875;
        value += basePitch;
        if (value < basePitch) {
            value = basePitch;
        } else if (value > 1080) {
            value = 1080;
        }

        frequencyValueText.setText((value / 10) + "." + (value % 10));

        if (sendCommand) {
            sendFrequency(true, value);
        }
    }

    /**
     * Moves the bar one step down with wrap-around, so 0 becomes the maximum of 205. It updates
     * the label locally, then sends a relative step instead of the absolute value.
     */
    private void seekFrequencyDown() {
        stopBlinkAnimator();

        int value = fmSeekBar.getProgress();
        value--;
        if (value < 0) {
            value = fmSeekBar.getMax();
        }
        fmSeekBar.setProgress(value);
        showFrequency(value, false);

        sendFrequencyStep(true);
    }

    /**
     * Same as seekFrequencyDown in the other direction; 205 wraps to 0.
     */
    private void seekFrequencyUp() {
        stopBlinkAnimator();

        int value = fmSeekBar.getProgress();
        value++;
        if (value > fmSeekBar.getMax()) {
            value = 0;
        }
        fmSeekBar.setProgress(value);
        showFrequency(value, false);

        sendFrequencyStep(false);
    }

    /**
     * Sends the preset number together with a tone byte in the nibble layout setBassLevel builds.
     * The byte starts from the sliders: bass 5 and treble 9 give 0x95.
     */
    private void applyEqPreset(int eqPreset) {
        byte bassValue = (byte) bassSlider.getProgress();
        byte trebleValue = (byte) trebleSlider.getProgress();
        byte curByte = (byte) ((bassValue | trebleValue << 4) & 0xff);

        // In device mode the controlled device's cached toneLevels replaces the slider byte; group
        // mode keeps the slider byte.
        if (playMode >= 3) {
            String macAddress = "";
            MonsterDevice dev = deviceManager.getControlledDevice();
            if (dev != null) {
                macAddress = dev.getAddress();
                curByte = dev.getStatus().getEqState().toneLevels;
            }

            deviceManager.setDeviceEq(macAddress, (byte) eqPreset, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0, curByte);
        } else {
            deviceManager.setGroupEq((byte) eqPreset, (byte) 0x0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0, curByte);
        }
    }

    /**
     * Reverses the tone packing: toneLevels 0x95 puts treble at 9 and bass at 5. It returns early
     * when no device is controlled.
     */
    private void updateEqualizerViews() {
        MonsterDevice deviceItem = deviceManager.getControlledDevice();
        if (deviceItem == null) {
            return;
        }

        MonsterStoredDataStatus.EqState eqState = deviceItem.getStatus().getEqState();
        byte toneLevels = eqState.toneLevels;
        trebleSlider.setProgress((toneLevels & 0xf0) >> 4);
        bassSlider.setProgress(toneLevels & 0xf);

        eqFlatButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_flat_n));
        eqJazzButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_jazz_n));
        eqRockButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_rock_n));
        eqPopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_pop_n));
        eqDefaultButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_default_n));

        // All five preset buttons were reset to normal art above. Only mode 1 to 5 (flat, jazz,
        // rock, pop, default) gets highlighted, so any other mode leaves none highlighted.
        int eqMode = eqState.mode & 0xff;
        if (eqMode == 1) {
            eqFlatButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_flat_p));
        } else if (eqMode == 2) {
            eqJazzButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_jazz_p));
        } else if (eqMode == 3) {
            eqRockButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_rock_p));
        } else if (eqMode == 4) {
            eqPopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_pop_p));
        } else if (eqMode == 5) {
            eqDefaultButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_default_p));
        }

        // Bass boost shows as on only when its byte is exactly 1.
        if ((eqState.bassBoost & 0xff) == 1) {
            bassBoostButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_bassboost_p));
        } else {
            bassBoostButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_bassboost_n));
        }
    }

    /**
     * Redraws the fifteen profile buttons from a light_set payload and highlights the one for
     * selectedProfile. GI30 gets alternate art for buttons 1, 2, 4 and 5, in both normal and
     * pressed states.
     */
    private void updateLightColors(int profile, int r, int g, int b, int a, int selectedProfile, int flags, boolean isOn) {
        // A payload with zero profile, r, g, b and flags is ignored unless it selects profile 1; a
        // is not part of this check. For example, {0,0,0,0,9,3,0} changes nothing.
        if (profile == 0 && r == 0 && g == 0 && b == 0 && flags == 0 && selectedProfile != 1) {
            return;
        }

        if (GroupFragment.currentModel == MonsterProductModelAttr.GI30) {
            lightColor1Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors01_n2));
            lightColor2Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors02_n2));
            lightColor4Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors04_n2));
            lightColor5Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors05_n2));
        } else {
            lightColor1Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors01_n));
            lightColor2Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors02_n));
            lightColor4Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors04_n));
            lightColor5Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors05_n));
        }
        lightColor3Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors03_n));
        lightColor6Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors06_n));
        lightColor7Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors07_n));
        lightColor8Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors08_n));
        lightColor9Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors09_n));
        lightColor10Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors10_n));
        lightColor11Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors11_n));
        lightColor12Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors12_n));
        lightColor13Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors13_n));
        lightColor14Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors14_n));
        lightColor15Button.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors15_n));

        // A selectedProfile outside 1..15 matches no case, so every button stays unhighlighted
        // after the reset above.
        ImageButton pButton;
        switch (selectedProfile) {
            case 1:
                pButton = lightColor1Button;
                if (GroupFragment.currentModel == MonsterProductModelAttr.GI30) {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors01_p2));
                } else {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors01_p));
                }
                break;
            case 2:
                pButton = lightColor2Button;
                if (GroupFragment.currentModel == MonsterProductModelAttr.GI30) {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors02_p2));
                } else {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors02_p));
                }
                break;
            case 3:
                pButton = lightColor3Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors03_p));
                break;
            case 4:
                pButton = lightColor4Button;
                if (GroupFragment.currentModel == MonsterProductModelAttr.GI30) {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors04_p2));
                } else {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors04_p));
                }
                break;
            case 5:
                pButton = lightColor5Button;
                if (GroupFragment.currentModel == MonsterProductModelAttr.GI30) {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors05_p2));
                } else {
                    pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors05_p));
                }
                break;
            case 6:
                pButton = lightColor6Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors06_p));
                break;
            case 7:
                pButton = lightColor7Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors07_p));
                break;
            case 8:
                pButton = lightColor8Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors08_p));
                break;
            case 9:
                pButton = lightColor9Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors09_p));
                break;
            case 10:
                pButton = lightColor10Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors10_p));
                break;
            case 11:
                pButton = lightColor11Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors11_p));
                break;
            case 12:
                pButton = lightColor12Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors12_p));
                break;
            case 13:
                pButton = lightColor13Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors13_p));
                break;
            case 14:
                pButton = lightColor14Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors14_p));
                break;
            case 15:
                pButton = lightColor15Button;
                pButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_light_colors15_p));
                break;
        }

    }


    /**
     * Dispatches by view id. The fifteen profile buttons call setLightMode with their number, the
     * on/off button toggles lightOn, and the two tab buttons switch between the presets and colors
     * panels.
     */
    private class LightControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int profile = 1;
            switch (view.getId()) {
                case R.id.lightctlmode_btn1:
                    profile = 1;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn2:
                    profile = 2;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn3:
                    profile = 3;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn4:
                    profile = 4;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn5:
                    profile = 5;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn6:
                    profile = 6;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn7:
                    profile = 7;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn8:
                    profile = 8;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn9:
                    profile = 9;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn10:
                    profile = 10;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn11:
                    profile = 11;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn12:
                    profile = 12;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn13:
                    profile = 13;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn14:
                    profile = 14;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_btn15:
                    profile = 15;
                    setLightMode(profile);
                    break;
                case R.id.lightctlmode_onoff_btn:
                    // Turning off sends an all-zero light command, to the device or the group by
                    // playMode. Turning back on resends the last profile in lightMode instead of a
                    // separate on command.
                    if (lightOn) {
                        lightOn = false;
                        lightOnOffButton.setImageDrawable(context.getResources().
                                getDrawable(R.drawable.gi_lightonoff_on_n));
                        if (playMode >= 3) {
                            String macAddress = "";
                            MonsterDevice dev = deviceManager.getControlledDevice();
                            if (dev != null) {
                                macAddress = dev.getAddress();
                            }
                            deviceManager.setDeviceLight(macAddress, (byte) 0x00, (byte) 0x00,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                        } else {
                            deviceManager.setGroupLight((byte) 0x00, (byte) 0x00,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                        }
                    } else {
                        setLightMode(lightMode);
                    }
                    break;
                case R.id.lightPresets_Btn:
                    if (playMode != 8) {
                        presetTabSelected = true;

                        lightPresetsButton.setBackgroundResource(R.color.transparent);
                        lightColorsButton.setBackgroundResource(R.color.gi_silver);

                        lightColorsButton.setTextColor(Color.parseColor("#ffffff"));
                        lightPresetsButton.setTextColor(Color.parseColor("#000000"));

                        lightColorsPanel.setVisibility(View.GONE);
                        lightPresetsPanel.setVisibility(View.VISIBLE);

                        break;
                    }
                    // in light mode 8 the presets tab falls through to the colors tab
                case R.id.lightColors_Btn:
                    presetTabSelected = false;

                    lightPresetsButton.setBackgroundResource(R.color.gi_silver);
                    lightColorsButton.setBackgroundResource(R.color.transparent);

                    lightPresetsButton.setTextColor(Color.parseColor("#ffffff"));
                    lightColorsButton.setTextColor(Color.parseColor("#000000"));

                    lightPresetsPanel.setVisibility(View.GONE);
                    lightColorsPanel.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Marks the light on and remembers the profile for the on/off toggle. The profile is sent as
     * the sixth light byte, the position the light_set notification reports back as the selected
     * profile. The highlight on the profile buttons is not changed here; it follows that
     * notification through updateLightColors.
     */
    private void setLightMode(int profile) {
        lightOn = true;
        lightOnOffButton.setImageDrawable(context.getResources().
                getDrawable(R.drawable.gi_lightonoff_off_p));

        lightMode = profile;

        if (playMode >= 3) {
            String macAddress = "";
            MonsterDevice dev = deviceManager.getControlledDevice();
            if (dev != null) {
                macAddress = dev.getAddress();
            }

            deviceManager.setDeviceLight(macAddress, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) profile, (byte) 0x00);
        } else {
            deviceManager.setGroupLight((byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) profile, (byte) 0x00);
        }
    }

    /**
     * Mute is sent inside the volume byte, addressed only to the controlled device even on group
     * pages.
     */
    private void sendMuteState() {
        MonsterDevice dev = deviceManager.getControlledDevice();
        if (dev == null) {
            return;
        }

        String macAddress = dev.getAddress();
        byte vol = (byte) dev.getStatus().getVolume();
        if (muteCheckBox.isChecked()) {
            // Sets bit 7 on the cached volume, so volume 20 (0x14) is sent as 0x94. An unchecked
            // box sends the cached volume unchanged.
            vol = (byte) (vol | 0xffffff80);
        }
        deviceManager.setDeviceVolume(macAddress, vol, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }


    /**
     * Detaching the listener around setChecked keeps this status-driven update from sending a mute
     * command back to the device.
     */
    private void refreshMuteCheckBox() {
        MonsterDevice dev = deviceManager.getControlledDevice();
        if (dev == null) {
            return;
        }

        MonsterStoredDataStatus monsterStoredDataStatus = dev.getStatus();

        this.muteCheckBox.setOnCheckedChangeListener(null);
        this.muteCheckBox.setChecked(monsterStoredDataStatus.isMuted());
        this.muteCheckBox.setOnCheckedChangeListener(this.muteCheckedListener);
    }

    /**
     * Redraws the whole screen from playMode, starting with the FM display. On device pages it
     * then fills in name, RSSI, online state, battery, USB player state, bass boost and TWS state.
     */
    private void refreshPage(boolean delayed) {
        updateRadioView();
        int tabId = playMode;
        // With delayed true (a system-state report), the page follows the device. A device page
        // moves to the base page of the reported source unless it is already in that family. For
        // example, playMode 4 with an FM report becomes 6, and 7 stays 7.
        if (delayed) {
            if (tabId >= 3) {
                MonsterDevice dev = deviceManager.getControlledDevice();
                if (dev != null) {
                    MSDSSourceMode mode = dev.getStatus().getSourceMode();
                    if (mode == MSDSSourceMode.MSDSSouceModeFM) {
                        if (tabId != 6 && tabId != 7 && tabId != 8) {
                            playMode = 6;
                        }
                    } else if (mode == MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                        if (tabId != 9 && tabId != 10 && tabId != 11) {
                            playMode = 9;
                        }
                    } else if (mode == MSDSSourceMode.MSDSSouceModeAuxin) {
                        if (tabId != 12 && tabId != 13) {
                            playMode = 12;
                        }
                    } else {
                        // MSDSSouceModeBT and any mode not listed above fall into the Bluetooth
                        // family.
                        if (tabId != 3 && tabId != 4 && tabId != 5) {
                            playMode = 3;
                        }
                    }
                }
            }
        } else {
            // With delayed false, the user's page wins. In these branches, a missing controlled
            // device returns at once, so none of the view updates below run.
            if (tabId == 3 || tabId == 4 || tabId == 5) {
                MonsterDevice dev = deviceManager.getControlledDevice();
                if (dev == null) {
                    return;
                }
                MonsterStoredDataStatus status = dev.getStatus();
                // Only the cached status changes here; no command is sent to the device.
                status.setSourceMode(MSDSSourceMode.MSDSSouceModeBT);
            } else if (tabId == 6 || tabId == 7 || tabId == 8) {
                MonsterDevice dev = deviceManager.getControlledDevice();
                if (dev == null) {
                    return;
                }
                MonsterStoredDataStatus status = dev.getStatus();
                status.setSourceMode(MSDSSourceMode.MSDSSouceModeFM);
            } else if (tabId == 9 || tabId == 10 || tabId == 11) {
                MonsterDevice dev = deviceManager.getControlledDevice();
                if (dev == null) {
                    return;
                }
                MonsterStoredDataStatus status = dev.getStatus();
                status.setSourceMode(MSDSSourceMode.MSDSSouceModeUSBPlayer);
            } else if (tabId == 12 || tabId == 13) {
                MonsterDevice dev = deviceManager.getControlledDevice();
                if (dev == null) {
                    return;
                }
                MonsterStoredDataStatus status = dev.getStatus();
                status.setSourceMode(MSDSSourceMode.MSDSSouceModeAuxin);
            }
        }

        // page records which menu item to highlight: 1 for EQ pages, 2 for lighting pages, 0
        // otherwise.
        int page = 0;
        // All EQ pages share one view; the title bar and source label tell the families apart, and
        // 1 and 4 both use the Bluetooth style.
        if (playMode == 1 || playMode == 4 || playMode == 7 || playMode == 10 || playMode == 12) {
            page = 1;
            devicePtrLayout.setVisibility(View.GONE);
            btPageView.setVisibility(View.GONE);
            fmPageView.setVisibility(View.GONE);
            usbPageView.setVisibility(View.GONE);
            lightPageView.setVisibility(View.GONE);
            eqPageView.setVisibility(View.VISIBLE);
            if (playMode == 7) {
                topTitleBar.setBackgroundResource(R.drawable.gi_channeltopbar_bg_yellow);
                bluetoothSourceText4.setText("Audio Source: FM Radio");
            } else if (playMode == 10) {
                topTitleBar.setBackgroundResource(R.drawable.gi_channeltopbar_bg_darkgray);
                bluetoothSourceText4.setText("Audio Source: USB");
            } else if (playMode == 12) {
                topTitleBar.setBackgroundResource(R.drawable.gi_channeltopbar_bg_aux);
                bluetoothSourceText4.setText("Audio Source: AUX");
            } else {
                topTitleBar.setBackgroundResource(R.drawable.gi_channeltopbar_bg_blue);
                bluetoothSourceText4.setText("Audio Source: Bluetooth");
            }

        } else if (playMode == 2 || playMode == 5 || playMode == 8 || playMode == 11 || playMode == 13) {
            page = 2;
            devicePtrLayout.setVisibility(View.GONE);
            btPageView.setVisibility(View.GONE);
            fmPageView.setVisibility(View.GONE);
            usbPageView.setVisibility(View.GONE);
            eqPageView.setVisibility(View.GONE);
            // The FM lighting page always opens on the colors panel and clears presetTabSelected.
            if (playMode == 8) {
                presetTabSelected = false;
                lightPresetsButton.setBackgroundResource(R.color.gi_silver);
                lightColorsButton.setBackgroundResource(R.color.transparent);

                lightPresetsButton.setTextColor(Color.parseColor("#ffffff"));
                lightColorsButton.setTextColor(Color.parseColor("#000000"));

                lightPresetsPanel.setVisibility(View.GONE);
                lightColorsPanel.setVisibility(View.VISIBLE);
            }
            lightPageView.setVisibility(View.VISIBLE);
        } else if (playMode == 3) {
            page = 0;
            devicePtrLayout.setVisibility(View.GONE);
            fmPageView.setVisibility(View.GONE);
            usbPageView.setVisibility(View.GONE);
            eqPageView.setVisibility(View.GONE);
            lightPageView.setVisibility(View.GONE);
            btPageView.setVisibility(View.VISIBLE);
        } else if (playMode == 6) {
            page = 0;
            devicePtrLayout.setVisibility(View.GONE);
            btPageView.setVisibility(View.GONE);
            usbPageView.setVisibility(View.GONE);
            eqPageView.setVisibility(View.GONE);
            lightPageView.setVisibility(View.GONE);
            fmPageView.setVisibility(View.VISIBLE);
        } else if (playMode == 9) {
            page = 0;
            devicePtrLayout.setVisibility(View.GONE);
            btPageView.setVisibility(View.GONE);
            fmPageView.setVisibility(View.GONE);
            eqPageView.setVisibility(View.GONE);
            lightPageView.setVisibility(View.GONE);
            usbPageView.setVisibility(View.VISIBLE);
        } else {
            // Only 0 reaches here, since every value assigned in this class from 1 to 13 is
            // handled above. It shows the pull-to-refresh device list.
            page = 0;
            btPageView.setVisibility(View.GONE);
            fmPageView.setVisibility(View.GONE);
            usbPageView.setVisibility(View.GONE);
            eqPageView.setVisibility(View.GONE);
            lightPageView.setVisibility(View.GONE);
            devicePtrLayout.setVisibility(View.VISIBLE);
        }

        // FM pages hide the EQ item, which matches sourceClickListener returning on EQ taps from 6
        // and 8.
        if (playMode == 6 || playMode == 7 || playMode == 8) {
            eqButton.setVisibility(View.GONE);
        } else {
            eqButton.setVisibility(View.VISIBLE);
        }

        if (page == 1) {
            eqButton.setBackgroundResource(R.drawable.gi_menu_itembg_p);
            lightingButton.setBackgroundResource(R.drawable.gi_menu_itembg_n);
        } else if (page == 2) {
            eqButton.setBackgroundResource(R.drawable.gi_menu_itembg_n);
            lightingButton.setBackgroundResource(R.drawable.gi_menu_itembg_p);
        } else {
            eqButton.setBackgroundResource(R.drawable.gi_menu_itembg_n);
            lightingButton.setBackgroundResource(R.drawable.gi_menu_itembg_n);
        }

        // Device details are written into all four page headers. Group pages hide the source item
        // instead.
        if (playMode >= 3) {
            sourceButton.setVisibility(View.VISIBLE);
            MonsterDevice deviceItem = deviceManager.getControlledDevice();
            if (deviceItem != null) {
                deviceNameText.setText(deviceItem.getName());
                deviceRssiText.setText("Strength:" + deviceItem.getRssi() + "dB");

                deviceNameText2.setText(deviceItem.getName());
                deviceRssiText2.setText("Strength:" + deviceItem.getRssi() + "dB");

                deviceNameText3.setText(deviceItem.getName());
                deviceRssiText3.setText("Strength:" + deviceItem.getRssi() + "dB");

                deviceNameText4.setText(deviceItem.getName());
                deviceRssiText4.setText("Strength:" + deviceItem.getRssi() + "dB");

                // An online unit shows gi_online_off and an offline one shows gi_online_on, the
                // same pairing the online click handler uses for the state it sends.
                if ((deviceItem.getStatus().isOnline())) {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_online_off));
                } else {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_online_on));
                }

                MonsterStoredDataStatus status = deviceItem.getStatus();
                // GI30 units skip the battery icon; onCreateView hides its container for that
                // model.
                if (GroupFragment.currentModel != MonsterProductModelAttr.GI30) {
                    batteryIcon.setImageDrawable(GlobalState.getBatteryDrawable(context, status.getBatteryLevel(), status.isCharging()));
                }

                // A high nibble of 5 highlights play/pause. For example, state 0x54 has nibble 5,
                // and bits 2..3 give 1, so play/pause and repeat-one light up.
                int deviceState = status.getPlayerState();

                if (((deviceState >> 4) & 0x0f) == 5) {
                    usbPlayPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_playpause_p));
                } else {
                    usbPlayPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_playpause_n));
                }

                // Bits 2..3 choose the highlighted repeat button: 0 is all, 1 is one, and 2 or 3
                // is off.
                int newRepeatMode = (deviceState >> 2) & 0x03;
                if (newRepeatMode == 0) {
                    usbRepeatOneButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatone_n));
                    usbRepeatOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatoff_n));

                    usbRepeatAllButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatall_p));
                } else if (newRepeatMode == 1) {
                    usbRepeatAllButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatall_n));
                    usbRepeatOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatoff_n));

                    usbRepeatOneButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatone_p));
                } else {
                    usbRepeatAllButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatall_n));
                    usbRepeatOneButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatone_n));

                    usbRepeatOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_usb_repeatoff_p));
                }

                MonsterStoredDataStatus.EqState equalizerState = status.getEqState();
                if (((equalizerState.bassBoost) & 0xff) == 1) {
                    bassBoostButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_bassboost_p));
                } else {
                    bassBoostButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_eq_bassboost_n));
                }

                // Uses the same two TWS encodings as the TWS click handler. A linked unit (bit
                // 0x1000, or byte 0xec) returns early, so the source label keeps "Audio Source:
                // TWS" instead of being reset to Bluetooth below.
                int ts = status.getTwsState();
                int model = ts & 0xffff0000;
                if (model == 0x81f20000) {
                    if ((ts & 0x3000) <= 0) {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_off));
                        bluetoothTitleText.setText("BLUETOOTH - PAIRED UNIT");
                    } else {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_online_on));
                        if ((ts & 0x1000) == 0x1000) {
                            bluetoothTitleText.setText("TWS - LINKED UNIT");
                            bluetoothSourceText.setText("Audio Source: TWS");
                            return;
                        }
                        bluetoothTitleText.setText("BLUETOOTH - UNIT");
                    }
                } else if (model != 0x90f20000) {
                    twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_off));
                    bluetoothTitleText.setText("BLUETOOTH - PAIRED UNIT");
                } else {
                    int sub = ts & 0xff00;
                    if (sub != 0xeb00 && sub != 0xbe00 && sub != 0xec00) {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_off));
                        bluetoothTitleText.setText("BLUETOOTH - PAIRED UNIT");
                    } else {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_online_on));
                        if (sub == 0xec00) {
                            bluetoothTitleText.setText("TWS - LINKED UNIT");
                            bluetoothSourceText.setText("Audio Source: TWS");
                            return;
                        }
                        bluetoothTitleText.setText("BLUETOOTH - UNIT");
                    }
                }

                // Reached by every unit that is not linked, including unknown TWS encodings.
                bluetoothSourceText.setText("Audio Source: Bluetooth");
            }
        } else {
            sourceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one sync tip dialog at a time; the argument goes straight to
     * TipDialog.setImage. When the dialog is dismissed, the list refreshes, GlobalState.syncing is
     * cleared, and the repeating 834 device check starts 500 ms later.
     */
    private void showSyncDialog(int delay) {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            return;
        }

        // syncing stays true until the dismiss listener below clears it.
        GlobalState.syncing = true;

        pendingDialog = new TipDialog(context).setImage(delay).setOnDismissListener(new BaseDialog.OnDismissListener() {
            @Override
            public void onDismiss() {

                dismissPendingDialog();
                deviceAdapter.refresh();
                handler.sendEmptyMessageDelayed(834, 500);
                GlobalState.syncing = false;
            }
        });

        pendingDialog.show();
    }

    /**
     * Closes radioDialog when the controlled device's cached radio mode is FM or AM; other modes
     * leave it open.
     */
    private void dismissRadioDialogIfNeeded() {
        MonsterDevice deviceItem = deviceManager.getControlledDevice();
        if (deviceItem == null) {
            return;
        }

        MonsterStoredDataStatus status = deviceItem.getStatus();
        switch (status.getRadioMode()) {
            case MSDSRadioModeFM:
            case MSDSRadioModeAM:
                dismissRadioDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Syncs the mute box and FM display from the controlled device's cached status. With no
     * device, the box is unchecked and the display resets to 87.5 at progress 0.
     */
    private void updateRadioView() {
        MonsterDevice deviceItem = deviceManager.getControlledDevice();
        if (deviceItem != null) {
            MonsterStoredDataStatus status = deviceItem.getStatus();
            int frequency = status.getFrequency();

            this.muteCheckBox.setOnCheckedChangeListener(null);
            this.muteCheckBox.setChecked(status.isMuted());
            this.muteCheckBox.setOnCheckedChangeListener(this.muteCheckedListener);

            // A maximum of 205 makes the bar span 875..1080, the range showFrequency clamps to.
            fmSeekBar.setMax(205);
            frequencyTypeText.setText(R.string.tab_fmam_fm);
            frequencyHzText.setText(R.string.tab_fmam_mhz);

            // 0 and 0xffff mean no known frequency. They start the placeholder animation unless
            // one is already running.
            if (frequency != 0xffff && frequency != 0) {
                if (blinkAnimator != null) {
                    stopBlinkAnimator();
                }
                // A known frequency first stops the animation, whose end handler writes the bar's
                // old value; the lines below then overwrite it. Values under 875 show as 87.5 at
                // progress 0, and 1003 shows "100.3" at progress 128.
                int digitValue = 875;
                if (frequency >= digitValue) {
                    digitValue = frequency;
                }
                frequencyValueText.setText((digitValue / 10) + "." + (digitValue % 10));
                fmSeekBar.setProgress(digitValue - 875);
            } else if (blinkAnimator == null) {
                startBlinkFrequency(false, false);
            }
        } else {
            this.muteCheckBox.setOnCheckedChangeListener(null);
            this.muteCheckBox.setChecked(false);
            this.muteCheckBox.setOnCheckedChangeListener(this.muteCheckedListener);

            fmSeekBar.setMax(205);
            frequencyTypeText.setText(R.string.tab_fmam_fm);
            frequencyHzText.setText(R.string.tab_fmam_mhz);
            frequencyValueText.setText(87 + "." + 5);
            fmSeekBar.setProgress(0);
        }
    }

    /**
     * Shows a moving placeholder in the frequency label and, when send is true, sends a seek once
     * the animation has started.
     */
    private void startBlinkFrequency(boolean decrement, boolean send) {
        stopBlinkAnimator();
        final byte[] rippleData = new byte[4];
        blinkAnimator = ValueAnimator.ofInt(0, 4);
        blinkAnimator.setDuration(1000);
        // A repeat count of 60 means 61 runs of one second each. Each run counts 0 to 4 with a
        // linear interpolator.
        blinkAnimator.setRepeatCount(60);
        blinkAnimator.setInterpolator(new LinearInterpolator());
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The byte at the current index gets 0x20 and the other three get 0x2d, so the
                // marker sweeps across four characters. At value 4 no position differs.
                int idx = (Integer) animation.getAnimatedValue();
                for (int i = 0; i < rippleData.length; i++) {
                    if (idx == i) {
                        rippleData[i] = 0x20;
                    } else {
                        rippleData[i] = 0x2d;
                    }
                }

                String str = new String(rippleData);
                frequencyValueText.setText(str);
            }
        });
        blinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Stopping or finishing the animation puts the bar's frequency back in the label
            // without sending it.
            @Override
            public void onAnimationEnd(Animator animator) {
                int value = fmSeekBar.getProgress();
                showFrequency(value, false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        blinkAnimator.start();

        // The seek goes out right after the animation starts; the label is not tied to the
        // device's reply.
        if (send) {
            sendFrequencyStepAlt(decrement);
        }
    }

    /**
     * Uses end() instead of just dropping the reference, so onAnimationEnd runs and the label
     * shows the bar's frequency again.
     */
    private void stopBlinkAnimator() {
        if (blinkAnimator != null) {
            blinkAnimator.end();
            blinkAnimator = null;
        }
    }

    /**
     * The dialog shows the current name above an edit field; the OK handler applies the new name
     * to the controlled device.
     */
    private void showRenameDialog(String deviceName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        final View newView = LayoutInflater.from(this.context).inflate(R.layout.dialog_rename, null);

        TextView currentNameText = (TextView) newView.findViewById(R.id.txtCurrentName);
        currentNameText.setText(deviceName);

        final EditText newNameText = (EditText) newView.findViewById(R.id.editNewName);
        newNameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trims everything from index 11 on as soon as the text reaches 12 characters, so
                // a twelfth typed character, or a longer pasted name, is cut back to 11.
                if (editable.length() >= 12) {
                    editable.delete(11, editable.length());
                    Toast.makeText(GiGroupFragment.this.context, R.string.rename_max_14_chars, Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setView(newView);
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = newNameText.getText().toString();
                // Only names longer than 12 are cut, again to 11 characters; text that passed the
                // watcher is already 11 or shorter.
                if (newName.length() > 12) {
                    newName = newName.substring(0, 11);
                }

                deviceNameText.setText(newName);

                // Only the first name label changes at once; the other three headers update on the
                // next refreshPage. The name is set on the device object, saved through
                // saveDeviceName, then written with writeDeviceName.
                MonsterDevice deviceItem = deviceManager.getControlledDevice();
                if (deviceItem != null) {
                    deviceItem.setName(newName);
                    deviceManager.saveDeviceName(deviceItem.getAddress(), newName);
                    deviceManager.writeDeviceName(deviceItem.getAddress(), newName);
                }
                dialog.dismiss();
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

    /**
     * Offers one entry per non-null preset button, labelled from 1. Entry index which saves to
     * slot which + 1, so the first entry saves slot 1.
     */
    private void showPresetPicker() {
        int count = 0;
        for (Button b : (List<Button>) presetButtons) {
            if (b != null) {
                count++;
            }
        }

        String[] items = new String[count];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Preset " + (i + 1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(u());
        builder.setTitle("Please select preset number");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("which = " + which);
                dialog.dismiss();
                savePresetSlot(which + 1);
            }
        });

        presetPickerDialog = builder.create();
        presetPickerDialog.show();

    }

    private void dismissRadioDialog() {
        if (radioDialog != null) {
            radioDialog.dismiss();
            radioDialog = null;
        }
    }

    /**
     * Pairs with h(). It registers with the event bus, guarded against registering twice, and adds
     * the connection, status and GATT listeners. It then refreshes the FM display, clears the
     * heart, and marks the mesh service active when mesh is ready. It uses the views from
     * onCreateView.
     */
    @Override
    public void e() {
        super.e();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.deviceManager.addConnectionListener(this.connectionCallback);
        this.deviceManager.addStatusListener(this.statusCallback);
        this.deviceManager.addGattDataListener(this.bleEventListener);
        this.updateRadioView();
        this.heartIcon.setSelected(false);
        if (deviceManager.isMeshReady()) {
            ((MeshService) this.deviceManager.getMeshService()).setActive(true);
        }
    }

    /**
     * Undoes e(): it unregisters from the event bus and removes the listeners, including
     * meshCallback from onCreateView. Without mesh, scanning stops. With mesh, the loading dialog
     * is closed and the read-config listener unregistered, and then the mesh service is marked
     * inactive.
     */
    @Override
    public void h() {
        super.h();
        EventBus.getDefault().unregister(this);
        deviceManager.removeConnectionListener(this.connectionCallback);
        deviceManager.removeStatusListener(this.statusCallback);
        deviceManager.removeDeviceListListener(this.meshCallback);
        if (!deviceManager.isMeshReady()) {
            deviceManager.stopScan();
        }
        if (deviceManager.isMeshReady()) {
            Logger.debug("unregisterMeshReadConfigListener");
            dismissLoadingDialog();
            deviceManager.getMeshConfigReader().unregisterReadConfigListener(meshReadCallback);
        }
        deviceManager.removeGattDataListener(this.bleEventListener);
        if (deviceManager.isMeshReady()) {
            ((MeshService) this.deviceManager.getMeshService()).setActive(false);
        }
    }

    /**
     * Sets context, the handler and tabMainFragment, which later code reads without checks, and
     * clears any pending TWS sync request. onCreateView uses both context and handler, so this has
     * to run first.
     */
    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);

        this.context = T;

        GlobalState.twsSyncRequested = false;

        this.tabMainFragment = new TabMainFragment();

        handler = new FragmentHandler(this);

    }

    /**
     * Inflates the layout, binds every view and listener, picks the art for the current model,
     * then draws the first page and schedules message 1001 one second later.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_gigroup, null);

        // syncing is also set by pull-to-refresh and showSyncDialog, and it is cleared only when a
        // sync dialog is dismissed.
        GlobalState.syncing = true;
        // refreshPage, updateLightColors and the art setup below read this value to choose the
        // GI30 variants.
        GroupFragment.currentModel = this.deviceManager.getProductModel();

        startTime = SystemClock.elapsedRealtime();
        // Starts the 2000 ms volume-notification window, so volume notifications right after the
        // view is built are dropped.
        lastVolumeUpdate = SystemClock.elapsedRealtime();

        settingsIcon = (ImageView) rootView.findViewById(R.id.toolbarSettings);
        this.twsPairingPanel = (LinearLayout) rootView.findViewById(R.id.twsPairing_Dlg_lyt);
        // An empty click listener makes the panel clickable, so it consumes taps instead of
        // passing them to the views beneath it.
        this.twsPairingPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Back goes up one level: each sub-page returns to its family's base page, while 1, 2, 3,
        // 6, 9, 12 and 13 return to the group list at 0. Note that 13 goes to 0, not to 12.
        rootView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(u(), R.anim.anim_view_click));

                if (playMode == 3 || playMode == 6 || playMode == 9 || playMode == 12 || playMode == 13) {
                    playMode = 0;
                } else if (playMode == 1 || playMode == 2) {
                    playMode = 0;
                } else if (playMode == 4 || playMode == 5) {
                    playMode = 3;
                } else if (playMode == 7 || playMode == 8) {
                    playMode = 6;
                } else if (playMode == 10 || playMode == 11) {
                    playMode = 9;
                } else {
                    // From the group list, back calls q1() and returns without redrawing.
                    q1();
                    return;
                }
                refreshPage(false);
            }
        });

        deviceRecyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.id_empty_view);
        emptyText = (TextView) rootView.findViewById(R.id.ivEmptyTxt);
        TypeFaceUtil.setTypeFace(this.context, this.emptyText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        deviceRecyclerView.setEmptyView(emptyView);

        deviceAdapter = new DeviceAdapter(context);

        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        deviceRecyclerView.setAdapter(deviceAdapter);
        deviceRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) deviceRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);


        btPageView = rootView.findViewById(R.id.page_bt);
        fmPageView = rootView.findViewById(R.id.page_fm);
        usbPageView = rootView.findViewById(R.id.page_usb);
        eqPageView = rootView.findViewById(R.id.page_eq);
        lightPageView = rootView.findViewById(R.id.page_light);

        this.devicePtrLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.page_devicelist);
        // A pull restarts scanning and schedules message 1000 seven seconds later. The earlier
        // timeout is removed first, so repeated pulls push the timeout back instead of stacking.
        // Message 1000 then opens the sync dialog.
        this.devicePtrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                Logger.debug("onRefreshBegin");
                GlobalState.syncing = true;
                deviceManager.stopScan();
                // Removing the pending 1000 before rescheduling keeps only one timeout per pull.
                handler.removeMessages(1000);
                deviceManager.startScan(true);
                handler.sendEmptyMessageDelayed(1000, 7000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, deviceRecyclerView, header);
            }
        });

        deviceRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                motionEvent.getAction();
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                motionEvent.getAction();
                return false;
            }
        });

        // The settings icon opens this SettingsPopup with a click animation.
        this.sourcePopup = new SettingsPopup(T, false);
        settingsIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(u(), R.anim.anim_view_click));
                sourcePopup.showPopup(view);
            }
        });

        // With mesh enabled and ready, the config read is timed and tracked by meshReadCallback.
        // With mesh disabled, the empty meshCallback is added instead. Enabled but not ready
        // registers neither.
        if (deviceManager.isMeshEnabled()) {
            if (deviceManager.isMeshReady()) {
                readStartTime = SystemClock.elapsedRealtime();
                deviceManager.getMeshConfigReader().registerReadConfigListener(meshReadCallback);
            }
        } else {
            deviceManager.addDeviceListListener(meshCallback);
        }

        sourceButton = (LinearLayout) rootView.findViewById(R.id.imgSource);
        eqButton = (LinearLayout) rootView.findViewById(R.id.imgEQ);
        lightingButton = (LinearLayout) rootView.findViewById(R.id.imgLighting);
        sourceButton.setOnClickListener(sourceClickListener);
        eqButton.setOnClickListener(sourceClickListener);
        lightingButton.setOnClickListener(sourceClickListener);

        volumeSubIcon = (ImageView) rootView.findViewById(R.id.volumeSub270);
        volumeSubIcon.setOnClickListener(volumeClickListener);

        volumeAddIcon = (ImageView) rootView.findViewById(R.id.volumeAdd270);
        volumeAddIcon.setOnClickListener(volumeClickListener);

        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider270);
        // Touching the slider posts ItemControlledEvent. The level is sent only on release.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {

            @Override
            public void onStartTrackingTouch(MultiSlider
                                                     slider, MultiSlider.Thumb thumb, int value) {
                Logger.debug("all volume onStartTrackingTouch value = " + value);

                EventBus.getDefault().post(new ItemControlledEvent());
            }

            @Override
            public void onStopTrackingTouch(MultiSlider
                                                    slider, MultiSlider.Thumb thumb, int value) {
                Logger.debug("all volume onStopTrackingTouch value = " + value);

                // Same routing as the plus and minus icons: device pages go to the controlled
                // device, group pages through setGroupVolume.
                if (playMode >= 3) {
                    MonsterDevice deviceItem = deviceManager.getControlledDevice();

                    if (deviceItem != null) {
                        deviceManager.setDeviceVolume(deviceItem.getAddress(), (byte) value, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                    }
                } else {
                    deviceManager.setGroupVolume((byte) value,
                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00);

                }
            }
        });

        // One listener instance serves all fifteen profile buttons, the on/off button and both
        // tabs, telling them apart by view id.
        lightControlListener = new LightControlClickListener();

        lightColor1Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn1);
        lightColor2Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn2);
        lightColor3Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn3);
        lightColor4Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn4);
        lightColor5Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn5);
        lightColor6Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn6);
        lightColor7Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn7);
        lightColor8Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn8);
        lightColor9Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn9);
        lightColor1Button.setOnClickListener(lightControlListener);
        lightColor2Button.setOnClickListener(lightControlListener);
        lightColor3Button.setOnClickListener(lightControlListener);
        lightColor4Button.setOnClickListener(lightControlListener);
        lightColor5Button.setOnClickListener(lightControlListener);
        lightColor6Button.setOnClickListener(lightControlListener);
        lightColor7Button.setOnClickListener(lightControlListener);
        lightColor8Button.setOnClickListener(lightControlListener);
        lightColor9Button.setOnClickListener(lightControlListener);

        lightColor10Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn10);
        lightColor11Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn11);
        lightColor12Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn12);
        lightColor13Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn13);
        lightColor14Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn14);
        lightColor15Button = (ImageButton) rootView.findViewById(R.id.lightctlmode_btn15);
        lightColor10Button.setOnClickListener(lightControlListener);
        lightColor11Button.setOnClickListener(lightControlListener);
        lightColor12Button.setOnClickListener(lightControlListener);
        lightColor13Button.setOnClickListener(lightControlListener);
        lightColor14Button.setOnClickListener(lightControlListener);
        lightColor15Button.setOnClickListener(lightControlListener);

        lightOnOffButton = (ImageButton) rootView.findViewById(R.id.lightctlmode_onoff_btn);
        lightOnOffButton.setOnClickListener(lightControlListener);

        lightPresetsButton = (Button) rootView.findViewById(R.id.lightPresets_Btn);
        lightPresetsButton.setOnClickListener(lightControlListener);
        lightColorsButton = (Button) rootView.findViewById(R.id.lightColors_Btn);
        lightColorsButton.setOnClickListener(lightControlListener);

        this.lightPresetsPanel = (LinearLayout) rootView.findViewById(R.id.lightpagepresets_lyt);
        this.lightColorsPanel = (LinearLayout) rootView.findViewById(R.id.lightpagecolors_lyt);

        topTitleBar = (LinearLayout) rootView.findViewById(R.id.topTitleBar_eq);

        TextView trebleTitle = (TextView) rootView.findViewById(R.id.txtTreble5);
        TextView bassTitle = (TextView) rootView.findViewById(R.id.txtBass5);
        TextView modeTitle = (TextView) rootView.findViewById(R.id.txtMode5);
        TypeFaceUtil.setTypeFace(this.context, trebleTitle, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.setTypeFace(this.context, bassTitle, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.setTypeFace(this.context, modeTitle, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        eqFlatButton = (ImageButton) rootView.findViewById(R.id.btnEQ1);
        eqJazzButton = (ImageButton) rootView.findViewById(R.id.btnEQ2);
        eqRockButton = (ImageButton) rootView.findViewById(R.id.btnEQ3);
        eqPopButton = (ImageButton) rootView.findViewById(R.id.btnEQ4);
        eqDefaultButton = (ImageButton) rootView.findViewById(R.id.btnEQ5);
        bassBoostButton = (ImageButton) rootView.findViewById(R.id.btnEQ6);
        trebleSubButton = (ImageView) rootView.findViewById(R.id.trebleSub);
        trebleAddButton = (ImageView) rootView.findViewById(R.id.trebleAdd);
        bassSubButton = (ImageView) rootView.findViewById(R.id.bassSub);
        bassAddButton = (ImageView) rootView.findViewById(R.id.bassAdd);

        trebleSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderTreble);
        bassSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderBass);
        // Both tone sliders run from 1 to 13, which fits the four bits each gets in the packed
        // tone byte.
        trebleSlider.setMax(13);
        bassSlider.setMax(13);
        trebleSlider.setMin(1);
        bassSlider.setMin(1);

        trebleSlider.setOnTrackingChangeListener(eqSliderListener);
        bassSlider.setOnTrackingChangeListener(eqSliderListener);

        eqFlatButton.setOnClickListener(eqClickListener);
        eqJazzButton.setOnClickListener(eqClickListener);
        eqRockButton.setOnClickListener(eqClickListener);
        eqPopButton.setOnClickListener(eqClickListener);
        eqDefaultButton.setOnClickListener(eqClickListener);
        bassBoostButton.setOnClickListener(eqClickListener);
        trebleSubButton.setOnClickListener(eqClickListener);
        trebleAddButton.setOnClickListener(eqClickListener);
        bassSubButton.setOnClickListener(eqClickListener);
        bassAddButton.setOnClickListener(eqClickListener);

        usbRepeatOneButton = (ImageButton) rootView.findViewById(R.id.usbrepeatone_btn4);
        usbRepeatAllButton = (ImageButton) rootView.findViewById(R.id.usbrepeatall_btn4);
        usbRepeatOffButton = (ImageButton) rootView.findViewById(R.id.usbrepeatoff_btn4);
        usbPreviousButton = (ImageButton) rootView.findViewById(R.id.usbpre_btn4);
        usbNextButton = (ImageButton) rootView.findViewById(R.id.usbnext_btn4);
        usbPlayPauseButton = (ImageButton) rootView.findViewById(R.id.playpause_btn4);

        usbRepeatOneButton.setOnClickListener(eqClickListener);
        usbRepeatAllButton.setOnClickListener(eqClickListener);
        usbRepeatOffButton.setOnClickListener(eqClickListener);
        usbPreviousButton.setOnClickListener(eqClickListener);
        usbNextButton.setOnClickListener(eqClickListener);
        usbPlayPauseButton.setOnClickListener(eqClickListener);

        presetButtonText = (TextView) rootView.findViewById(R.id.fmpresetbtn_tv);
        fmTopText = (TextView) rootView.findViewById(R.id.fmTop_tv);
        frequencyValueText = (TextView) rootView.findViewById(R.id.txtFrequencyValue);
        frequencyTypeText = (TextView) rootView.findViewById(R.id.txtFrequencyType);
        frequencyHzText = (TextView) rootView.findViewById(R.id.txtFrequencyHZ);
        muteCheckBox = (CheckBox) rootView.findViewById(R.id.checkboxMute);
        heartIcon = (ImageView) rootView.findViewById(R.id.imgHeart);
        heartIcon.setOnClickListener(eqClickListener);
        nextButton = (ImageView) rootView.findViewById(R.id.imgNext);
        previousButton = (ImageView) rootView.findViewById(R.id.imgPrevious);
        nextButton.setOnClickListener(eqClickListener);
        previousButton.setOnClickListener(eqClickListener);
        nextButton.setOnLongClickListener(longPressListener);
        previousButton.setOnLongClickListener(longPressListener);

        preset1Button = (Button) rootView.findViewById(R.id.btn1);
        preset2Button = (Button) rootView.findViewById(R.id.btn2);
        preset3Button = (Button) rootView.findViewById(R.id.btn3);
        preset4Button = (Button) rootView.findViewById(R.id.btn4);
        preset5Button = (Button) rootView.findViewById(R.id.btn5);
        preset6Button = (Button) rootView.findViewById(R.id.btn6);

        // The list order is the slot order, which showPresetPicker uses for its entry labels.
        presetButtons.add(preset1Button);
        presetButtons.add(preset2Button);
        presetButtons.add(preset3Button);
        presetButtons.add(preset4Button);
        presetButtons.add(preset5Button);
        presetButtons.add(preset6Button);

        // Click listeners go only to buttons the layout actually has.
        for (Button b : (List<Button>) presetButtons) {
            if (b != null) {
                b.setOnClickListener(presetClickListener);
            }
        }

        TypeFaceUtil.setTypeFace(u(), presetButtonText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.setTypeFace(u(), fmTopText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.setTypeFace(u(), frequencyValueText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.setTypeFace(u(), frequencyTypeText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.setTypeFace(u(), frequencyHzText, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        // The seek bar's range is set in updateRadioView, not here.
        fmSeekBar = (CircularSeekBar) rootView.findViewById(R.id.seekbarFMAM);
        fmSeekBar.setOnSeekBarChangeListener(seekBarListener);

        deviceNameText = (TextView) rootView.findViewById(R.id.txtName2);
        deviceRssiText = (TextView) rootView.findViewById(R.id.txtSignalRSSI2);
        bluetoothSourceText = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source2);

        deviceNameText2 = (TextView) rootView.findViewById(R.id.txtName3);
        deviceRssiText2 = (TextView) rootView.findViewById(R.id.txtSignalRSSI3);
        bluetoothSourceText2 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source3);

        deviceNameText3 = (TextView) rootView.findViewById(R.id.txtName4);
        deviceRssiText3 = (TextView) rootView.findViewById(R.id.txtSignalRSSI4);
        bluetoothSourceText3 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source4);

        deviceNameText4 = (TextView) rootView.findViewById(R.id.txtName5);
        deviceRssiText4 = (TextView) rootView.findViewById(R.id.txtSignalRSSI5);
        bluetoothSourceText4 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source5);

        batteryIcon = (ImageView) rootView.findViewById(R.id.battery_icon_bt);
        bluetoothTitleText = (TextView) rootView.findViewById(R.id.pagebt_topitem_title2);

        TypeFaceUtil.setTypeFace(u(), deviceNameText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), deviceRssiText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), bluetoothSourceText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.setTypeFace(u(), deviceNameText2, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), deviceRssiText2, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), bluetoothSourceText2, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.setTypeFace(u(), deviceNameText3, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), deviceRssiText3, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), bluetoothSourceText3, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.setTypeFace(u(), deviceNameText4, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), deviceRssiText4, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), bluetoothSourceText4, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.setTypeFace(u(), bluetoothTitleText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        // A long press on the first name label opens the rename dialog.
        this.deviceNameText.setOnLongClickListener(this.longPressListener);

        modelImage = (ImageView) rootView.findViewById(R.id.imgModel2);

        // GI30 gets alternate art for light buttons 1, 2, 4 and 5, its own model image, and no
        // battery row. updateLightColors repeats the same art choice on every redraw.
        if (GroupFragment.currentModel == MonsterProductModelAttr.GI30) {
            lightColor1Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors01_n2));
            lightColor2Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors02_n2));
            lightColor4Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors04_n2));
            lightColor5Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors05_n2));
            modelImage.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_monster_ic_gi30));
            rootView.findViewById(R.id.batteryLife_llt2).setVisibility(View.GONE);
        } else {
            lightColor1Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors01_n));
            lightColor2Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors02_n));
            lightColor4Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors04_n));
            lightColor5Button.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_light_colors05_n));
            modelImage.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.gi_monster_ic_pax600));
            rootView.findViewById(R.id.batteryLife_llt2).setVisibility(View.VISIBLE);
        }
        bassBoostButton.setVisibility(View.VISIBLE);
        twsButton = (ImageButton) rootView.findViewById(R.id.bluetooth_item_bottom_twxBtn2);
        onlineButton = (ImageButton) rootView.findViewById(R.id.bluetooth_item_bottom_onlineBtn2);
        // Both buttons use eqClickListener, which tells them apart by identity.
        twsButton.setOnClickListener(eqClickListener);
        onlineButton.setOnClickListener(eqClickListener);
        // Sends command byte 1 to the address saved when the panel opened and sets
        // twsSyncRequested, so the next TWS tap on an unpaired unit sends 2 instead of reopening
        // the panel.
        rootView.findViewById(R.id.tws_sync_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceManager.sendPlayerCommand(GlobalState.twsAddress, (byte) -112, (byte) 0x01);
                GlobalState.twsSyncRequested = true;
                twsPairingPanel.setVisibility(View.GONE);
            }
        });
        // Cancel only hides the panel; no command is sent and no sync is marked.
        rootView.findViewById(R.id.tws_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                twsPairingPanel.setVisibility(View.GONE);
            }
        });
        this.twsNoShowButton = (ImageButton) rootView.findViewById(R.id.checkBox_btn);
        // Flips twsDialogHidden and stores the opposite in isTwsDlgShow. The text label below does
        // exactly the same, so either one toggles the choice.
        this.twsNoShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context ctx;
                if (twsDialogHidden) {
                    twsDialogHidden = false;
                    twsNoShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_noshow_n));
                    ctx = u();
                    Boolean show = true;
                    PrefUtil.put(ctx, "isTwsDlgShow", show);
                } else {
                    twsDialogHidden = true;
                    twsNoShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_noshow_p));
                    ctx = u();
                    Boolean show = false;
                    PrefUtil.put(ctx, "isTwsDlgShow", show);
                }

            }
        });
        // Same toggle as the checkbox button, so tapping the text behaves like tapping the box.
        rootView.findViewById(R.id.twspairingdonotshow_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context ctx;
                if (twsDialogHidden) {
                    twsDialogHidden = false;
                    twsNoShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_noshow_n));
                    ctx = u();
                    Boolean show = true;
                    PrefUtil.put(ctx, "isTwsDlgShow", show);
                } else {
                    twsDialogHidden = true;
                    twsNoShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_noshow_p));
                    ctx = u();
                    Boolean show = false;
                    PrefUtil.put(ctx, "isTwsDlgShow", show);
                }

            }
        });

        // Draws the starting page from the current playMode, which starts at 0, the group list.
        refreshPage(false);

        // Message 1001 runs one second after the view is built.
        handler.sendEmptyMessageDelayed(1001, 1000);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventItemControlled(ItemControlledEvent event) {

    }

    @Subscribe
    public void onEventShowEzplayTips2(ShowEzplayTipsEvent event) {

    }

    /**
     * When a device is picked for single control, this requests fresh system, light, source and EQ
     * data, then opens the base page for the cached source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartSingleControlledDeviceMainFragmentEvent2(
            StartSingleControlledDeviceEvent event) {

        MonsterDevice deviceItem = deviceManager.getControlledDevice();
        if (deviceItem != null) {
            deviceManager.readSystemState(deviceItem.getAddress());
            deviceManager.readLightSettings(deviceItem.getAddress());
            deviceManager.readSourceStatus(deviceItem.getAddress());
            deviceManager.readEqSettings(deviceItem.getAddress());

            MSDSSourceMode s = deviceItem.getStatus().getSourceMode();
            // FM maps to 6, USB to 9, AUX to 12, and anything else to the Bluetooth page 3.
            playMode = (s == MSDSSourceMode.MSDSSouceModeFM ? 6 : (s == MSDSSourceMode.MSDSSouceModeUSBPlayer ? 9 : (s == MSDSSourceMode.MSDSSouceModeAuxin ? 12 : 3)));
            refreshPage(false);
        }
    }

    /**
     * Opens the pairing panel with the do-not-show toggle cleared, whatever the stored preference
     * says.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartTwsPairingEvent(StartTwsPairingEvent event) {
        twsDialogHidden = false;
        twsNoShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gi_tws_noshow_n));
        twsPairingPanel.setVisibility(View.VISIBLE);
    }

    protected void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    @Override
    public Context u() {

        return this.context;
    }

    /**
     * Keeps a single non-cancelable loading dialog; a call while one already exists does nothing.
     */
    protected void showLoadingDialog() {
        if (this.loadingDialog != null) {
            return;
        }
        this.dismissLoadingDialog();
        this.loadingDialog = ProgressDialog.show(this.u(), "Loading", "Please wait...", false, false);
    }

    private void dismissPendingDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    /**
     * Switching source asks the controlled device for its source status and opens the chosen
     * source's base page. refreshPage(false) then writes that source into the cached status.
     */
    @Subscribe
    public void onHandleEventSourceSwitch2(EventSourceSwitch2 ess) {
        MonsterDevice deviceItem = deviceManager.getControlledDevice();

        // Any value not listed returns without changing playMode or redrawing.
        switch (ess.a) {
            case bluetooth:
                if (deviceItem != null) {
                    deviceManager.readSourceStatus(deviceItem.getAddress());
                }
                playMode = 3;
                break;
            case fm:
                if (deviceItem != null) {
                    deviceManager.readSourceStatus(deviceItem.getAddress());
                }
                playMode = 6;
                break;
            case usbPlayer:
                if (deviceItem != null) {
                    deviceManager.readSourceStatus(deviceItem.getAddress());
                }
                playMode = 9;
                break;
            case auxin:
                if (deviceItem != null) {
                    deviceManager.readSourceStatus(deviceItem.getAddress());
                }
                playMode = 12;
                break;
            default:
                return;
        }

        refreshPage(false);
    }

    /**
     * Runs on the main looper and holds the fragment only weakly, so queued or delayed messages do
     * not keep it alive and do nothing once it is collected. Codes: 100 and 139 refresh the list
     * and page (139 with refreshPage(true)), 146 the EQ views, 297 the mute box, 298 the radio
     * dialog, 300 sends the bar's frequency, 834 runs the repeating device check, 1000 is the pull
     * timeout, and 1001 the start-up step.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference fragmentRef;

        private FragmentHandler(GiGroupFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // A null here also ends the 834 cycle, since the reschedule below is skipped.
            GiGroupFragment fragment = (GiGroupFragment) fragmentRef.get();
            if (fragment == null) {
                return;
            }

            switch (message.what) {
                case 100:
                    fragment.deviceAdapter.refresh();
                    fragment.refreshPage(false);
                    break;
                case 101:
                    // Drops any other queued 101 before opening TabMainFragment, recreating it if
                    // it was cleared.
                    removeMessages(101);
                    if (fragment.tabMainFragment == null) {
                        fragment.tabMainFragment = new TabMainFragment();
                    }
                    fragment.u1(fragment.tabMainFragment, 2);
                    break;
                // Unlike 100, this lets the page follow the source the device reports.
                case 139:
                    fragment.deviceAdapter.refresh();
                    fragment.refreshPage(true);
                    break;
                case 146:
                    fragment.updateEqualizerViews();
                    break;
                case 297:
                    fragment.refreshMuteCheckBox();
                    break;
                case 298:
                    fragment.dismissRadioDialogIfNeeded();
                    break;
                // Sends whatever the seek bar currently shows as an absolute FM frequency.
                case 300:
                    fragment.showFrequency(fragment.fmSeekBar.getProgress(), true);
                    break;
                case 834:
                    // verify each device of the group, retrying reads until its status is consistent
                    if (fragment.deviceManager.getDeviceGroup() != null) {
                        for (MonsterDevice deviceItem : (List<MonsterDevice>) fragment.deviceManager.getDeviceGroup().getDevices()) {
                            DeviceIdentity idt = deviceItem.getIdentity();
                            // Only identity types 29, 31 and 32 are checked; any other device in
                            // the group is disconnected on every pass.
                            if (idt.getType() == 29 || idt.getType() == 31 || idt.getType() == 32) {

                                // A positive state is final: 1 means accepted and 2 means
                                // rejected.
                                if (deviceItem.getVerifyState() > 0) {
                                    continue;
                                }

                                MonsterStoredDataStatus status = deviceItem.getStatus();
                                int source = status.getAuthSource();
                                int playMode = status.getAuthMode();
                                int mute_4bit = status.getAuthMute();
                                int vol1 = status.getAuthCheck();
                                int vol2 = status.getAuthKeyHigh();
                                int vol3 = status.getAuthKeyLow();

                                // The check byte must equal the mode in the high nibble and mute
                                // in the low nibble, so mode 2 with mute 1 needs 0x21; only then
                                // is the key checksum run. The local playMode shadows the field
                                // and holds the device's auth mode.
                                int curByte = (((playMode & 0x0f) << 4) | (mute_4bit & 0x0f));
                                if (curByte == vol1) {
                                    // A failed checksum marks the device 2 and disconnects it; a
                                    // pass marks it 1.
                                    if (!fragment.isValidStatus(source, playMode, mute_4bit, vol2, vol3)) {
                                        deviceItem.setVerifyState(2);
                                        fragment.deviceManager.disconnect(deviceItem.getAddress());
                                    } else {
                                        deviceItem.setVerifyState(1);
                                    }

                                } else {
                                    // On a mismatch, the four status reads are resent and the
                                    // device is retried on later passes, up to 14 times (count 0
                                    // to 13).
                                    int count = deviceItem.getRetryCount();
                                    if (count < 14) {
                                        deviceItem.setRetryCount(count + 1);
                                        fragment.deviceManager.readSystemState(deviceItem.getAddress());
                                        fragment.deviceManager.readLightSettings(deviceItem.getAddress());
                                        fragment.deviceManager.readSourceStatus(deviceItem.getAddress());
                                        fragment.deviceManager.readEqSettings(deviceItem.getAddress());
                                        continue;
                                    }

                                    // Once the 14 retries are used up, the next mismatch marks the
                                    // device 1 without running the checksum.
                                    deviceItem.setVerifyState(1);
                                }
                            } else {
                                // Disconnect is requested on each 500 ms pass for as long as the
                                // device stays in the group.
                                fragment.deviceManager.disconnect(deviceItem.getAddress());
                            }
                            // Runs after every device that is decided or disconnected; devices
                            // still retrying skip it through continue.
                            fragment.deviceAdapter.refresh();
                        }
                    }
                    // The check reschedules itself every 500 ms for as long as the fragment
                    // exists, even after every device is decided.
                    sendEmptyMessageDelayed(834, 500);
                    break;
                case 1000:
                    if (fragment.devicePtrLayout.o()) {
                        fragment.devicePtrLayout.A();
                    }
                    // Fired seven seconds after a pull. The sync dialog it opens starts the 834
                    // check once dismissed.
                    fragment.showSyncDialog(7574132);
                    break;
                case 1001:
                    fragment.devicePtrLayout.f();
                    break;
                case 5000:
                    // 5000 clears the controlled device, then falls through to the same adapter
                    // call as 5001 and 5002.
                    fragment.deviceManager.setControlledDevice(null);
                case 5001:
                case 5002:
                    fragment.deviceAdapter.g();
                    break;
                default:
                    break;
            }
        }
    }
}
