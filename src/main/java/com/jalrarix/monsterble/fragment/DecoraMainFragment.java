/*
 * Runs the main Decora screen: four tab fragments under a shared toolbar, a source-switch popup,
 * and volume controls that stay in step with the connected speaker over BLE. onCreateView builds
 * the child fragments (or finds them again after a restore), and selectTab and updateTabUi keep
 * the shown child, the highlighted icon and the title matching selectedTab. Volume flows both
 * ways: the +/- icons and the end of a slider drag send values through sendVolume, while
 * bleListener and refreshVolumeUi copy the device's stored volume level back onto the slider. The
 * BLE listener and the EventBus subscription are both added in onSupportVisible and removed in
 * onSupportInvisible, so the event handlers for alarm clicks, source switches and EQ requests act
 * only while the screen is visible. getContext is overridden to return the activity captured in
 * onCreate, so it returns null before that call.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.event.StartShowEQFragmentEvent;
import com.jalrarix.monsterble.event.IntValueEvent;
import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import lib.util.common.Logger;

import io.apptik.widget.MultiSlider;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DecoraMainFragment extends SupportFragment {
    /**
     * The hosting activity, captured in onCreate. getContext() returns it and the volume click
     * animation loads from it.
     */
    private Context context;

    private TextView titleText;
    private TextView backButton;
    private ImageView clockIcon;
    private ImageView radioIcon;
    private ImageView eqIcon;
    private ImageView lightingIcon;
    private ImageView sourceIcon;
    private ImageView volumeSubIcon;
    private ImageView volumeAddIcon;
    private MultiSlider volumeSlider;

    private DecoraAlarmFragment alarmFragment;
    private lib.popup.BasePopup sourcePopup;

    /**
     * Children in tab order: 0 clock, 1 radio, 2 EQ/source, 3 lighting. This order must match the
     * indices used by selectTab, updateTabUi and the restore lookups in onCreateView.
     */
    private SupportFragment[] tabFragments = new SupportFragment[4];

    /**
     * Index of the tab shown now. It is saved under "selectedTab" and read back in onCreateView
     * after a restore.
     */
    private int selectedTab;

    private MonsterBleManager bleManager = MonsterBleManager.getInstance();

    /**
     * One listener serves the back button, the four tab icons and the source icon, telling them
     * apart by view identity. The source popup is built on the first tap and reused after that.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickView) {
            if (clickView == backButton) {
                clickView.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.anim_view_click));
                pop();
            } else if (clickView == clockIcon) {
                selectTab(0);
            } else if (clickView == radioIcon) {
                selectTab(1);
            } else if (clickView == eqIcon) {
                selectTab(2);
            } else if (clickView == lightingIcon) {
                selectTab(3);
            } else if (clickView == sourceIcon) {
                if (sourcePopup == null) {
                    sourcePopup = new SourceSwitchPopup(_mActivity);
                }
                sourcePopup.showPopupWindow(clickView);
            }
        }
    };

    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The view is disabled from the start to the end of the click animation, so taps made
            // while it plays are not delivered.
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
                public void onAnimationRepeat(Animation animotion) {
                }
            });

            // The volume moves one step and only inside the slider's own range. For example, with
            // progress 10 and max 10 the add tap changes nothing and sends nothing, while a sub
            // tap sends 9 and then moves the slider to 9.
            boolean updated = false;
            int oldValue = volumeSlider.getProgress();
            int newValue = oldValue;

            if (view == volumeAddIcon) {
                if (oldValue < volumeSlider.getMax()) {
                    newValue = oldValue + 1;
                    updated = true;
                }
            } else if (view == volumeSubIcon) {
                if (oldValue > volumeSlider.getMin()) {
                    newValue = oldValue - 1;
                    updated = true;
                }
            }

            if (updated) {
                sendVolume(newValue);
                volumeSlider.setProgress(newValue);
            }
        }
    };

    /**
     * BLE callbacks are ignored unless the attribute is volume. The slider is then set on the UI
     * thread from the notifying device's stored status, not from the raw bytes, and nothing
     * happens if no profile matches that address.
     */
    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(final String address, MonsterGattServiceAttr attr, byte[] data, int len, final MonsterDataActionType actionType) {
            if (attr == null) {
                return;
            }
            if (attr == MonsterGattServiceAttr.volume) {
                _mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleDevice targetDevice = bleManager.getProfileById(address);
                        if (targetDevice == null) {
                            return;
                        }
                        MonsterStoredDataStatus targetStoredDataStatus = targetDevice.getStoredDataStatus();
                        volumeSlider.setProgress(targetStoredDataStatus.getVolumeLevel());
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_decora_main, container, false);

        titleText = (TextView) view.findViewById(R.id.toolbarTxtMode);

        backButton = (TextView) view.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeface(getContext(), backButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        backButton.setOnClickListener(tabClickListener);

        clockIcon = (ImageView) view.findViewById(R.id.imgClock);
        radioIcon = (ImageView) view.findViewById(R.id.imgRadio);
        eqIcon = (ImageView) view.findViewById(R.id.imgEQ);
        lightingIcon = (ImageView) view.findViewById(R.id.imgLighting);
        sourceIcon = (ImageView) view.findViewById(R.id.imgSource);

        clockIcon.setOnClickListener(tabClickListener);
        radioIcon.setOnClickListener(tabClickListener);
        eqIcon.setOnClickListener(tabClickListener);
        lightingIcon.setOnClickListener(tabClickListener);
        sourceIcon.setOnClickListener(tabClickListener);

        volumeSubIcon = (ImageView) view.findViewById(R.id.volumeSub);
        volumeSubIcon.setOnClickListener(volumeClickListener);

        volumeAddIcon = (ImageView) view.findViewById(R.id.volumeAdd);
        volumeAddIcon.setOnClickListener(volumeClickListener);

        volumeSlider = (MultiSlider) view.findViewById(R.id.multiSlider);
        // Only the stop of a drag writes the volume; its start leaves the slider value unsent.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
            }

            @Override
            public void onStopTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);
                sendVolume(value);
            }
        });

        // On a fresh start the four children are created and loaded with index 0 shown. After a
        // restore the system has already re-created them, so they are looked up by class, and the
        // saved tab (default 0) is only applied to the toolbar.
        if (savedInstanceState == null) {
            tabFragments[0] = new DecoraClockFragment();
            tabFragments[1] = new FMAMFragment();
            tabFragments[2] = new DecoraEQSourceFragment();
            tabFragments[3] = new TBLightFragment();

            loadMultipleRootFragment(R.id.fl_container, 0,
                    tabFragments[0], tabFragments[1], tabFragments[2], tabFragments[3]);

            selectedTab = 0;
            updateTabUi(selectedTab);
        } else {
            tabFragments[0] = findChildFragment(DecoraClockFragment.class);
            tabFragments[1] = findChildFragment(FMAMFragment.class);
            tabFragments[2] = findChildFragment(DecoraEQSourceFragment.class);
            tabFragments[3] = findChildFragment(TBLightFragment.class);
            selectedTab = savedInstanceState.getInt("selectedTab", 0);
            updateTabUi(selectedTab);
        }

        return view;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        Logger.log("decora main -->onSupportVisible");

        // The listener added here is removed in onSupportInvisible(), so volume notifications
        // reach the slider only between the two calls.
        bleManager.addDataListener(bleListener);

        // Catches up with any volume change made while the listener was detached.
        refreshVolumeUi();

        // Subscribing is conditional here but the bus call in onSupportInvisible() is not.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anything that runs before this point sees a null context, including getContext().
        context = _mActivity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();

        Logger.log("decora main -->onSupportInvisible");

        // Detaching here stops event handlers and BLE updates from reaching views while the screen
        // is hidden.
        EventBus.getDefault().unregister(this);
        bleManager.removeDataListener(bleListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventAlarmClick(IntValueEvent event) {
        int value = event.getValue();
        if (value >= 0 && value <= 5) {
            if (alarmFragment == null) {
                alarmFragment = new DecoraAlarmFragment();
            }
            alarmFragment.setAlarmNumber(value + 1);
            start(alarmFragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {
        // The bluetooth and auxin sources both bring up the EQ/source tab (index 2). Every other
        // source leaves the tab unchanged.
        switch (event.sourceEvent) {
            case bluetooth: {
                selectTab(2);
            }
            break;
            case auxin: {
                selectTab(2);
            }
            break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(StartShowEQFragmentEvent e) {
        selectTab(2);
    }

    @Override
    public android.content.Context getContext() {
        return context;
    }

    /**
     * Ignores indices outside 0 to 3 and re-selecting the current tab. selectedTab is updated
     * before updateTabUi and the radio check, so both see the new index.
     */
    private void selectTab(int tabIndex) {
        if (tabIndex < 0 || tabIndex >= 4) {
            return;
        }
        if (selectedTab == tabIndex) {
            return;
        }
        showHideFragment((ISupportFragment) tabFragments[tabIndex]);

        selectedTab = tabIndex;
        updateTabUi(tabIndex);

        if (selectedTab == 1) {
            sendRadioState();
        }
    }

    /**
     * Clears all four icons first, so exactly one icon is highlighted for any index from 0 to 3.
     * For any other index none is highlighted and the title is left as it was.
     */
    private void updateTabUi(int tabIndex) {
        clockIcon.setSelected(false);
        radioIcon.setSelected(false);
        eqIcon.setSelected(false);
        lightingIcon.setSelected(false);

        if (tabIndex == 0) {
            clockIcon.setSelected(true);
            titleText.setText(R.string.decora_toolbar_title_clock);
        } else if (tabIndex == 1) {
            radioIcon.setSelected(true);
            titleText.setText(R.string.decora_toolbar_title_radio);
        } else if (tabIndex == 2) {
            eqIcon.setSelected(true);
            titleText.setText(R.string.decora_toolbar_title_eq);
        } else if (tabIndex == 3) {
            lightingIcon.setSelected(true);
            titleText.setText(R.string.decora_toolbar_title_lighting);
        }
    }

    /**
     * Runs when the radio tab opens. If the stored radio mode is anything other than FM, it
     * re-sends the stored FM frequency and stores a 4-byte system_state write: a fixed first byte,
     * the low 16 bits of the frequency high byte first, then 0. For example, frequency 10270
     * (0x281E) gives bytes 1 and 2 of 0x28 and 0x1E.
     */
    private void sendRadioState() {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice == null) {
            return;
        }
        MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();
        if (status.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
            byte[] system_state = new byte[4];
            system_state[0] = (byte) 0x84;
            int value = status.getFmFrequency();
            bleManager.setFmFrequency(bleDevice.getAddress(), value);
            value &= 0xffff;
            system_state[1] = (byte) ((value >> 8) & 0xff);
            system_state[2] = (byte) (value & 0xff);
            system_state[3] = 0;
            bleDevice.storeData(MonsterGattServiceAttr.system_state, system_state, MonsterDataActionType.DATA_WRITE);
        }
    }

    /**
     * With no current device the address passed is an empty string. The cast keeps only the low 8
     * bits, so values above 127 become negative (200 becomes -56).
     */
    private void sendVolume(int volume) {
        BleDevice ble = bleManager.getCurrentDevice();
        String sendTargetAddress = "";
        if (ble != null) {
            sendTargetAddress = ble.getAddress();
        }
        bleManager.setVolume(sendTargetAddress, (byte) volume);
    }

    /**
     * Prefers the current device and falls back to the connected one. If neither exists, the
     * slider keeps its value.
     */
    private void refreshVolumeUi() {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice == null) {
            bleDevice = bleManager.getConnectedDevice();
            if (bleDevice == null) {
                return;
            }
        }
        MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();
        volumeSlider.setProgress(status.getVolumeLevel());
    }
}
