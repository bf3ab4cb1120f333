/*
 * Drives a screen that lists Bluetooth LE devices and controls them through the shared
 * MonsterBleManager. The screen has a pull-to-refresh list plus Bluetooth, FM, USB, AUX, EQ and
 * light pages, and currentMode picks the one page shown. User actions become manager calls,
 * addressed to the current device in modes 3 and above or sent to every device below 3. Device
 * data arrives through the listeners and is mostly turned into FragmentHandler messages that
 * redraw on the main looper. After the view is built a chain runs: 1001 starts a refresh, the
 * refresh rescans and schedules 1000 seven seconds later, 1000 runs a connect task, and its
 * completion starts the repeating 834 check of each device. onCreate must run before onCreateView,
 * and onResume and onPause add and remove the listeners and the EventBus subscription.
 */
package com.jalrarix.monsterble.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.monsterble.DeviceController;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.adapter.DeviceListAdapter;
import com.jalrarix.monsterble.event.EventItemControlled;
import com.jalrarix.monsterble.event.EventShowEzplayTips;
import com.jalrarix.monsterble.event.EventSourceSwitch2;
import com.jalrarix.monsterble.event.EventStartSingleControlledDeviceMainFragment2;
import com.jalrarix.monsterble.event.EventStartTwsPairing;
import com.jalrarix.monsterble.group.BaseConnectTask;
import com.jalrarix.monsterble.view.CircularSeekBar;
import com.jalrarix.monsterble.view.EmptyRecyclerView;
import com.ti.ble.mesh.MeshController;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.ConnectionListener;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.DeviceAddressListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.ScanStateListener;

import lib.util.common.Logger;
import lib.util.common.PrefUtil;
import app.state.TwsState;
import lib.popup.BasePopup;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaxGroupFragment extends SupportFragment {

    /**
     * Each transport command is a fixed pair of bytes that sendPlayerAction writes unchanged to
     * the current device with writeTwoBytes. The pair is the whole command, so both bytes of a
     * constant must be kept together.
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
        next((byte) 0x20, (byte) 0x02);

        private final byte cmd1;
        private final byte cmd2;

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
    }

    /**
     * Runs on the main looper and holds the fragment only through a WeakReference, so delayed
     * messages such as the self-repeating 834 pass don't keep a destroyed fragment alive. Once the
     * reference is cleared, every message is dropped. Codes: 100 and 139 reload the list and
     * pages, 146/297/298/300 refresh single controls, 834 checks connected devices, and 1000/1001
     * drive the refresh-then-connect chain.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<PaxGroupFragment> fragmentRef;

        private FragmentHandler(PaxGroupFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final PaxGroupFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                // Sent seven seconds after a refresh begins; onRefreshBegin re-arms it on every
                // pull. It ends the pull spinner if it is still spinning, then starts the connect
                // task through showSyncDialog with a fixed group id.
                case 1000:
                    if (fragment.refreshLayout.isRefreshing()) {
                        fragment.refreshLayout.refreshComplete();
                    }
                    fragment.showSyncDialog(7574132);
                    break;
                case 1001:
                    // Sent once, one second after onCreateView. autoRefresh shows the spinner and
                    // triggers onRefreshBegin, which starts the scan.
                    fragment.refreshLayout.autoRefresh();
                    break;
                default:
                    break;
                case 100:
                    // Posted on connection and device events. It reloads the list and redraws with
                    // preserve false, so the stored source follows the page rather than the
                    // device's report.
                    fragment.adapter.reloadDevices();
                    fragment.updateSourceView(false);
                    break;
                case 101:
                    // Clears queued duplicates first, so a burst of 101 messages starts the tab
                    // fragment once.
                    removeMessages(101);
                    if (fragment.tabFragment == null) {
                        fragment.tabFragment = new TabMainFragment();
                    }
                    fragment.start(fragment.tabFragment, SINGLETASK);
                    break;
                case 139:
                    // Posted on every system_state reply from any device. updateSourceView(true)
                    // moves currentMode into the page family of the current device's reported
                    // source and keeps an open EQ or light sub-page in that family.
                    fragment.adapter.reloadDevices();
                    fragment.updateSourceView(true);
                    break;
                case 146:
                    fragment.updatePresetSelection();
                    break;
                case 297:
                    fragment.updateMuteCheckBox();
                    break;
                case 298:
                    fragment.updateRadioMode();
                    break;
                case 300:
                    // Re-sends the frequency at the seek bar's current position.
                    fragment.updateFrequency(fragment.tuneSeekBar.getProgress(), true);
                    break;
                // Repeating device check. Each pass reschedules itself 500 ms later, whether or
                // not device info exists. The showSyncDialog completion callback starts and
                // restarts it, and removes any pending 834 first so only one loop runs.
                case 834: {
                    if (fragment.deviceManager.getDeviceInfo() != null) {
                        for (BleDevice device : fragment.deviceManager.getDeviceInfo().getDevicesSortedByName()) {
                            // Only devices whose state type is 29 go through the checks. Every
                            // other device is disconnected on every pass.
                            if (device.getDeviceState().getType() == 29) {
                                // A sequence above zero means this device already has a verdict (1
                                // accepted, 2 disconnected after a failed check). Such devices are
                                // skipped on every later pass.
                                if (device.getSequence() > 0) {
                                    continue;
                                }
                                MonsterStoredDataStatus status = device.getStoredDataStatus();
                                int volume = status.getVolume();
                                int status1 = status.getSystemStatus();
                                int trebleBass = status.getLightLevel();
                                int tw = status.getGainLevel();
                                int gain = status.getLoudnessLevel();
                                int lightLevel = status.getFader();
                                // Packs the low nibble of status1 as the high nibble and the low
                                // nibble of trebleBass as the low nibble. Example: status1 0x23
                                // and trebleBass 0x05 give 0x35. That value must equal tw (the
                                // gain-level getter) before the CRC check runs; otherwise the
                                // device's state is read again.
                                int checksum = (status1 & 0xF) << 4 | (trebleBass & 0xF);
                                if (checksum == tw) {
                                    // verifyCrc packs these values into two 16-bit words. With
                                    // volume 0x12, status1 0x03 and trebleBass 0x04, the second
                                    // word is 0x1234, and the check passes only when gain is 0xb3
                                    // and lightLevel is 0x35.
                                    boolean result = fragment.verifyCrc(volume, status1, trebleBass, gain, lightLevel);
                                    if (!result) {
                                        // Marked 2 and disconnected. Because the sequence is now
                                        // above zero, no later pass checks this device again.
                                        device.setSequence(2);
                                        fragment.deviceManager.disconnectDevice(device.getAddress());
                                    } else {
                                        device.setSequence(1);
                                    }
                                } else {
                                    // retry reading the unit's state up to 14 times
                                    int sequence = device.getRssiValue();
                                    if (sequence < 14) {
                                        sequence++;
                                        device.setRssiValue(sequence);
                                        String addr = device.getAddress();
                                        fragment.deviceManager.requestSystemState(addr);
                                        fragment.deviceManager.requestLightSettings(addr);
                                        fragment.deviceManager.requestVolume(addr);
                                        fragment.deviceManager.requestEqSettings(addr);
                                        continue;
                                    }
                                    // Once the counter reaches 14 the device is marked 1 and kept
                                    // without a matching checksum, so later passes skip it.
                                    device.setSequence(1);
                                }
                            } else {
                                fragment.deviceManager.disconnectDevice(device.getAddress());
                            }
                            // Reloads the list once for each device that got a verdict or was
                            // disconnected in this pass. Retried devices and devices already
                            // decided skip this.
                            fragment.adapter.reloadDevices();
                        }
                    }
                    sendEmptyMessageDelayed(834, 500L);
                    break;
                }
                case 5001:
                // 5001 and 5002 only redraw. 5000 first clears the manager's current device, so
                // per-device commands have no target until another device is chosen.
                case 5002:
                    fragment.adapter.notifyDataSetChanged();
                    break;
                case 5000:
                    fragment.deviceManager.setCurrentDevice(null);
                    fragment.adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private EmptyRecyclerView recyclerView;
    private View emptyView;
    private TextView emptyText;
    private PtrClassicFrameLayout refreshLayout;
    private View pageBt;
    private View pageFm;
    private View pageUsb;
    private View pageEq;
    private View pageLight;

    /**
     * Created in onCreate. The listeners and onCreateView post to it, so it must exist before any
     * of them run.
     */
    private FragmentHandler handler;

    private ImageView settingsButton;
    private ImageView seekPreviousButton;
    private ImageView seekNextButton;
    private ImageView eqButton;
    private ImageView lightingButton;
    private ImageView sourceButton;
    private ImageView volumeSubButton;
    private ImageView volumeAddButton;
    private ImageView trebleSubButton;
    private ImageView trebleAddButton;
    private ImageView bassSubButton;
    private ImageView bassAddButton;
    private CircularSeekBar tuneSeekBar;

    private CheckBox muteCheckBox;
    private MultiSlider volumeSlider;
    private MultiSlider trebleSlider;
    private MultiSlider bassSlider;

    private Button presetsButton;
    private Button colorsButton;

    private Button presetButton1;
    private Button presetButton2;
    private Button presetButton3;
    private Button presetButton4;
    private Button presetButton5;
    private Button presetButton6;
    private TextView presetText;
    private TextView fmTopText;
    private TextView frequencyText;
    private TextView frequencyTypeText;
    private TextView frequencyUnitText;
    private ImageView favoriteButton;

    /**
     * Created in onCreate and reused by message 101, which creates it again only if it is null.
     */
    private SupportFragment tabFragment;
    private TextView masterVolumeText;

    private TextView nameText2;
    private TextView rssiText2;
    private TextView sourceText2;
    private ImageButton twsButton;
    private ImageButton onlineButton;
    private TextView pageBtTitle;

    private LinearLayout twsPairingLayout;
    private ImageButton twsDoNotShowButton;

    private ImageButton repeatOneButton;
    private ImageButton repeatAllButton;
    private ImageButton repeatOffButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton playPauseButton;

    private TextView nameText3;
    private TextView rssiText3;
    private TextView sourceText3;
    private TextView nameText4;
    private TextView rssiText4;
    private TextView sourceText4;
    private TextView nameText5;
    private TextView rssiText5;
    private TextView sourceText5;

    private ImageButton lightOnOffButton;
    private ImageButton eqPresetButton1;
    private ImageButton eqPresetButton2;
    private ImageButton eqPresetButton3;
    private ImageButton eqPresetButton4;
    private ImageButton eqPresetButton5;
    private ImageButton eqPresetButton6;

    private LightControlListener lightControlListener;
    private LinearLayout presetsLayout;
    private LinearLayout colorsLayout;

    /**
     * Reloaded by messages 100, 139 and 834 and by the connect completion; redrawn by 5000 to
     * 5002.
     */
    public DeviceListAdapter adapter;
    private Context context;
    private AlertDialog dialog;
    private AlertDialog presetDialog;
    private View rootView;
    private BasePopup sourcePopup;
    /**
     * The running connect task. showSyncDialog won't start another while this one reports busy,
     * and dismissPopup cancels and clears it.
     */
    private DeviceController currentPopup;
    /**
     * Process-wide manager instance. Every command and lookup in this class goes through it, and
     * its current device is the target of modes 3 and above.
     */
    private MonsterBleManager deviceManager = MonsterBleManager.getInstance();
    /**
     * Page state. 0 is the device list, and 1 and 2 are the EQ and light pages opened from it.
     * 3/4/5 are the Bluetooth page and its EQ and light pages, 6/7/8 the same for FM and 9/10/11
     * for USB. 12 is AUX on the EQ page and 13 AUX on the light page. Values of 3 and above
     * address the current device through setVolumes/setEq/sendLightFrame. Values below 3 use
     * the raw variants, which take no address.
     */
    private int currentMode = 0;
    /**
     * Non-null while the dash scan animation runs. updateFrequencyView checks it so a running scan
     * is left alone, and stopFrequencyAnimation ends and clears it.
     */
    private ValueAnimator frequencyAnimator;
    /**
     * Read by isFmMode, which updateFrequencyView uses to pick FM or AM defaults when no device is
     * current.
     */
    private boolean fmMode;
    private SettingsPopupMenuV2 settingsPopup;

    /**
     * elapsedRealtime of the last volume write or read reply. It is also set at view creation, so
     * unsolicited volume data is ignored for the first 2000 ms after the page opens.
     */
    private long lastVolumeChangeTime = 0L;
    /**
     * Last light mode chosen, 1 to 15. The on/off button resends it when turning the light back
     * on, so it starts at 1.
     */
    private int lightMode = 1;
    private boolean lightPresetsShown;
    /**
     * Local light state only: setLightMode sets it true and the on/off button toggles it. It is
     * never read back from the device.
     */
    private boolean lightOn = false;
    /**
     * Mirrors the "don't show" icon. Both toggle views flip it and save the opposite value under
     * isTwsDlgShow, and showing the pairing overlay resets it to false.
     */
    private boolean twsDialogHidden = false;
    /**
     * Keys 1 to 6 are the EQ preset numbers. updatePresetSelection looks up band1 of the stored EQ
     * here, so a preset outside 1 to 6 selects no button.
     */
    private Map<Integer, ImageButton> presetButtonMap = new HashMap<Integer, ImageButton>();

    /**
     * FM preset buttons in slot order. showPresetDialog counts the non-null entries to size the
     * recall list.
     */
    private List<Button> presetButtons = new ArrayList<Button>();
    /**
     * At most one at a time; null when no dialog is shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when the mesh read listener is registered. meshListener.stop subtracts it to report how
     * long the read took.
     */
    long meshStartTime;

    /**
     * Connection events and device events both just post 100, so the list and page refresh on the
     * main looper.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnectionEvent(String address) {
            handler.sendEmptyMessage(100);
        }
    };
    private DeviceAddressListener statusListener = new DeviceAddressListener() {

        @Override
        public void onDeviceEvent(String address) {
            handler.sendEmptyMessage(100);
        }
    };
    /**
     * Registered in onCreateView when the manager is not ready yet, and removed in onPause.
     */
    private ScanStateListener gattListener = new ScanStateListener() {
    };
    /**
     * start shows the blocking progress dialog. stop dismisses it and toasts the elapsed time in
     * whole seconds; for example, 12345 ms shows "use 12 s". The toast is posted with
     * runOnUiThread so it appears on the main thread whichever thread calls stop.
     */
    private MeshController meshListener = new MeshController() {
        @Override
        public void stop() {
            PaxGroupFragment.this.dismissProgressDialog();
            long now = SystemClock.elapsedRealtime();
            final long dt = now - meshStartTime;

            PaxGroupFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PaxGroupFragment.this.getContext(), "use " + dt / 1000L + " s", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void start() {
            PaxGroupFragment.this.showProgressDialog();
        }
    };

    /**
     * Handles the source, EQ and lighting buttons. The source button opens a popup, created once
     * and reused. EQ and lighting ask the current device for fresh settings, then move currentMode
     * to the EQ or light page of the same family: 3 or 5 becomes 4 for EQ, and 9 or 10 becomes 11
     * for light. Modes with no such page return without redrawing.
     */
    private View.OnClickListener sourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == sourceButton) {
                if (sourcePopup == null) {
                    sourcePopup = new SourceSwitchPopup2(_mActivity);
                }
                sourcePopup.showPopupWindow(view);
                return;
            }
            if (view == eqButton) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device != null) {
                    // In FM modes the EQ read is skipped, but the volume read still runs, even
                    // when the method returns without changing mode just below.
                    if (currentMode != 6 && currentMode != 8) {
                        deviceManager.requestEqSettings(device.getAddress());
                    }
                    deviceManager.requestVolume(device.getAddress());
                }
                if (currentMode == 0 || currentMode == 2) {
                    currentMode = 1;
                } else if (currentMode == 3 || currentMode == 5) {
                    currentMode = 4;
                } else if (currentMode == 6 || currentMode == 8) {
                    // FM has no EQ page, so mode 6 or 8 stays as it is and nothing is redrawn.
                    return;
                } else if (currentMode == 9 || currentMode == 11) {
                    currentMode = 10;
                } else if (currentMode == 13) {
                    currentMode = 12;
                } else {
                    return;
                }
            } else {
                if (view != lightingButton) {
                    return;
                }
                BleDevice device = deviceManager.getCurrentDevice();
                if (device != null) {
                    deviceManager.requestLightSettings(device.getAddress());
                    deviceManager.requestVolume(device.getAddress());
                }
                if (currentMode == 0 || currentMode == 1) {
                    currentMode = 2;
                } else if (currentMode == 3 || currentMode == 4) {
                    currentMode = 5;
                } else if (currentMode == 6 || currentMode == 7) {
                    currentMode = 8;
                } else if (currentMode == 9 || currentMode == 10) {
                    currentMode = 11;
                } else if (currentMode == 12) {
                    currentMode = 13;
                } else {
                    return;
                }
            }
            // Redraws with preserve false, which also writes the family's source into the current
            // device's stored status.
            updateSourceView(false);
        }
    };

    /**
     * The plus button jumps straight to the slider maximum and the minus button to its minimum;
     * neither steps by one. In modes 3 and above only the current device gets the new level, in
     * the first volume byte. Below 3, setAllVolumes sends it to every device. Other views keep the
     * current progress and are only logged.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));
            int progress = volumeSlider.getProgress();
            if (view == volumeAddButton) {
                progress = volumeSlider.getMax();
            } else if (view == volumeSubButton) {
                progress = volumeSlider.getMin();
            } else {
                Logger.log("ezplay view = " + view);
            }
            if (currentMode >= 3) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device != null) {
                    deviceManager.setVolumes(device.getAddress(), (byte) progress, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
            } else {
                deviceManager.setAllVolumes((byte) progress, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0, (byte) 0);
            }
            volumeSlider.setProgress(progress);
        }
    };

    /**
     * Sends only when a drag ends, so each drag sends one command with the final value. The other
     * tone slider's current value fills the other nibble of the byte.
     */
    private MultiSlider.OnTrackingChangeListener eqSliderListener = new MultiSlider.OnTrackingChangeListener() {
        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
        }

        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
            if (multiSlider == bassSlider) {
                sendBassLevel(value);
            } else if (multiSlider == trebleSlider) {
                sendTrebleLevel(value);
            }
        }
    };

    /**
     * One listener serves the EQ preset, tone step, USB transport, FM seek, favourite, TWS and
     * standby buttons, told apart by view identity. Each clicked view is disabled for the length
     * of its click animation, so rapid repeat taps are ignored.
     */
    private View.OnClickListener eqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    view.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationStart(Animation anim) {
                    view.setEnabled(false);
                }
            });

            // EQ preset buttons carry their preset number as a string tag, and tags that are not
            // strings of digits send nothing. Example: tag "3" sends preset 3 through
            // sendEqPreset. Returning here skips every branch below.
            if (view == eqPresetButton1 || view == eqPresetButton2 || view == eqPresetButton3
                    || view == eqPresetButton4 || view == eqPresetButton5 || view == eqPresetButton6) {
                Object tag = view.getTag();
                Logger.log("tag = " + tag);
                if (tag instanceof String) {
                    String text = (String) tag;
                    if (TextUtils.isDigitsOnly(text)) {
                        int preset = Integer.decode(text);
                        sendEqPreset(preset);
                    }
                }
                return;
            }

            // Tone steps move by one and clamp to the slider range set in onCreateView (1 to 13),
            // so bass 13 plus one stays 13. The command is sent with the new value before the
            // slider moves.
            if (view == bassSubButton) {
                int value = bassSlider.getProgress() - 1;
                if (value < bassSlider.getMin()) {
                    value = bassSlider.getMin();
                }
                sendBassLevel(value);
                bassSlider.setProgress(value);
            } else if (view == bassAddButton) {
                int value = bassSlider.getProgress() + 1;
                if (value > bassSlider.getMax()) {
                    value = bassSlider.getMax();
                }
                sendBassLevel(value);
                bassSlider.setProgress(value);
            } else if (view == trebleSubButton) {
                int value = trebleSlider.getProgress() - 1;
                if (value < trebleSlider.getMin()) {
                    value = trebleSlider.getMin();
                }
                sendTrebleLevel(value);
                trebleSlider.setProgress(value);
            } else if (view == trebleAddButton) {
                int value = trebleSlider.getProgress() + 1;
                if (value > trebleSlider.getMax()) {
                    value = trebleSlider.getMax();
                }
                sendTrebleLevel(value);
                trebleSlider.setProgress(value);
            } else if (view == repeatOneButton) {
                // Only the repeat-off button's icon changes: pressed art for repeat one or repeat
                // all, normal art for repeat off.
                repeatOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.usb_repeatoff_p));
                sendPlayerAction(PlayerAction2.repeatone);
            } else if (view == repeatAllButton) {
                repeatOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.usb_repeatoff_p));
                sendPlayerAction(PlayerAction2.repeatall);
            } else if (view == repeatOffButton) {
                repeatOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.usb_repeatoff_n));
                sendPlayerAction(PlayerAction2.repeatoff);
            } else if (view == previousButton) {
                sendPlayerAction(PlayerAction2.previous);
            } else if (view == nextButton) {
                sendPlayerAction(PlayerAction2.next);
            } else if (view == playPauseButton) {
                // The stored power-on flag serves as the play state. It is flipped locally before
                // the command goes out, so the next tap sends the opposite action even before the
                // device replies. With no current device nothing happens.
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                boolean playing = device.getStoredDataStatus().isPowerOn();
                MonsterStoredDataStatus status = device.getStoredDataStatus();
                if (playing) {
                    status.setPowerOn(false);
                    playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.usb_playpause_n));
                    sendPlayerAction(PlayerAction2.pause);
                } else {
                    status.setPowerOn(true);
                    playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.usb_playpause_p));
                    sendPlayerAction(PlayerAction2.play);
                }
            } else if (view == seekPreviousButton) {
                seekPrevious();
            } else if (view == seekNextButton) {
                seekNext();
            } else if (view == favoriteButton) {
                showPresetDialog();
            } else if (view == twsButton) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                // The upper 16 bits choose how the rest of the flags are read, and any other upper
                // half counts as off. In the first layout, any of bits 0x3000 means on and bit
                // 0x1000 means the linked unit: 0x81F21000 is on and linked, 0x81F22000 is on and
                // not linked. In the second layout, bits 0xff00 equal to one of three values mean
                // on, and only 0xec00 means linked. updateSourceView decodes the flags the same
                // way for the icon and title.
                int flags = device.getStoredDataStatus().getSystemFlags();
                int modelMask = flags & 0xffff0000;
                // twsOn: the unit reports TWS; twsUnlinked: it is not the linked unit
                boolean twsOn;
                boolean twsUnlinked;
                if (modelMask == 0x81F20000) {
                    if ((flags & 0x3000) <= 0) {
                        twsOn = false;
                        twsUnlinked = false;
                    } else if ((flags & 0x1000) != 0x1000) {
                        twsOn = true;
                        twsUnlinked = true;
                    } else {
                        twsOn = true;
                        twsUnlinked = false;
                    }
                } else if (modelMask != 0x90F20000) {
                    twsOn = false;
                    twsUnlinked = false;
                } else {
                    int stateMask = flags & 0xff00;
                    if (stateMask != 0xeb00 && stateMask != 0xbe00 && stateMask != 0xec00) {
                        twsOn = false;
                        twsUnlinked = false;
                    } else if (stateMask != 0xec00) {
                        twsOn = true;
                        twsUnlinked = true;
                    } else {
                        twsOn = true;
                        twsUnlinked = false;
                    }
                }
                // With the pairing overlay enabled (the default), a unit that is off with no sync
                // pending opens the overlay instead of sending anything, and its address is saved
                // for the overlay's sync button. Otherwise, an off unit with a sync pending, or a
                // linked unit, gets 0x90 0x02 and the pending flag clears. An on, unlinked unit
                // falls through to 0x90 0x11.
                if ((Boolean) PrefUtil.get(context, "isTwsDlgShow", true)) {
                    if (!twsOn && !TwsState.syncPending) {
                        TwsState.joinedAddress = device.getAddress();
                        // An address whose text is "null", in any case, opens no overlay.
                        if (TwsState.joinedAddress.equalsIgnoreCase("null")) {
                            return;
                        }
                        twsDialogHidden = false;
                        twsDoNotShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_noshow_n));
                        twsPairingLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (!twsOn || !twsUnlinked) {
                        deviceManager.writeTwoBytes(device.getAddress(), (byte) 0x90, (byte) 0x02);
                        TwsState.syncPending = false;
                        return;
                    }
                } else {
                    // With the overlay turned off, the pending flag is dropped and the command
                    // depends on the state alone: off sends 0x01, linked sends 0x02, and on and
                    // unlinked falls through to 0x11.
                    TwsState.syncPending = false;
                    if (!twsOn) {
                        deviceManager.writeTwoBytes(device.getAddress(), (byte) 0x90, (byte) 0x01);
                        return;
                    }
                    if (!twsUnlinked) {
                        deviceManager.writeTwoBytes(device.getAddress(), (byte) 0x90, (byte) 0x02);
                        return;
                    }
                }
                deviceManager.writeTwoBytes(device.getAddress(), (byte) 0x90, (byte) 0x11);
            } else if (view == onlineButton) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                // The icon set here is the one updateSourceView shows for the new state: a true
                // power flag shows online_off there, so after a tap that sends standby false the
                // icon becomes online_on. The stored flag itself is not changed here.
                boolean powerFlag = true;
                if (device.getStoredDataStatus().isPowerFlag()) {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.online_on));
                    powerFlag = false;
                } else {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.online_off));
                }
                deviceManager.setStandby(device.getAddress(), powerFlag);
            }
        }
    };

    /**
     * A long press on a seek arrow starts the dash animation and a station scan. The previous
     * arrow passes true to scanStation and the next arrow passes false. Returning true consumes
     * the press, so the single-step click does not also fire.
     */
    private View.OnLongClickListener seekLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view != seekPreviousButton && view != seekNextButton) {
                return false;
            }
            animateFrequencyScan(view == seekPreviousButton, true);
            return true;
        }
    };

    /**
     * Stores the current station into a preset slot. The slot number comes from the button's tag,
     * while the digit check runs on its visible text, so a button whose text is not all digits
     * stores nothing. Any running scan animation is ended first.
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_view_click));
            stopFrequencyAnimation();
            if (!(view instanceof TextView)) {
                return;
            }
            TextView textView = (TextView) view;
            String tag = (String) textView.getTag();
            if (TextUtils.isDigitsOnly(textView.getText().toString())) {
                int slot = Integer.decode(tag);
                storeFmPreset(slot);
            }
        }
    };

    /**
     * updateMuteCheckBox and updateFrequencyView detach this listener while setting the box from
     * device data, so a device update does not echo back as a mute command.
     */
    private CompoundButton.OnCheckedChangeListener muteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (button == muteCheckBox) {
                sendMuteVolume();
            }
        }
    };

    /**
     * While dragging, only the text follows the thumb and any scan animation is ended. The tune
     * command goes out once, on release, with the final position.
     */
    private CircularSeekBar.OnCircularSeekBarChangeListener tuneSeekListener = new CircularSeekBar.OnCircularSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {
            updateFrequency(seekBar.getProgress(), true);
            Logger.log("onStopTrackingTouch");
        }

        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                stopFrequencyAnimation();
                updateFrequency(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            Logger.log("onStartTrackingTouch");
        }
    };

    /**
     * Routes device data by attribute. The device is looked up among connected profiles first,
     * then in mesh info. Data with a null attribute, an empty address or an unknown device is
     * dropped. Most updates go through handler messages, but the volume slider is set directly.
     */
    private DataReceiveListener deviceDataListener = new DataReceiveListener() {

        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attribute,
                                   byte[] value, int length, MonsterDataActionType actionType) {
            if (attribute == null || TextUtils.isEmpty(address)) {
                return;
            }

            BleDevice device = deviceManager.getProfileById(address);
            if (device == null) {
                if (deviceManager.getMeshInfo() != null) {
                    device = deviceManager.getMeshInfo().getDevice(address);
                }
                if (device == null) {
                    return;
                }
            }

            BleDevice currentDevice = deviceManager.getCurrentDevice();

            if (attribute == MonsterGattServiceAttr.volume) {
                boolean doVolume = true;
                if (currentDevice != null && address.equals(currentDevice.getAddress())) {
                    handler.sendEmptyMessage(297);
                }

                // Write confirmations and read replies always update the slider and restart the
                // 2000 ms window. Any other action type updates it only after that window has
                // passed. Example: after a write at 10000 ms, other volume data at 11500 ms is
                // ignored and data at 12100 ms is applied.
                if (actionType == MonsterDataActionType.DATA_WRITE
                        || actionType == MonsterDataActionType.DATA_READ) {
                    doVolume = true;
                    lastVolumeChangeTime = SystemClock.elapsedRealtime();
                } else {
                    final long time = SystemClock.elapsedRealtime();
                    doVolume = (time - lastVolumeChangeTime) >= 2000;
                }
                if (doVolume) {
                    // The level comes from whichever device sent the data, not only from the
                    // current one.
                    volumeSlider.setProgress(device.getStoredDataStatus()
                            .getVolumeLevel());
                }
            } else if (attribute == MonsterGattServiceAttr.system_state) {
                // Radio mode (298) is refreshed only for the current device. Message 139 is posted
                // for every device, so the list and page follow any system state change.
                if (currentDevice != null && address.equals(currentDevice.getAddress())) {
                    handler.sendEmptyMessage(298);
                }
                handler.sendEmptyMessage(139);
            } else if (attribute == MonsterGattServiceAttr.eq_set) {
                if (currentDevice != null && address.equals(currentDevice.getAddress())) {
                    handler.sendEmptyMessage(146);
                }

            }
        }

    };

    /**
     * Shows a "Please wait" dialog that cannot be cancelled. A second call while one is showing
     * does nothing, so each start needs a matching dismiss.
     */
    protected void showProgressDialog() {
        if (progressDialog != null) {
            return;
        }
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", false, false);
    }

    /**
     * Does nothing when no dialog is showing. onPause calls it in mesh mode so the dialog does not
     * outlive the page.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Steps the dial one position down, wrapping from 0 to the seek bar maximum (205 in FM, shown
     * as 108.0). It shows the new frequency without sending it, then passes true to seekStation.
     * The animation is stopped first because its end handler rewrites the text from the old
     * position.
     */
    private void seekPrevious() {
        stopFrequencyAnimation();
        int progress = tuneSeekBar.getProgress();
        progress--;
        if (progress < 0) {
            progress = tuneSeekBar.getMax();
        }
        tuneSeekBar.setProgress(progress);
        updateFrequency(progress, false);
        sendTuneStep(true);
    }

    /**
     * Only AM and FM redraw the dial and close the dialog held in the dialog field; other radio
     * modes leave both untouched.
     */
    private void updateRadioMode() {
        BleDevice device = deviceManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus status = device.getStoredDataStatus();
        MonsterStoredDataStatus.MSDSRadioMode mode = status.getRadioMode();

        switch (mode) {
            case MSDSRadioModeAM:
            case MSDSRadioModeFM:
                updateFrequencyView();
                dismissDialog();
                break;
        }
    }

    /**
     * The listener is detached while the box is set from stored data, so the change does not call
     * sendMuteVolume and send the state back to the device.
     */
    private void updateMuteCheckBox() {
        BleDevice device = deviceManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus status = device.getStoredDataStatus();

        muteCheckBox.setOnCheckedChangeListener(null);
        muteCheckBox.setChecked(status.isMuted());
        muteCheckBox.setOnCheckedChangeListener(muteListener);
    }

    /**
     * Maps a seek bar position to a frequency and shows it. isFmBand returns true, so the FM
     * branch runs: 875 plus the position, clamped to 875 to 1080 and shown with one decimal, so
     * position 200 gives 1075 and "107.5". The AM branches step by 9 from 531 (up to 1602) or by
     * 10 from 520 (up to 1710); at position 119 they reach exactly those upper clamps. With
     * sendTune, the current device is also tuned.
     */
    private void updateFrequency(int progress, boolean sendTune) {
        if (isFmBand()) {
            int frequency = 875;
            frequency += 1 * progress;
            if (frequency < 875) {
                frequency = 875;
            }
            if (frequency > 1080) {
                frequency = 1080;
            }
            String text = (frequency / 10) + "." + (frequency % 10);
            frequencyText.setText(text);
            if (sendTune) {
                sendTuneFrequency(true, frequency);
            }
        } else {
            if (deviceManager.isRr4Anz()) {
                int frequency = 9 * progress;
                frequency += 531;
                if (frequency < 531) {
                    frequency = 531;
                }
                if (frequency > 1602) {
                    frequency = 1602;
                }
                String text = frequency + "";
                frequencyText.setText(text);
                if (sendTune) {
                    sendTuneFrequency(false, frequency);
                }
            } else {
                int frequency2 = 10 * progress;
                frequency2 += 520;
                if (frequency2 < 520) {
                    frequency2 = 520;
                }
                if (frequency2 > 1710) {
                    frequency2 = 1710;
                }
                String frequencyString = frequency2 + "";
                frequencyText.setText(frequencyString);
                if (sendTune) {
                    sendTuneFrequency(false, frequency2);
                }
            }
        }
    }

    /**
     * Does nothing without a current device; the enum's two bytes are written as they are.
     */
    private void sendPlayerAction(PlayerAction2 playerAction2) {

        BleDevice device = deviceManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        deviceManager.writeTwoBytes(device.getAddress(), playerAction2.getCmd1(), playerAction2.getCmd2());
    }

    /**
     * With no current device, an empty address is passed to the manager. Tuning clears the
     * favourite heart, and preset recall and store set it again.
     */
    private void sendTuneFrequency(boolean fm, int frequency) {
        BleDevice device = deviceManager.getCurrentDevice();
        String address = device != null ? device.getAddress() : "";
        if (fm) {
            deviceManager.setFmFrequency(address, frequency);
        } else {
            deviceManager.setAmFrequency(address, frequency);
        }
        favoriteButton.setSelected(false);
    }

    /**
     * Shows a moving gap in four dashes while a scan runs: values 0 to 4 over one second, repeated
     * 60 more times (about 61 seconds). Value 1 shows "- --" and value 4, beyond the four
     * positions, shows "----". When the animation ends, either by finishing or through end() in
     * stopFrequencyAnimation, the text is reset from the seek bar without sending. With repeat
     * true the device scan also starts; updateFrequencyView passes false to animate only.
     */
    private void animateFrequencyScan(boolean forward, boolean repeat) {
        final byte[] chars = new byte[4];
        stopFrequencyAnimation();
        frequencyAnimator = ValueAnimator.ofInt(0, 4);
        frequencyAnimator.setDuration(1000L);
        frequencyAnimator.setRepeatCount(60);
        frequencyAnimator.setInterpolator(new LinearInterpolator());
        frequencyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int index = (Integer) animation.getAnimatedValue();
                for (int i = 0; i < chars.length; ++i) {
                    if (index == i) {
                        chars[i] = ' ';
                    } else {
                        chars[i] = '-';
                    }
                }
                String string = new String(chars);
                frequencyText.setText(string);
            }
        });
        frequencyAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                updateFrequency(tuneSeekBar.getProgress(), false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        frequencyAnimator.start();
        if (repeat) {
            sendScan(forward);
        }
    }

    /**
     * Packs bg and g into the first 16-bit word (bg the high byte, g the low byte). The second
     * word holds the low 7 bits of volume and the low nibbles of status and tw. The check requires
     * computeCrc16 of the two words to equal 0xa101. Example: volume 0x12, status 0x03 and tw 0x04
     * give 0x1234, so bg 0xb3 and g 0x35 (0xb335) pass.
     */
    private boolean verifyCrc(int volume, int status, int tw, int bg, int g) {
        return computeCrc16((bg & 0xff) << 8 & 0xff00 | g & 0xff,
                (volume & 0x7f) << 8 & 0xff00 | (status & 0xf) << 4 & 0xf0 | tw & 0xf) == 0xa101;
    }

    /**
     * XORs crc with value. verifyCrc keeps value below 0x8000, so the 0x7fff mask leaves it
     * unchanged and the 0x8000 branch applies only when value is zero, giving crc ^ 0x8000.
     * Example: 0xb335 ^ 0x1234 = 0xa101.
     */
    private int computeCrc16(int crc, int value) {
        int checksum = value & 0x7fff;
        return crc ^ (checksum <= 0 ? 0x8000 | value : checksum);
    }

    /**
     * Builds the shared tone byte: the parameter (the bass level) in the low nibble and the treble
     * slider's value in the high nibble. Example: bass 7 with treble 9 gives 0x97. In modes 3 and
     * above the byte is also saved as band7 of the current device's stored EQ, which sendEqPreset
     * reuses later; with no current device nothing is sent. Below 3, setAllEq sends it to every
     * device.
     */
    private void sendBassLevel(int dataLength) {
        byte val1 = (byte) (((byte) (dataLength & 15)) & 15);
        byte val2 = (byte) (((byte) (((byte) trebleSlider.getProgress()) << 4)) & 240);
        byte flags = (byte) (val1 | val2);

        if (currentMode >= 3) {

            BleDevice device = deviceManager.getCurrentDevice();
            if (device == null) {
                return;
            }
            MonsterStoredDataStatus status = device.getStoredDataStatus();
            status.setBand7(flags);

            deviceManager.setEq(device.getAddress(), (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, flags);
        } else {
            deviceManager.setAllEq((byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, flags);
        }
    }

    /**
     * Sends the preset number in the first EQ byte and a tone byte in the last. The tone byte is
     * built from the sliders (bass in the low nibble, treble in the high). In modes 3 and above
     * with a current device, the stored band7 replaces it, so a value saved by sendBassLevel or
     * sendTrebleLevel wins over the sliders. With no device in those modes, the empty address is
     * used.
     */
    private void sendEqPreset(int presetIndex) {
        byte frame = (byte) (((byte) bassSlider.getProgress() | (byte) trebleSlider.getProgress() << 4) & 0xff);
        byte presetBand = (byte) presetIndex;
        if (currentMode >= 3) {
            BleDevice device = deviceManager.getCurrentDevice();
            String addr;
            if (device != null) {
                addr = device.getAddress();
                frame = device.getStoredDataStatus().getEqSettings().band7;
            } else {
                addr = "";
            }
            deviceManager.setEq(addr, presetBand, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, frame);
        } else {
            deviceManager.setAllEq(presetBand, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, frame);
        }
    }

    /**
     * Recall uses recallPreset and store uses storePreset; both take the 1-based slot.
     */
    private void sendFmPreset(int presetSlot) {
        BleDevice device = deviceManager.getCurrentDevice();
        String addr = device != null ? device.getAddress() : "";
        deviceManager.recallPreset(addr, (byte) presetSlot);
        favoriteButton.setSelected(true);
    }

    /**
     * Saves the tuned station into the given 1-based slot and marks the heart, the same as after a
     * recall.
     */
    private void storeFmPreset(int presetSlot) {
        BleDevice device = deviceManager.getCurrentDevice();
        String addr = device != null ? device.getAddress() : "";
        deviceManager.storePreset(addr, (byte) presetSlot);
        favoriteButton.setSelected(true);
    }

    /**
     * Asks the device to seek from the current station. seekPrevious passes true and seekNext
     * passes false.
     */
    private void sendTuneStep(boolean forward) {
        BleDevice device = deviceManager.getCurrentDevice();
        String addr = device != null ? device.getAddress() : "";
        deviceManager.seekStation(addr, forward);
        favoriteButton.setSelected(false);
    }

    /**
     * Mirror of sendBassLevel: the parameter is the treble level and goes into the high nibble,
     * with the bass slider in the low nibble. Example: treble 12 with bass 3 gives 0xC3. In modes
     * 3 and above it is stored as band7 and sent to the current device; below 3 it goes to every
     * device.
     */
    private void sendTrebleLevel(int dataLength) {
        byte val2 = (byte) (((byte) (dataLength << 4)) & 240);
        byte val1 = (byte) (((byte) bassSlider.getProgress()) & 15);
        byte flags = (byte) (val2 | val1);

        if (currentMode >= 3) {
            BleDevice device = deviceManager.getCurrentDevice();
            if (device == null) {
                return;
            }
            device.getStoredDataStatus().setBand7(flags);
            deviceManager.setEq(device.getAddress(), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, flags);
        } else {
            deviceManager.setAllEq((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    flags);
        }
    }

    /**
     * Starts a station scan on the current device in the direction given by the flag, with an
     * empty address if there is none, and clears the heart.
     */
    private void sendScan(boolean flag) {
        BleDevice device = deviceManager.getCurrentDevice();
        String addr = device != null ? device.getAddress() : "";

        deviceManager.scanStation(addr, flag);

        favoriteButton.setSelected(false);
    }

    /**
     * Any mode choice also turns the light on locally and switches the on/off icon. The mode is
     * the sixth byte of the light frame, and every other byte is zero. Modes 3 and above address
     * the current device; below 3, the unaddressed variant is used.
     */
    private void setLightMode(int mode) {
        lightOn = true;
        lightOnOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.lightonoff_off_p));
        lightMode = mode;
        if (currentMode >= 3) {
            BleDevice device = deviceManager.getCurrentDevice();
            String addr = device != null ? device.getAddress() : "";
            deviceManager.sendLightFrame(addr, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) mode, (byte) 0);
        } else {
            deviceManager.sendLightFrame((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) mode, (byte) 0);
        }
    }

    /**
     * Syncs currentMode with the device's source, then shows exactly one page. With preserve true,
     * it reads the current device's source and moves currentMode into that family unless it is
     * already there: FM while in 7 stays 7, but from 4 it becomes 6. Below 3 it does nothing. With
     * preserve false, it writes the family's source into the stored status instead, and returns
     * without redrawing if a family mode has no current device. Finally it fills the header and
     * TWS controls.
     */
    private void updateSourceView(boolean preserve) {

        if (preserve) {
            if (currentMode >= 3) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device != null) {
                    MonsterStoredDataStatus.MSDSSourceMode sourceMode = device.getStoredDataStatus().getSourceMode();
                    if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM) {
                        if (currentMode != 6 && currentMode != 7 && currentMode != 8) {
                            currentMode = 6;
                        }
                    } else if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                        if (currentMode != 9 && currentMode != 10 && currentMode != 11) {
                            currentMode = 9;
                        }
                    } else if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin) {
                        if (currentMode != 12 && currentMode != 13) {
                            currentMode = 12;
                        }
                    } else {
                        if (currentMode != 3 && currentMode != 4 && currentMode != 5) {
                            currentMode = 3;
                        }
                    }
                }
            }
        } else {
            if (currentMode == 3 || currentMode == 4 || currentMode == 5) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                device.getStoredDataStatus().setSourceMode(MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeBT);
            } else if (currentMode == 6 || currentMode == 7 || currentMode == 8) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                device.getStoredDataStatus().setSourceMode(MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM);
            } else if (currentMode == 9 || currentMode == 10 || currentMode == 11) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                device.getStoredDataStatus().setSourceMode(MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer);
            } else if (currentMode == 12 || currentMode == 13) {
                BleDevice device = deviceManager.getCurrentDevice();
                if (device == null) {
                    return;
                }
                device.getStoredDataStatus().setSourceMode(MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin);
            }
        }

        // EQ pages. Only 7, 10 and 12 name their own source; 1 and 4 both show Bluetooth.
        if (currentMode == 1 || currentMode == 4 || currentMode == 7 || currentMode == 10 || currentMode == 12) {
            refreshLayout.setVisibility(View.GONE);
            pageBt.setVisibility(View.GONE);
            pageFm.setVisibility(View.GONE);
            pageUsb.setVisibility(View.GONE);
            pageLight.setVisibility(View.GONE);
            pageEq.setVisibility(View.VISIBLE);

            if (currentMode == 7) {
                sourceText5.setText("Audio Source: FM Radio");
            } else if (currentMode == 10) {
                sourceText5.setText("Audio Source: USB");
            } else if (currentMode == 12) {
                sourceText5.setText("Audio Source: AUX");
            } else {
                sourceText5.setText("Audio Source: Bluetooth");
            }
        } else if (currentMode == 2 || currentMode == 5 || currentMode == 8 || currentMode == 11 || currentMode == 13) {
            refreshLayout.setVisibility(View.GONE);
            pageBt.setVisibility(View.GONE);
            pageFm.setVisibility(View.GONE);
            pageUsb.setVisibility(View.GONE);
            pageEq.setVisibility(View.GONE);
            if (currentMode == 8) {
                presetsButton.setBackgroundResource(R.color.silver);
                colorsButton.setBackgroundResource(R.color.transparent);
                presetsLayout.setVisibility(View.GONE);
                colorsLayout.setVisibility(View.VISIBLE);
            }

            pageLight.setVisibility(View.VISIBLE);
        } else if (currentMode == 3) {
            refreshLayout.setVisibility(View.GONE);
            pageFm.setVisibility(View.GONE);
            pageUsb.setVisibility(View.GONE);
            pageEq.setVisibility(View.GONE);
            pageLight.setVisibility(View.GONE);
            pageBt.setVisibility(View.VISIBLE);
        } else if (currentMode == 6) {
            refreshLayout.setVisibility(View.GONE);
            pageBt.setVisibility(View.GONE);
            pageUsb.setVisibility(View.GONE);
            pageEq.setVisibility(View.GONE);
            pageLight.setVisibility(View.GONE);
            pageFm.setVisibility(View.VISIBLE);
        } else if (currentMode == 9) {
            refreshLayout.setVisibility(View.GONE);
            pageBt.setVisibility(View.GONE);
            pageFm.setVisibility(View.GONE);
            pageEq.setVisibility(View.GONE);
            pageLight.setVisibility(View.GONE);
            pageUsb.setVisibility(View.VISIBLE);
        } else {
            pageBt.setVisibility(View.GONE);
            pageFm.setVisibility(View.GONE);
            pageUsb.setVisibility(View.GONE);
            pageEq.setVisibility(View.GONE);
            pageLight.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        // FM has no EQ page, so the EQ button is hidden for the whole FM family.
        if (currentMode == 6 || currentMode == 7 || currentMode == 8) {
            eqButton.setVisibility(View.GONE);
        } else {
            eqButton.setVisibility(View.VISIBLE);
        }

        // The device name and average RSSI go to all four header copies, for example
        // "Strength:-60dB". The standby icon shows online_off when the power flag is set.
        if (currentMode >= 3) {
            sourceButton.setVisibility(View.VISIBLE);
            BleDevice device = deviceManager.getCurrentDevice();
            if (device != null) {

                String deviceName = device.getName();
                nameText5.setText(deviceName);
                String rssiText = "Strength:" + device.getAverageRssi() + "dB";
                rssiText5.setText(rssiText);

                nameText4.setText(deviceName);
                rssiText4.setText(rssiText);

                nameText3.setText(deviceName);
                rssiText3.setText(rssiText);

                nameText2.setText(deviceName);
                rssiText2.setText(rssiText);

                if (device.getStoredDataStatus().isPowerFlag()) {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.online_off));
                } else {
                    onlineButton.setImageDrawable(context.getResources().getDrawable(R.drawable.online_on));
                }

                // The TWS icon and title use the same flag decoding as the TWS button in
                // eqClickListener. A linked unit returns right after writing its title and "Audio
                // Source: TWS", so the Bluetooth source text below is skipped; every other case
                // ends with that text.
                int sourceFlags = device.getStoredDataStatus().getSystemFlags();
                int modelMask = sourceFlags & 0xffff0000;

                if (modelMask != 0x81F20000) {
                    if (modelMask == 0x90F20000) {
                        int stateMask = sourceFlags & 0xff00;
                        if (stateMask == 0xeb00 || stateMask == 0xbe00 || stateMask == 0xec00) {
                            twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.online_on));
                            if (stateMask == 0xec00) {
                                pageBtTitle.setText("TWS - LINKED UNIT");
                                sourceText2.setText("Audio Source: TWS");
                                return;
                            }

                            pageBtTitle.setText("BLUETOOTH - UNIT");
                        } else {
                            twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_off));
                            pageBtTitle.setText("BLUETOOTH - PAIRED UNIT");
                        }
                    } else {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_off));
                        pageBtTitle.setText("BLUETOOTH - PAIRED UNIT");
                    }
                } else {
                    if ((sourceFlags & 0x3000) > 0) {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.online_on));
                        if ((sourceFlags & 0x1000) == 0x1000) {
                            pageBtTitle.setText("TWS - LINKED UNIT");
                            sourceText2.setText("Audio Source: TWS");
                            return;
                        }
                        pageBtTitle.setText("BLUETOOTH - UNIT");

                    } else {
                        twsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_off));
                        pageBtTitle.setText("BLUETOOTH - PAIRED UNIT");

                    }
                }
                sourceText2.setText("Audio Source: Bluetooth");
            }

        } else {
            sourceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs a DeviceController connect task for the given group unless the current one is busy.
     * TwsState.connecting stays true until the task completes. Completion cancels and drops the
     * task, reloads the list and restarts the 834 device check 500 ms later, removing any pending
     * 834 first so only one loop runs.
     */
    private void showSyncDialog(int group) {
        if (currentPopup != null && currentPopup.isBusy()) {
            return;
        }
        TwsState.connecting = true;
        DeviceController popup = new DeviceController(context);
        popup.setGroupId(group);
        popup.setCallback(new BaseConnectTask.OnCompleteListener() {
            @Override
            public void onComplete() {
                dismissPopup();
                adapter.reloadDevices();
                handler.removeMessages(834);
                handler.sendEmptyMessageDelayed(834, 500L);
                TwsState.connecting = false;
            }
        });
        currentPopup = popup;
        popup.execute();
    }

    /**
     * Sends the stored volume level with bit 0x80 set when muted: level 20 (0x14) becomes 0x94
     * when muted and stays 0x14 when not. Only the current device is addressed, whatever the mode;
     * with none, nothing is sent.
     */
    private void sendMuteVolume() {
        BleDevice device = deviceManager.getCurrentDevice();
        if (device == null) {
            return;
        }
        String address = device.getAddress();

        MonsterStoredDataStatus status = device.getStoredDataStatus();
        byte val = (byte) status.getVolumeLevel();

        final boolean mute = muteCheckBox.isChecked();
        byte tune = val;
        if (mute) {
            tune |= 0x80;
        }
        deviceManager.setVolumes(address, tune, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Closes and forgets the dialog field if it is set. updateRadioMode calls it once AM or FM
     * data arrives.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Cancels the connect task and clears the field, so showSyncDialog can start a new task.
     */
    private void dismissPopup() {
        if (currentPopup != null) {
            currentPopup.cancel();
            currentPopup = null;
        }
    }

    /**
     * end() runs the animation's end handler, which rewrites the text from the seek bar, before
     * the field is cleared. Callers that set a new position afterwards overwrite that text.
     */
    private void stopFrequencyAnimation() {
        if (frequencyAnimator != null) {
            frequencyAnimator.end();
            frequencyAnimator = null;
        }
    }

    /**
     * Sets the dial from the current device's stored radio data. Any of the listed device types,
     * or FM radio mode, uses the FM scale: max 205, position = frequency - 875, so 1075 gives 200.
     * AM uses max 119, with 9 kHz steps from 531 when isRr4Anz is true and 10 kHz steps from 520
     * otherwise. A frequency of 0 or 65535 leaves a running scan alone, or starts the dash
     * animation without a scan if none runs. Other radio modes re-send the seek bar frequency.
     */
    private void updateFrequencyView() {
        BleDevice device = deviceManager.getCurrentDevice();
        if (device != null) {
            MonsterStoredDataStatus status = device.getStoredDataStatus();
            int frequency = status.getRadioFrequency();
            muteCheckBox.setOnCheckedChangeListener(null);
            muteCheckBox.setChecked(status.isMuted());
            muteCheckBox.setOnCheckedChangeListener(muteListener);

            if (deviceManager.isRRx() || deviceManager.isRetroAndDecora()
                    || deviceManager.isLiuRetro() || deviceManager.isRRxChange()
                    || deviceManager.isPAX600() || deviceManager.isPA()
                    || deviceManager.isRR270() || deviceManager.isRR360()
                    || status.getRadioMode() == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                tuneSeekBar.setMax(205);
                frequencyTypeText.setText(R.string.tab_fmam_fm);
                frequencyUnitText.setText(R.string.tab_fmam_mhz);
                if (frequency == 65535 || frequency == 0) {
                    if (frequencyAnimator != null) {
                        return;
                    }
                } else {
                    if (frequencyAnimator != null) {
                        stopFrequencyAnimation();
                    }
                    // Values below the scale start are raised to it, so the position is never
                    // negative: 870 shows 87.5 at position 0.
                    if (frequency < 875) {
                        frequency = 875;
                    }
                    String frequencyString = (frequency / 10) + "." + (frequency % 10);
                    frequencyText.setText(frequencyString);

                    int index = (frequency - 875) / 1;
                    tuneSeekBar.setProgress(index);
                    return;
                }
            } else if (status.getRadioMode() == MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) {
                if (deviceManager.isRr4Anz()) {
                    tuneSeekBar.setMax(119);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);
                    if (frequency == 65535 || frequency == 0) {
                        if (frequencyAnimator != null) {
                            return;
                        }
                    } else {
                        if (frequencyAnimator != null) {
                            stopFrequencyAnimation();
                        }
                        if (frequency < 531) {
                            frequency = 531;
                        }
                        String frequencyString = frequency + "";
                        frequencyText.setText(frequencyString);

                        int index2 = (frequency - 531) / 9;
                        tuneSeekBar.setProgress(index2);
                        return;
                    }
                } else {
                    tuneSeekBar.setMax(119);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);
                    if (frequency == 65535 || frequency == 0) {
                        if (frequencyAnimator != null) {
                            return;
                        }
                    } else {
                        if (frequencyAnimator != null) {
                            stopFrequencyAnimation();
                        }
                        if (frequency < 520) {
                            frequency = 520;
                        }
                        String frequencyString = frequency + "";
                        frequencyText.setText(frequencyString);

                        int index2 = (frequency - 520) / 10;
                        tuneSeekBar.setProgress(index2);
                        return;
                    }
                }
            } else {
                updateFrequency(tuneSeekBar.getProgress(), true);
                return;
            }

            // Reached only for a frequency of 0 or 65535 with no animation running.
            animateFrequencyScan(false, false);
        } else {

            // No current device: the mute box is cleared and the dial shows the lowest frequency
            // of the band chosen by isFmMode and isRr4Anz, at position 0.
            muteCheckBox.setOnCheckedChangeListener(null);
            muteCheckBox.setChecked(false);
            muteCheckBox.setOnCheckedChangeListener(muteListener);

            if (isFmMode()) {
                tuneSeekBar.setMax(205);
                frequencyTypeText.setText(R.string.tab_fmam_fm);
                frequencyUnitText.setText(R.string.tab_fmam_mhz);
                frequencyText.setText(87 + "." + 5);
            } else {
                if (deviceManager.isRr4Anz()) {
                    tuneSeekBar.setMax(119);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);
                    frequencyText.setText(531 + "");
                } else {
                    tuneSeekBar.setMax(119);
                    frequencyTypeText.setText(R.string.tab_fmam_am);
                    frequencyUnitText.setText(R.string.tab_fmam_khz);
                    frequencyText.setText(520 + "");
                }
            }
            tuneSeekBar.setProgress(0);
        }
    }

    /**
     * Returns true for every call, so updateFrequency always uses the FM scale.
     */
    private boolean isFmBand() {
        return true;
    }


    /**
     * Lists one entry per non-null FM preset button, and the tapped 0-based row becomes a 1-based
     * slot. With six buttons, tapping the third row recalls slot 3. The dialog is kept in
     * presetDialog.
     */
    private void showPresetDialog() {
        int presetCount = 0;
        for (Button button : presetButtons) {
            if (button != null) {
                presetCount++;
            }
        }
        String[] items = new String[presetCount];
        for (int index = 0; index < presetCount; ++index) {
            items[index] = "Preset " + (index + 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Please select preset number");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.log("which = " + which);
                dialog.dismiss();
                sendFmPreset(which + 1);
            }
        });
        presetDialog = builder.create();
        presetDialog.show();
    }

    /**
     * Splits the tone byte back apart: the high nibble goes to treble and the low nibble to bass,
     * so 0x97 gives treble 9 and bass 7. The masks are applied after sign extension, so negative
     * bytes still decode correctly. Then only the button for band1, read unsigned, is selected; a
     * value outside 1 to 6 leaves none selected.
     */
    private void updatePresetSelection() {
        BleDevice device = deviceManager.getCurrentDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSettings = device.getStoredDataStatus().getEqSettings();
        byte frame = eqSettings.band7;
        int treble = (frame & 0xf0) >> 4;
        int bass = frame & 0x0f;
        trebleSlider.setProgress(treble);
        bassSlider.setProgress(bass);
        for (ImageButton button : presetButtonMap.values()) {
            button.setSelected(false);
        }
        int eqPreset = eqSettings.band1 & 0xff;
        ImageButton button = presetButtonMap.get(eqPreset);
        if (button != null) {
            button.setSelected(true);
        }
    }

    /**
     * Mirror of seekPrevious: steps up one position, wrapping from the maximum to 0 (875, shown as
     * 87.5), and passes false to seekStation.
     */
    private void seekNext() {
        stopFrequencyAnimation();
        int progress = tuneSeekBar.getProgress();
        progress++;
        if (progress > tuneSeekBar.getMax()) {
            progress = 0;
        }
        tuneSeekBar.setProgress(progress);
        updateFrequency(progress, false);
        sendTuneStep(false);
    }

    /**
     * Inflates the layout, finds every control and wires the shared listeners to them. It then
     * draws the page for the current mode and schedules message 1001 one second later to start the
     * first refresh. It relies on the context and handler set in onCreate. Before drawing, it sets
     * TwsState.connecting and copies the product model into GroupFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_paxgroup, null);

        TwsState.connecting = true;
        GroupFragment.productModel = deviceManager.getProductModel();
        SystemClock.elapsedRealtime();
        // Starting the volume window here makes unsolicited volume data wait 2000 ms after the
        // page opens.
        lastVolumeChangeTime = SystemClock.elapsedRealtime();

        settingsButton = (ImageView) rootView.findViewById(R.id.toolbarSettings);

        twsPairingLayout = (LinearLayout) rootView.findViewById(R.id.twsPairing_Dlg_lyt);
        // swallows clicks so they don't reach the views below the dialog
        twsPairingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        rootView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                // Back: 1, 2, 3, 6, 9, 12 and 13 go to 0; 4/5 to 3; 7/8 to 6; 10/11 to 9. Mode 0
                // calls pop() and returns without a view update.
                if (currentMode == 3 || currentMode == 6 || currentMode == 9 || currentMode == 12 || currentMode == 13
                        || currentMode == 1 || currentMode == 2) {
                    currentMode = 0;
                } else if (currentMode == 4 || currentMode == 5) {
                    currentMode = 3;
                } else if (currentMode == 7 || currentMode == 8) {
                    currentMode = 6;
                } else if (currentMode == 10 || currentMode == 11) {
                    currentMode = 9;
                } else {
                    pop();
                    return;
                }
                updateSourceView(false);
            }
        });

        recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.id_empty_view);
        emptyText = (TextView) rootView.findViewById(R.id.ivEmptyTxt);
        TypeFaceUtil.applyTypeface(context, emptyText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        recyclerView.setEmptyView(emptyView);

        adapter = new DeviceListAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Change animations are off, so the frequent reloadDevices calls redraw rows without the
        // change cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        // pages
        pageBt = rootView.findViewById(R.id.page_bt);
        pageFm = rootView.findViewById(R.id.page_fm);
        pageUsb = rootView.findViewById(R.id.page_usb);
        pageEq = rootView.findViewById(R.id.page_eq);
        pageLight = rootView.findViewById(R.id.page_light);

        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.page_devicelist);
        // Each pull stops the scan, clears and rescans, and re-arms message 1000 seven seconds
        // later, cancelling any earlier pending one, so the connect task follows the last pull.
        // Pulling is allowed only when the list is scrolled to its top.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                Logger.log("onRefreshBegin");
                TwsState.connecting = true;
                deviceManager.stopScan();
                handler.removeMessages(1000);
                deviceManager.clearAndRescan(true);
                handler.sendEmptyMessageDelayed(1000, 7000L);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);

            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                final int action = e.getAction();

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                final int action = e.getAction();
                return false;
            }
        });

        // Created once here and reused on every settings tap.
        settingsPopup = new SettingsPopupMenuV2(_mActivity, false);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                settingsPopup.showPopupWindow(v);
            }
        });


        // In mesh mode, reads report through meshListener and the timer starts now. When the
        // manager is not ready yet, a scan listener is added instead. If the manager is ready but
        // not in mesh mode, neither is added.
        if (deviceManager.isReady()) {
            if (deviceManager.isMeshMode()) {
                meshStartTime = SystemClock.elapsedRealtime();
                deviceManager.getMeshController().addMeshReadListener(meshListener);
            }
        } else {
            deviceManager.addScanListener(gattListener);
        }

        eqButton = (ImageView) rootView.findViewById(R.id.imgEQ);
        lightingButton = (ImageView) rootView.findViewById(R.id.imgLighting);
        sourceButton = (ImageView) rootView.findViewById(R.id.imgSource);

        eqButton.setOnClickListener(sourceClickListener);
        lightingButton.setOnClickListener(sourceClickListener);
        sourceButton.setOnClickListener(sourceClickListener);

        masterVolumeText = (TextView) rootView.findViewById(R.id.txtMasterVolume270);
        TypeFaceUtil.applyTypeface(context, masterVolumeText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        volumeSubButton = (ImageView) rootView.findViewById(R.id.volumeSub270);
        volumeSubButton.setOnClickListener(volumeClickListener);
        volumeAddButton = (ImageView) rootView.findViewById(R.id.volumeAdd270);
        volumeAddButton.setOnClickListener(volumeClickListener);
        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider270);
        // Dragging the master volume posts EventItemControlled when the drag starts and sends the
        // final value on release: to the current device in modes 3 and above, or to every device
        // below 3.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStartTrackingTouch value = " + value);
                EventBus.getDefault().post(new EventItemControlled());
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);

                if (currentMode >= 3) {
                    BleDevice device = deviceManager.getCurrentDevice();
                    if (device != null) {
                        deviceManager.setVolumes(device.getAddress(), (byte) value, (byte) 0,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    }
                } else {
                    deviceManager.setAllVolumes((byte) value, (byte) 0,
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
            }
        });

        // One listener serves the 15 mode buttons, the on/off button and the presets and colors
        // tabs, told apart by view id.
        lightControlListener = new LightControlListener();

        rootView.findViewById(R.id.lightctlmode_btn1).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn2).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn3).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn4).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn5).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn6).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn7).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn8).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn9).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn10).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn11).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn12).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn13).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn14).setOnClickListener(lightControlListener);
        rootView.findViewById(R.id.lightctlmode_btn15).setOnClickListener(lightControlListener);


        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L1), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L1), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L2), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L2), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L3), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L3), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L4), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L4), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L5), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L5), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L6), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L6), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L7), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L7), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L8), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L8), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsBig_L9), TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), (TextView) rootView.findViewById(R.id.lightPresetsSmall_L9), TypeFaceUtil.TypeFaceMode.HelveticaBold);

        lightOnOffButton = (ImageButton) rootView.findViewById(R.id.lightctlmode_onoff_btn);
        lightOnOffButton.setOnClickListener(lightControlListener);
        presetsButton = (Button) rootView.findViewById(R.id.lightPresets_Btn);

        presetsButton.setOnClickListener(lightControlListener);
        colorsButton = (Button) rootView.findViewById(R.id.lightColors_Btn);
        colorsButton.setOnClickListener(lightControlListener);
        presetsLayout = (LinearLayout) rootView.findViewById(R.id.lightpagepresets_lyt);
        colorsLayout = (LinearLayout) rootView.findViewById(R.id.lightpagecolors_lyt);
        final TextView trebleText = (TextView) rootView.findViewById(R.id.txtTreble5);
        final TextView bassText = (TextView) rootView.findViewById(R.id.txtBass5);
        final TextView modeText = (TextView) rootView.findViewById(R.id.txtMode5);


        TypeFaceUtil.applyTypeface(context, trebleText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, bassText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, modeText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        eqPresetButton1 = (ImageButton) rootView.findViewById(R.id.btnEQ1);
        eqPresetButton2 = (ImageButton) rootView.findViewById(R.id.btnEQ2);
        eqPresetButton3 = (ImageButton) rootView.findViewById(R.id.btnEQ3);
        eqPresetButton4 = (ImageButton) rootView.findViewById(R.id.btnEQ4);
        eqPresetButton5 = (ImageButton) rootView.findViewById(R.id.btnEQ5);
        eqPresetButton6 = (ImageButton) rootView.findViewById(R.id.btnEQ6);

        // The keys match the preset numbers that sendEqPreset sends and that updatePresetSelection
        // reads from band1.
        presetButtonMap.put(1, eqPresetButton1);
        presetButtonMap.put(2, eqPresetButton2);
        presetButtonMap.put(3, eqPresetButton3);
        presetButtonMap.put(4, eqPresetButton4);
        presetButtonMap.put(5, eqPresetButton5);
        presetButtonMap.put(6, eqPresetButton6);

        trebleSubButton = (ImageView) rootView.findViewById(R.id.trebleSub);
        trebleAddButton = (ImageView) rootView.findViewById(R.id.trebleAdd);
        bassSubButton = (ImageView) rootView.findViewById(R.id.bassSub);
        bassAddButton = (ImageView) rootView.findViewById(R.id.bassAdd);
        trebleSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderTreble);
        bassSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderBass);
        // The tone sliders run from 1 to 13, which fits the 4-bit nibble each takes in the tone
        // byte.
        trebleSlider.setMax(13);
        bassSlider.setMax(13);
        trebleSlider.setMin(1);
        bassSlider.setMin(1);
        trebleSlider.setOnTrackingChangeListener(eqSliderListener);
        bassSlider.setOnTrackingChangeListener(eqSliderListener);

        eqPresetButton1.setOnClickListener(eqClickListener);
        eqPresetButton2.setOnClickListener(eqClickListener);
        eqPresetButton3.setOnClickListener(eqClickListener);
        eqPresetButton4.setOnClickListener(eqClickListener);
        eqPresetButton5.setOnClickListener(eqClickListener);
        eqPresetButton6.setOnClickListener(eqClickListener);
        trebleSubButton.setOnClickListener(eqClickListener);
        trebleAddButton.setOnClickListener(eqClickListener);
        bassSubButton.setOnClickListener(eqClickListener);
        bassAddButton.setOnClickListener(eqClickListener);

        repeatOneButton = (ImageButton) rootView.findViewById(R.id.usbrepeatone_btn4);
        repeatAllButton = (ImageButton) rootView.findViewById(R.id.usbrepeatall_btn4);
        repeatOffButton = (ImageButton) rootView.findViewById(R.id.usbrepeatoff_btn4);

        previousButton = (ImageButton) rootView.findViewById(R.id.usbpre_btn4);
        nextButton = (ImageButton) rootView.findViewById(R.id.usbnext_btn4);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.playpause_btn4);

        repeatOneButton.setOnClickListener(eqClickListener);
        repeatAllButton.setOnClickListener(eqClickListener);
        repeatOffButton.setOnClickListener(eqClickListener);
        previousButton.setOnClickListener(eqClickListener);
        nextButton.setOnClickListener(eqClickListener);
        playPauseButton.setOnClickListener(eqClickListener);

        presetText = (TextView) rootView.findViewById(R.id.fmpresetbtn_tv);
        fmTopText = (TextView) rootView.findViewById(R.id.fmTop_tv);
        frequencyText = (TextView) rootView.findViewById(R.id.txtFrequencyValue);
        frequencyTypeText = (TextView) rootView.findViewById(R.id.txtFrequencyType);
        frequencyUnitText = (TextView) rootView.findViewById(R.id.txtFrequencyHZ);
        muteCheckBox = (CheckBox) rootView.findViewById(R.id.checkboxMute);
        favoriteButton = (ImageView) rootView.findViewById(R.id.imgHeart);
        favoriteButton.setOnClickListener(eqClickListener);
        seekNextButton = (ImageView) rootView.findViewById(R.id.imgNext);
        seekPreviousButton = (ImageView) rootView.findViewById(R.id.imgPrevious);
        seekNextButton.setOnClickListener(eqClickListener);
        seekPreviousButton.setOnClickListener(eqClickListener);
        seekNextButton.setOnLongClickListener(seekLongClickListener);
        seekPreviousButton.setOnLongClickListener(seekLongClickListener);
        presetButton1 = (Button) rootView.findViewById(R.id.btn1);
        presetButton2 = (Button) rootView.findViewById(R.id.btn2);
        presetButton3 = (Button) rootView.findViewById(R.id.btn3);
        presetButton4 = (Button) rootView.findViewById(R.id.btn4);
        presetButton5 = (Button) rootView.findViewById(R.id.btn5);
        presetButton6 = (Button) rootView.findViewById(R.id.btn6);
        presetButtons.add(presetButton1);
        presetButtons.add(presetButton2);
        presetButtons.add(presetButton3);
        presetButtons.add(presetButton4);
        presetButtons.add(presetButton5);
        presetButtons.add(presetButton6);

        // Null buttons get no listener here and are left out of the preset dialog count.
        for (Button button : presetButtons) {
            if (button != null) {
                button.setOnClickListener(presetClickListener);
            }
        }

        TypeFaceUtil.applyTypeface(getContext(), presetText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), fmTopText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), frequencyText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), frequencyTypeText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), frequencyUnitText, TypeFaceUtil.TypeFaceMode.HelveticaBold);

        tuneSeekBar = (CircularSeekBar) rootView.findViewById(R.id.seekbarFMAM);
        tuneSeekBar.setOnSeekBarChangeListener(tuneSeekListener);

        nameText2 = (TextView) rootView.findViewById(R.id.txtName2);
        rssiText2 = (TextView) rootView.findViewById(R.id.txtSignalRSSI2);
        sourceText2 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source2);

        nameText3 = (TextView) rootView.findViewById(R.id.txtName3);
        rssiText3 = (TextView) rootView.findViewById(R.id.txtSignalRSSI3);
        sourceText3 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source3);

        nameText4 = (TextView) rootView.findViewById(R.id.txtName4);
        rssiText4 = (TextView) rootView.findViewById(R.id.txtSignalRSSI4);
        sourceText4 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source4);

        nameText5 = (TextView) rootView.findViewById(R.id.txtName5);
        rssiText5 = (TextView) rootView.findViewById(R.id.txtSignalRSSI5);
        sourceText5 = (TextView) rootView.findViewById(R.id.bluetooth_middleitem_source5);

        pageBtTitle = (TextView) rootView.findViewById(R.id.pagebt_topitem_title2);

        TypeFaceUtil.applyTypeface(getContext(), nameText2, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), rssiText2, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), sourceText2, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.applyTypeface(getContext(), nameText3, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), rssiText3, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), sourceText3, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.applyTypeface(getContext(), nameText4, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), rssiText4, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), sourceText4, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.applyTypeface(getContext(), nameText5, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), rssiText5, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), sourceText5, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        TypeFaceUtil.applyTypeface(getContext(), pageBtTitle, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        twsButton = (ImageButton) rootView.findViewById(R.id.bluetooth_item_bottom_twxBtn2);
        onlineButton = (ImageButton) rootView.findViewById(R.id.bluetooth_item_bottom_onlineBtn2);

        twsButton.setOnClickListener(eqClickListener);
        onlineButton.setOnClickListener(eqClickListener);

        // Sends 0x90 0x01 to the address saved when the overlay opened and marks a sync as
        // pending. While the unit still reports off, the next TWS button tap answers the pending
        // sync with 0x90 0x02.
        rootView.findViewById(R.id.tws_sync_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceManager.writeTwoBytes(TwsState.joinedAddress, (byte) 0x90, (byte) 0x01);
                TwsState.syncPending = true;
                twsPairingLayout.setVisibility(View.GONE);

            }
        });

        // Hides the overlay without sending anything; the saved address stays in TwsState.
        rootView.findViewById(R.id.tws_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                twsPairingLayout.setVisibility(View.GONE);
            }
        });

        // Flips twsDialogHidden and saves the opposite value under isTwsDlgShow, which the TWS
        // button reads with a default of true. The text label beside it runs the same toggle.
        twsDoNotShowButton = (ImageButton) rootView.findViewById(R.id.checkBox_btn);
        twsDoNotShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (twsDialogHidden) {

                    twsDialogHidden = false;
                    twsDoNotShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_noshow_n));
                    PrefUtil.put(getContext(), "isTwsDlgShow", true);
                } else {
                    twsDialogHidden = true;
                    twsDoNotShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_noshow_p));
                    PrefUtil.put(getContext(), "isTwsDlgShow", false);
                }

            }
        });

        rootView.findViewById(R.id.twspairingdonotshow_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (twsDialogHidden) {

                    twsDialogHidden = false;
                    twsDoNotShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_noshow_n));
                    PrefUtil.put(getContext(), "isTwsDlgShow", true);
                } else {
                    twsDialogHidden = true;
                    twsDoNotShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_noshow_p));
                    PrefUtil.put(getContext(), "isTwsDlgShow", false);
                }

            }
        });

        // First draw. With the initial mode 0, this shows the device list.
        updateSourceView(false);

        handler.sendEmptyMessageDelayed(1001, 1000L);

        return rootView;
    }

    public boolean isFmMode() {
        return fmMode;
    }

    /**
     * Mode buttons 1 to 15 send their number through setLightMode. The on/off button sends an
     * all-zero frame to turn the light off, or resends the last lightMode to turn it on. The
     * presets and colors tabs swap which layout is shown and which tab is highlighted.
     */
    private class LightControlListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int id = view.getId();

            switch (id) {

                case R.id.lightctlmode_btn1:
                    setLightMode(1);
                    break;
                case R.id.lightctlmode_btn2:
                    setLightMode(2);
                    break;
                case R.id.lightctlmode_btn3:
                    setLightMode(3);
                    break;
                case R.id.lightctlmode_btn4:
                    setLightMode(4);
                    break;
                case R.id.lightctlmode_btn5:
                    setLightMode(5);
                    break;
                case R.id.lightctlmode_btn6:
                    setLightMode(6);
                    break;
                case R.id.lightctlmode_btn7:
                    setLightMode(7);
                    break;
                case R.id.lightctlmode_btn8:
                    setLightMode(8);
                    break;
                case R.id.lightctlmode_btn9:
                    setLightMode(9);
                    break;
                case R.id.lightctlmode_btn10:
                    setLightMode(10);
                    break;
                case R.id.lightctlmode_btn11:
                    setLightMode(11);
                    break;
                case R.id.lightctlmode_btn12:
                    setLightMode(12);
                    break;
                case R.id.lightctlmode_btn13:
                    setLightMode(13);
                    break;
                case R.id.lightctlmode_btn14:
                    setLightMode(14);
                    break;
                case R.id.lightctlmode_btn15:
                    setLightMode(15);
                    break;
                case R.id.lightctlmode_onoff_btn:
                    if (lightOn) {
                        lightOn = false;
                        lightOnOffButton.setImageDrawable(context.getResources().getDrawable(R.drawable.lightonoff_on_n));
                        if (currentMode >= 3) {
                            BleDevice device = deviceManager.getCurrentDevice();
                            String addr = device != null ? device.getAddress() : "";
                            deviceManager.sendLightFrame(addr, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0);
                        } else {
                            deviceManager.sendLightFrame((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0);
                        }
                    } else {
                        setLightMode(lightMode);
                    }

                    break;

                case R.id.lightPresets_Btn:
                    // The presets tab highlights itself by swapping backgrounds and records
                    // lightPresetsShown.
                    if (currentMode != 8) {
                        lightPresetsShown = true;
                        presetsButton.setBackgroundResource(R.color.transparent);
                        colorsButton.setBackgroundResource(R.color.silver);
                        colorsLayout.setVisibility(View.GONE);
                        presetsLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    // in mode 8 the colors page is shown instead
                case R.id.lightColors_Btn:
                    lightPresetsShown = false;
                    presetsButton.setBackgroundResource(R.color.silver);
                    colorsButton.setBackgroundResource(R.color.transparent);
                    presetsLayout.setVisibility(View.GONE);
                    colorsLayout.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A source chosen from the popup asks the current device for its volume and jumps to that
     * source's main page. updateSourceView(false) then writes the source into the stored status.
     */
    @Subscribe
    public void onHandleEventSourceSwitch2(EventSourceSwitch2 eventSourceSwitch2) {
        BleDevice currentDevice = deviceManager.getCurrentDevice();

        switch (eventSourceSwitch2.sourceEvent) {
            case bluetooth:
                if (currentDevice != null) {
                    deviceManager.requestVolume(currentDevice.getAddress());
                }
                currentMode = 3;
                updateSourceView(false);
                break;

            case fm:
                if (currentDevice != null) {
                    deviceManager.requestVolume(currentDevice.getAddress());
                }
                currentMode = 6;
                updateSourceView(false);
                break;

            case auxin:
                if (currentDevice != null) {
                    deviceManager.requestVolume(currentDevice.getAddress());
                }
                currentMode = 12;
                updateSourceView(false);
                break;

            case usbPlayer:
                if (currentDevice != null) {
                    deviceManager.requestVolume(currentDevice.getAddress());
                }
                currentMode = 9;
                updateSourceView(false);
                break;
        }

    }


    @Subscribe
    public void onEventShowEzplayTips2(EventShowEzplayTips eventShowEzplayTips) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventItemControlled(EventItemControlled eventItemControlled) {
    }

    /**
     * Shows the pairing overlay with the "don't show" icon reset; the saved preference is not
     * changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartTwsPairingEvent(EventStartTwsPairing eventStartTwsPairing) {
        twsDialogHidden = false;
        twsDoNotShowButton.setImageDrawable(context.getResources().getDrawable(R.drawable.tws_noshow_n));
        twsPairingLayout.setVisibility(View.VISIBLE);        //  show tws dialog
    }

    /**
     * Opens the page for the current device's stored source: FM gives 6, USB 9, AUX 12, anything
     * else 3. With no current device nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartSingleControlledDeviceMainFragmentEvent2(EventStartSingleControlledDeviceMainFragment2 eventStartSingleControlledDeviceV2) {
        BleDevice device = deviceManager.getCurrentDevice();
        if (device != null) {
            MonsterStoredDataStatus.MSDSSourceMode sourceMode = device.getStoredDataStatus().getSourceMode();
            if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM) {
                currentMode = 6;
            } else if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                currentMode = 9;
            } else if (sourceMode == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin) {
                currentMode = 12;
            } else {
                currentMode = 3;
            }

            updateSourceView(false);
        }
    }

    /**
     * Adds the listeners that onPause removes, refreshes the dial from the device and clears the
     * heart. The registration check avoids subscribing to EventBus twice. In mesh mode it also
     * turns the mesh timer on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        deviceManager.addConnectionListener(connectionListener);
        deviceManager.addDeviceListener(statusListener);
        deviceManager.addDataListener(deviceDataListener);

        updateFrequencyView();

        favoriteButton.setSelected(false);
        if (deviceManager.isMeshMode()) {
            ((MeshManager) deviceManager.getController()).setTimer3Enabled(true);
        }
    }

    /**
     * Sets up state that onCreateView and the listeners depend on: the context used for every
     * resource lookup, the handler, the tab fragment for message 101, and a cleared TWS sync flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        TwsState.syncPending = false;

        tabFragment = new TabMainFragment();

        handler = new FragmentHandler(this);
    }

    /**
     * Undoes onResume: unregisters from EventBus, drops the connection, device, scan and data
     * listeners, and stops scanning outside mesh mode. In mesh mode it closes the progress dialog,
     * drops the mesh read listener and turns the timer off.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        deviceManager.removeConnectionListener(connectionListener);
        deviceManager.removeDeviceListener(statusListener);
        deviceManager.removeScanListener(gattListener);

        if (!deviceManager.isMeshMode()) {
            deviceManager.stopScan();
        }

        if (deviceManager.isMeshMode()) {
            Logger.log("unregisterMeshReadConfigListener");
            dismissProgressDialog();
            deviceManager.getMeshController().removeMeshReadListener(meshListener);
        }

        deviceManager.removeDataListener(deviceDataListener);
        if (deviceManager.isMeshMode()) {
            ((MeshManager) deviceManager.getController()).setTimer3Enabled(false);
        }

    }

    /**
     * Returns the activity saved in onCreate instead of the framework value, so calls made before
     * onCreate get null.
     */
    @Override
    public Context getContext() {
        return context;
    }
}
