/*
 * Hosts a four-tab speaker screen: an EQ/source tab, an FM/AM radio tab, a NOAA tab and a lighting
 * tab, all loaded once as child fragments in tabFragments and switched with showHideFragment. Taps
 * on the toolbar, button row and icon row, EventBus source-switch events and the Back key all
 * route into showEqSource, showRadio, showNoaa or showLighting, and each of these records
 * currentTab. The radio and NOAA paths also write the new mode and frequency to the current
 * BleDevice. A master volume slider with +/- buttons sends volume through setVolume and is
 * refreshed from the device's stored status whenever a volume notification arrives for the current
 * device. EventBus registration and the BLE data listener are tied to onSupportVisible and
 * onSupportInvisible.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.event.StartShowEQFragmentEvent;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lib.popup.BasePopup;

public class RR4MainFragment extends SupportFragment {
    private MonsterBleManager bleController = MonsterBleManager.getInstance();
    private int currentTab;
    private TextView backLabel;
    private TextView modeTitle;
    private ImageView settingsButton;
    private SettingsPopupMenu settingsMenu;
    private TextView masterVolumeLabel;
    private MultiSlider volumeSlider;
    private Button groupButton;
    private Button equalizerButton;
    private Button lightingButton;
    private Button sourceButton;
    private ImageView clockIcon;
    private ImageView radioIcon;
    private ImageView eqIcon;
    private ImageView lightingIcon;
    private ImageView sourceIcon;
    private ImageView volumeAddButton;
    private ImageView volumeSubButton;
    private Context context;
    /**
     * Slots are fixed by onCreateView: 0 EQ/source, 1 FM/AM, 2 NOAA, 3 lighting; showRadio casts
     * slot 1 to FMAMFragment.
     */
    private SupportFragment tabFragments[] = new SupportFragment[4];
    /**
     * Built on the first source tap and reused after that.
     */
    private BasePopup sourceMenu;

    /**
     * Back label, group and lighting buttons fall through to pop() after the shared step. Every
     * other branch returns early. A view not listed here does nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backLabel) {
                // Only animates; the back label then falls through to pop() with no stored index.
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
            } else if (v == settingsButton) {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                settingsMenu.showPopupWindow(v);
                return;
            } else if (v == sourceButton || v == sourceIcon) {
                if (sourceMenu == null) {
                    // The popup is created lazily with the activity, so later taps reuse the same
                    // instance.
                    sourceMenu = new SourceSwitchPopup(_mActivity);
                }
                sourceMenu.showPopupWindow(v);
                return;
            }
            else if (v == equalizerButton || v == eqIcon) {
                showEqSource();
                return;
            }
            else if (v == radioIcon) {
                // The radio icon always opens the FM band; AM is reached only through an
                // EventSourceSwitch event.
                showRadio(true);
                return;
            }
            else if (v == groupButton || v == clockIcon) {
                // Group and the lighting button differ only in the index stored under
                // "tabMainShowFragmentIndex" (0 and 1) before pop() runs.
                PrefUtil.put(getContext(), "tabMainShowFragmentIndex", 0);
            }
            else if (v == lightingButton || v == lightingIcon) {
                // The lighting icon switches to the local lighting tab, while the lighting button
                // goes through the stored index and pop().
                if (v == lightingIcon)
                {
                    showLighting();
                    return;
                }
                else {
                    PrefUtil.put(getContext(), "tabMainShowFragmentIndex", 1);
                }
            }
            else {
                return;
            }
            // Reached only by the back label, the group button, the clock icon and the lighting
            // button.
            pop();
        }
    };

    /**
     * Steps the slider by one per tap and sends the new value; both volume buttons share this
     * listener.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Disabling the view for the length of the click animation blocks taps that
                    // repeat faster than the animation.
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

            int value = volumeSlider.getProgress();
            boolean shouldUpdate = false;
            // Bounded by the slider's range: at the maximum a tap on + changes nothing and sends
            // nothing, and at the minimum the same holds for −.
            if (v == volumeAddButton && value < volumeSlider.getMax()){
                shouldUpdate = true;
                value ++;
            }
            else if (v == volumeSubButton && value > volumeSlider.getMin()){
                shouldUpdate = true;
                value --;
            }

            if (shouldUpdate){
                // The device is told first; the slider is moved afterwards to match, whichever
                // branch setVolume took.
                setVolume(value);
                volumeSlider.setProgress(value);
            }
        }
    };

    /**
     * Called from the +/- buttons and from the slider when a drag ends, so either path may pop
     * this fragment.
     */
    private void setVolume(int value)
    {
        BleDevice bleDevice = bleController.getCurrentDevice();

        // With no current device the address stays empty and that empty address is what the
        // manager receives.
        String bleAddress = "";
        if (bleDevice != null)
        {
            bleAddress = bleDevice.getAddress();
        }

        // For these connectCount values, when the current device is not nearby, the value is not
        // sent: the device's volume is only read back (requestVolume), and pop() runs afterwards.
        if ((GroupFragment.connectCount == 2 || GroupFragment.connectCount == 5 || GroupFragment.connectCount == 6 || GroupFragment.connectCount == 9) && !MonsterBleManager.isNearbyDevice(bleDevice))
        {
            bleController.requestVolume(bleAddress);
            this.pop();
        }
        else
        {
            // The cast keeps only the low 8 bits, so values above 127 reach the manager as
            // negative bytes with the same bit pattern.
            bleController.setVolume(bleAddress, (byte) value);
        }
    }

    /**
     * Clears all four icons, then selects one and sets the toolbar title: 0 radio, 1 clock, 2 EQ,
     * 3 lighting. These positions do not match the tabFragments slots; the EQ tab is slot 0 but
     * position 2 here. Any other value leaves every icon cleared and the title unchanged.
     */
    private void updateTabSelection(int pos) {
        clockIcon.setSelected(false);
        radioIcon.setSelected(false);
        eqIcon.setSelected(false);
        lightingIcon.setSelected(false);

        if (pos == 1) {
            clockIcon.setSelected(true);
            modeTitle.setText(R.string.decora_toolbar_title_clock);
        } else if (pos == 0) {
            radioIcon.setSelected(true);
            modeTitle.setText(R.string.decora_toolbar_title_radio);
        } else if (pos == 2) {
            eqIcon.setSelected(true);
            modeTitle.setText((MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600() || MonsterBleManager.getInstance().isRR360())? R.string.decora_toolbar_title_eq : R.string.decora_toolbar_title_eq);
        } else if (pos == 3) {
            lightingIcon.setSelected(true);
            modeTitle.setText(R.string.decora_toolbar_title_lighting);
        }
    }

    /**
     * Also the target of Back from any other tab and of the bluetooth and auxin source events.
     */
    private void showEqSource() {
        updateTabSelection(2);
        showHideFragment(tabFragments[0]);
        currentTab = 0;
    }

    private void showLighting() {
        // The static flag on TBLightFragment is set before the fragment is shown, so the lighting
        // tab sees it as it becomes visible.
        TBLightFragment.useAltLightMode = true;
        updateTabSelection(3);
        showHideFragment(tabFragments[3]);
        currentTab = 3;
    }

    /**
     * Switches the device into NOAA mode only if it is not already in it, then shows the NOAA tab,
     * whether or not a device is connected.
     */
    private void showNoaa() {
        BleDevice dev = bleController.getCurrentDevice();
        if (dev != null) {
            MonsterStoredDataStatus storedDataStatus = dev.getStoredDataStatus();
            MonsterStoredDataStatus.MSDSRadioMode mode = storedDataStatus.getRadioMode();
            if (mode != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeNOAA) {
                int frequency = storedDataStatus.getNoaaChannel();
                // A stored channel of 0 is sent as 1.
                if (frequency == 0) {
                    frequency = 1;
                }

                bleController.setNoaaChannel(dev.getAddress(), frequency);
                // system_state command: mode byte, then the value as big-endian 16 bits
                byte data[] = new byte[4];
                data[0] = (byte) 0x86;
                // Example: channel 5 gives data {0x86, 0x00, 0x05, 0}.
                frequency &= 0xFFFF;
                data[1] = (byte) ((frequency >> 8) & 0xFF);
                data[2] = (byte) (frequency & 0xFF);
                data[3] = 0;

                dev.storeData(MonsterGattServiceAttr.system_state, data, MonsterDataActionType.DATA_WRITE);
            }
        }
        showHideFragment(tabFragments[2]);
        currentTab = 2;

    }

    /**
     * Selects the radio icon and, if the device is not already on the requested band, sends that
     * band's stored frequency and then writes the mode and frequency to system_state. FMAMFragment
     * is told which band to show in either case.
     */
    private void showRadio(boolean isFM) {
        updateTabSelection(0);
        BleDevice dev = bleController.getCurrentDevice();
        if (dev != null) {
            MonsterStoredDataStatus storedDataStatus = dev.getStoredDataStatus();
            byte data[] = new byte[4];
            boolean modeChanged = false;
            int frequency = 875;
            if (isFM) {
                // Already on FM means nothing is sent; the fragment is still shown with FM
                // selected.
                if (storedDataStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                    data[0] = (byte) 0x84;
                    frequency = storedDataStatus.getFmFrequency();
                    bleController.setFmFrequency(dev.getAddress(), frequency);
                    modeChanged = true;
                }
            } else {
                if (storedDataStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM) {
                    data[0] = (byte) 0x85;
                    frequency = dev.getStoredDataStatus().getAmFrequency();
                    bleController.setAmFrequency(dev.getAddress(), frequency);
                    modeChanged = true;
                }
            }
            if (modeChanged) {
                // Example: an FM frequency of 1015 is 0x03F7, so data becomes {0x84, 0x03, 0xF7,
                // 0x00}.
                frequency &= 0xFFFF;
                data[1] = (byte)((frequency >> 8) & 0xFF);
                data[2] = (byte) (frequency & 0xFF);
                data[3] = 0x00;

                dev.storeData(MonsterGattServiceAttr.system_state, data, MonsterDataActionType.DATA_WRITE);
            }
        }

        // Works only while slot 1 holds an FMAMFragment, as both branches of onCreateView arrange.
        FMAMFragment fragment = (FMAMFragment) tabFragments[1];
        currentTab = 1;
        fragment.setFmSelected(isFM);
        showHideFragment(fragment);
    }

    /**
     * Reads the volume from the device's stored status and not from the radio; with no current
     * device the slider keeps its position.
     */
    private void refreshVolumeSlider()
    {
        BleDevice dev = bleController.getCurrentDevice();
        if (dev == null)
        {
            return;
        }

        MonsterStoredDataStatus storedDataStatus = dev.getStoredDataStatus();
        volumeSlider.setProgress(storedDataStatus.getVolume());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must supply every view id looked up below, because the code that follows
        // treats them as one.
        View rootView = inflater.inflate(MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600() || MonsterBleManager.getInstance().isRR360()? R.layout.fragment_rr270main : R.layout.fragment_rr4main, container, false);


        backLabel = rootView.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeface(getContext(), backLabel, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        backLabel.setOnClickListener(tabClickListener);
        modeTitle = rootView.findViewById(R.id.toolbarTxtMode);

        settingsButton = rootView.findViewById(R.id.toolbarSettings);
        settingsButton.setOnClickListener(tabClickListener);
        masterVolumeLabel = rootView.findViewById(R.id.txtMasterVolume);
        masterVolumeLabel.setText(R.string.volume);

        // Uses the context field set in onCreate, which the lifecycle runs before onCreateView.
        TypeFaceUtil.applyTypeface(context, masterVolumeLabel, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        groupButton = rootView.findViewById(R.id.fourBtnGroup);
        equalizerButton = rootView.findViewById(R.id.fourBtnEqualizer);
        lightingButton = rootView.findViewById(R.id.fourBtnLighting);
        sourceButton = rootView.findViewById(R.id.fourBtnSource);
        groupButton.setOnClickListener(tabClickListener);
        equalizerButton.setOnClickListener(tabClickListener);
        lightingButton.setOnClickListener(tabClickListener);
        sourceButton.setOnClickListener(tabClickListener);

        clockIcon = rootView.findViewById(R.id.imgClock);
        radioIcon = rootView.findViewById(R.id.imgRadio);
        eqIcon = rootView.findViewById(R.id.imgEQ);
        lightingIcon = rootView.findViewById(R.id.imgLighting);
        sourceIcon = rootView.findViewById(R.id.imgSource);
        clockIcon.setOnClickListener(tabClickListener);
        radioIcon.setOnClickListener(tabClickListener);
        eqIcon.setOnClickListener(tabClickListener);
        lightingIcon.setOnClickListener(tabClickListener);
        sourceIcon.setOnClickListener(tabClickListener);

        volumeSubButton = rootView.findViewById(R.id.volumeSub);
        volumeSubButton.setOnClickListener(volumeClickListener);

        volumeAddButton = rootView.findViewById(R.id.volumeAdd);
        volumeAddButton.setOnClickListener(volumeClickListener);


        volumeSlider = rootView.findViewById(R.id.multiSlider);

        // The volume is sent only when a drag ends, not on every step, so a drag causes one write.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.debug("all volume onStopTrackingTouch value = " + value);
                setVolume(value);
            }
        });
        // The initial title and icon are always the EQ ones, even when a different tab is restored
        // below.
        updateTabSelection(2);
        TBLightFragment.useAltLightMode = true;
        settingsMenu = new SettingsPopupMenu(_mActivity, true);
        // On first creation the four children are built and loaded with slot 0 visible. On
        // recreation the existing children are looked up by class instead, so duplicates are not
        // added.
        if (savedInstanceState == null) {
            tabFragments[0] = new RR4EQSourceFragment();
            tabFragments[1] = new FMAMFragment();
            tabFragments[2] = new NOAAFragment();
            tabFragments[3] = new TBLightFragment();
            loadMultipleRootFragment(R.id.fl_container, 0,
                    tabFragments[0], tabFragments[1], tabFragments[2], tabFragments[3]);
            currentTab = 0;

            // The speaker configuration entry is hidden only on first creation; a recreated
            // fragment skips this branch.
            if (MonsterBleManager.getInstance().isSpecialModel()){
                settingsMenu.setConfigureSpeakersVisibility(View.GONE);
            }
        } else {
            // Restore the fragments' instance
            tabFragments[0] = findChildFragment(RR4EQSourceFragment.class);
            tabFragments[1] = findChildFragment(FMAMFragment.class);
            tabFragments[2] = findChildFragment(NOAAFragment.class);
            tabFragments[3] = findChildFragment(TBLightFragment.class);
            // Reads the value saved by onSaveInstanceState, or 0 if the key is absent.
            currentTab = savedInstanceState.getInt("currentTab", 0);
        }
        return rootView;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Any tab other than EQ/source consumes Back and returns to that tab; only from the
        // EQ/source tab does Back reach the default handling.
        if (currentTab != 0) {
            showEqSource();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("rr4main-->onSupportVisible");
        // The check is needed because EventBus throws when the same subscriber registers twice,
        // and visibility callbacks can repeat.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        // Paired with removeDataListener in onSupportInvisible, so volume updates arrive only
        // while this screen is visible.
        bleController.addDataListener(bleListener);
        refreshVolumeSlider();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", currentTab);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("rr4main-->onSupportInvisible");
        EventBus.getDefault().unregister(this);
        bleController.removeDataListener(bleListener);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * No thread mode is given, so the view changes run on whichever thread posts the event, unlike
     * the MAIN handler below.
     */
    @Subscribe
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {

        switch (event.sourceEvent) {
            // Bluetooth and aux-in share the EQ/source tab.
            case bluetooth:
            case auxin:
                showEqSource();
                break;
            case fm:
                showRadio(true);
                break;
            case am:
                showRadio(false);
                break;
            case noaa:
                showNoaa();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(StartShowEQFragmentEvent event) {
        showEqSource();
    }

    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr characteristic, byte[] value, int status, MonsterDataActionType dataActionType) {
            Logger.debug("bleAddress = " + bleAddress + ", attr = " + characteristic + ", value = " +  AppUtil.bytesToHex(value) + ", type = " + dataActionType);
            // Drops callbacks with no characteristic or address, those when no device is current,
            // and those for any other device address.
            if (characteristic == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }
            BleDevice dev = bleController.getCurrentDevice();
            if (dev == null) {
                return;
            }
            if (!bleAddress.equals(dev.getAddress())) {
                return;
            }
            if (characteristic == MonsterGattServiceAttr.volume){
                // The callback thread is not assumed to be the UI thread, so the slider update is
                // posted to it.
                _mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshVolumeSlider();
                    }
                });
            }
        }
    };
}
