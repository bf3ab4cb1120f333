/*
 * Runs a screen with two child tabs (held in tabFragments, index 0 and 1), a toolbar that cycles
 * between them and opens source and settings popups, and, for the isRR270/isPAX600/isRR360 models,
 * a brightness slider with min and max buttons. onCreate sets the context and FragmentHandler,
 * then onCreateView inflates one of two layouts and either creates the tabs or finds the restored
 * ones. onSupportVisible registers for EventBus events and applies a tab index requested through
 * preferences; for those three models it also attaches protocolListener and replays the device's
 * stored light settings. Slider and button changes go out through sendBrightness, while incoming
 * light_set frames and the delayed handler message move the slider back. onSupportInvisible undoes
 * the registration and the listener, and bus events pop the screen, reset it to tab 0, open a
 * per-model device screen or confirm ungrouping.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.AddSpeakersEvent;
import com.jalrarix.monsterble.event.ConfigureSpeakersEvent;
import com.jalrarix.monsterble.event.ShowPopupMusicSelectEvent;
import com.jalrarix.monsterble.event.StartSingleControlledDeviceMainFragmentEvent;
import com.jalrarix.monsterble.event.UngroupFromMenuEvent;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lib.popup.BasePopup;

/**
 * Main fragment with tabs for speakers and lighting.
 */
public class TabMainFragment extends SupportFragment {
    /**
     * Cached manager reference used for light frames, device lookups and listener registration.
     */
    private MonsterBleManager protocol = MonsterBleManager.getInstance();
    /**
     * Settings popup, rebuilt in each onCreateView; switchTab and onHandleEventConfigureSpeakers
     * toggle its configure-speakers entry.
     */
    private SettingsPopupMenu bottomBar;
    /**
     * Set in onCreate and returned by the getContext override, so everything calling getContext()
     * gets the hosting activity.
     */
    private Context context;
    /**
     * Created in onCreate; onSupportVisible posts message 10 to it to move the slider after stored
     * settings are replayed.
     */
    private FragmentHandler handler;

    // Light settings sent together with the brightness
    private int effect = 9;
    /**
     * The colour and white fields are not reassigned in this class, so every frame from
     * sendBrightness carries these starting values.
     */
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    /**
     * Goes into the frame slot that applyStoredStatus fills with the tint value, whose zero
     * fallback there is also 2.
     */
    private int whiteLevel = 2;
    // Last brightness sent, compared against when the slider is released
    private int progressTemp;

    // Tab Fragments
    private SupportFragment[] tabFragments = new SupportFragment[2];
    /**
     * Switch-button labels for the standard layout, indexed by the tab a further tap would show.
     */
    private final int[] tabTitles = new int[]{R.string.tab_group, R.string.tab_lighting};
    /**
     * Labels for the three-model layout: the switch button shows the next tab's entry and modeText
     * shows the current tab's entry.
     */
    private final int[] tabSubtitles = new int[]{R.string.btn_speaker, R.string.ezplay_master_lighting};
    /**
     * Index of the visible tab, kept at 0 or 1 by wrapping; switchTab and the event handlers read
     * it to know which tab to hide.
     */
    private int currentIndex;

    // Single controlled device fragments, created lazily
    private SupportFragment decoraFragment;
    /**
     * Each getter below creates its fragment once and then returns the same instance on every
     * later start().
     */
    private SupportFragment rr4Fragment;
    private SupportFragment paFragment;

    // Toolbar views
    private Button switchSourceButton;
    private Button switchFragmentButton;
    /**
     * Created on the first source-button tap and reused afterwards.
     */
    private BasePopup sourcePopupMenu;
    private ImageView settingsImage;
    private View layoutBtn;
    private View titleView;
    private TextView backText;
    private TextView modeText;
    /**
     * The brightness views and modeText exist only when onCreateView inflates the three-model
     * layout; the listeners, protocolListener and message 10 that touch them are reached only
     * under that same model check.
     */
    private ImageView brightnessAddImage;
    private ImageView brightnessSubImage;
    private MultiSlider brightnessSlider;

    // Periodically reconnects the pending group device
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 0x757 is acted on; any other code is ignored and does not
            // reschedule.
            if (msg.what != 0x757) {
                return;
            }
            // When a pending group device is set but not nearby, its stored config is cleared and
            // the tab 0 device list reloads; the cast relies on tab 0 being the TBEzplayFragment
            // created in onCreateView.
            if (!MonsterBleManager.isNearbyDevice(GroupFragment.pendingDevice) &&
                    GroupFragment.pendingDevice != null) {
                protocol.clearConfig(GroupFragment.pendingDevice.getAddress());
                ((TBEzplayFragment) tabFragments[0]).mDeviceAdapter.refreshDevices();
            }
            // Removing queued copies before reposting keeps at most one pending message, so
            // repeated handling cannot multiply the loop.
            refreshHandler.removeMessages(0x757);
            refreshHandler.sendEmptyMessageDelayed(0x757, 10000);
        }
    };

    /**
     * Handles the back, settings, source and switch buttons that onCreateView wires to it.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only these three views play the click animation; the two buttons do not.
            if (v == backText || v == titleView || v == settingsImage) {
                v.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.anim_view_click));
            }
            // Cycles tabs: from 0 the index becomes 1, from 1 it becomes 2 and wraps to 0;
            // tempIndex keeps the old tab so switchTab can hide it.
            if (v == switchFragmentButton) {
                int tempIndex = currentIndex;
                currentIndex++;
                if (currentIndex >= 2) {
                    currentIndex = 0;
                }
                switchTab(currentIndex, tempIndex);
            } else if (v == switchSourceButton) {
                if (sourcePopupMenu == null) {
                    sourcePopupMenu = new SourceSwitchPopup(_mActivity);
                }
                sourcePopupMenu.showPopupWindow(v);
            } else if (v == backText) {
                pop();
            } else if (v == settingsImage) {
                bottomBar.showPopupWindow(v);
            }
        }
    };

    /**
     * The min and max buttons jump the slider straight to its limit rather than stepping it.
     */
    private View.OnClickListener brightnessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == brightnessSubImage) {
                // Already at the limit, nothing is sent, so repeated taps do not resend the same
                // frame.
                if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
                    return;
                }
                brightnessSlider.setProgress(brightnessSlider.getMin());
                // Passing true skips sendBrightness's fallback to half brightness, so a jump to
                // zero is sent as zero.
                sendBrightness(true);
            } else if (v == brightnessAddImage) {
                if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
                    return;
                }
                brightnessSlider.setProgress(brightnessSlider.getMax());
                sendBrightness(true);
            }
        }
    };

    /**
     * Receives protocol frames while the three-model screen is visible and mirrors the device's
     * light_set brightness onto the slider.
     */
    private DataReceiveListener protocolListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attr,
                                  byte[] data, int errorCode, MonsterDataActionType dataActionType) {
            // Frames without an attribute are ignored before any pending-device or address check.
            if (attr == null) return;

            // Try to connect pending device
            if (GroupFragment.connectCount == 2 || GroupFragment.connectCount == 5 ||
                    GroupFragment.connectCount == 6 || GroupFragment.connectCount == 9) {
                // For the listed connect counts, a frame from the pending device while it is not
                // nearby clears its config, marks it for retry and reloads the device list, and
                // the frame is not processed further.
                if (!MonsterBleManager.isNearbyDevice(GroupFragment.pendingDevice) &&
                        GroupFragment.pendingDevice != null &&
                        GroupFragment.pendingDevice.getAddress().equals(address)) {
                    protocol.clearConfig(GroupFragment.pendingDevice.getAddress());
                    GroupFragment.pendingDevice.setRetryNeeded(true);
                    ((TBEzplayFragment) tabFragments[0]).mDeviceAdapter.refreshDevices();
                    return;
                }
            }

            // Decora models track the current device while the others track the connected device.
            // The same split is repeated in onSupportVisible() and sendBrightness().
            BleDevice device = null;
            if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
                device = protocol.getCurrentDevice();
            } else {
                device = protocol.getConnectedDevice();
            }
            // Frames from other devices are dropped; an errorCode of 61183 lets a frame through
            // even when no device is known or the address differs.
            if (errorCode != 61183 &&
                    (device == null || !device.getAddress().equals(address))) {
                return;
            }

            if (attr == MonsterGattServiceAttr.light_set) {
                // A light_set payload must be exactly 7 bytes; each byte is masked with 0xff to
                // read it unsigned, so a byte of -1 becomes 255. Only the last byte affects the
                // slider, through the progress argument.
                if (data != null && data.length == 7) {
                    int flag = data[0] & 0xff;
                    int w = data[1] & 0xff;
                    int r = data[2] & 0xff;
                    int g = data[3] & 0xff;
                    int b = data[4] & 0xff;
                    int t = data[5] & 0xff;
                    int p = data[6] & 0xff;
                    applyLightValues(flag, w, r, g, b, t, p, false);
                }
            }
        }
    };

    /**
     * Runs on the main looper so slider updates happen on the UI thread; the weak reference lets a
     * queued message outlive the fragment without holding it, and such a message is dropped.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<TabMainFragment> fragmentRef;

        private FragmentHandler(TabMainFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TabMainFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // Only code 10 carrying a LightSettings object is handled; its level becomes the
            // slider progress.
            if (msg.what == 10) {
                if (msg.obj instanceof MonsterStoredDataStatus.LightSettings) {
                    MonsterStoredDataStatus.LightSettings info = (MonsterStoredDataStatus.LightSettings) msg.obj;
                    fragment.applyLightValuesFromMessage(info.white, info.red, info.green, info.blue, info.tint, info.mode, info.level, true);
                }
            }
        }
    }

    /**
     * Sends brightness when the user lets go of the slider, not while it is dragged.
     */
    private MultiSlider.OnTrackingChangeListener sliderListener = new MultiSlider.OnTrackingChangeListener() {

        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb type, int value) {
        }

        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb type, int value) {
            // Sends only when the released value differs from the last value sent; for example,
            // with 40 last sent, releasing at 40 sends nothing.
            if (progressTemp != value) {
                sendBrightness(true);
            }
        }
    };

    /**
     * Only progress is applied: 255 leaves the slider as it is, and any other value becomes the
     * new slider position.
     */
    private void applyLightValues(int white, int red, int green, int blue, int tint,
                                   int mode, int progress, boolean fromData) {
        if (progress != 255) {
            brightnessSlider.setProgress(progress);
        }
    }

    /**
     * Shows switchIndex and hides previousIndex. The button is labelled with the tab a further tap
     * would reach; for example, switching to 0 gives nextIndex 1. In the three-model layout
     * modeText gets the current tab's subtitle. onSupportVisible and
     * onHandleEventConfigureSpeakers repeat these labelling steps, so changes must be made in all
     * three places.
     */
    private void switchTab(int switchIndex, int previousIndex) {
        int nextIndex = switchIndex + 1;
        if (nextIndex >= tabFragments.length) {
            nextIndex = 0;
        }
        if (MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600() || MonsterBleManager.getInstance().isRR360()) {
            switchFragmentButton.setText(tabSubtitles[nextIndex]);
            if (nextIndex == 0) {
                modeText.setText(tabSubtitles[1]);
            } else {
                modeText.setText(tabSubtitles[0]);
            }
        } else {
            switchFragmentButton.setText(tabTitles[nextIndex]);
        }
        // Resets the shared static flag of TBLightFragment on every tab change.
        TBLightFragment.useAltLightMode = false;
        showHideFragment(tabFragments[switchIndex], tabFragments[previousIndex]);
        // For non-special models the configure-speakers entry shows only on tab 1. Special models
        // keep whatever onCreateView set, which hides it.
        if (!MonsterBleManager.getInstance().isSpecialModel()) {
            if (switchIndex > 0) {
                bottomBar.setConfigureSpeakersVisibility(View.VISIBLE);
            } else {
                bottomBar.setConfigureSpeakersVisibility(View.GONE);
            }
        }
    }

    private void applyLightValuesFromMessage(int white, int red, int green, int blue, int tint,
                                             int mode, int progress, boolean fromData) {
        if (progress != 255) {
            brightnessSlider.setProgress(progress);
        }
    }

    /**
     * Builds a light frame from the slider value and the stored colour fields and sends it by mesh
     * group or by the protocol, depending on mode and model.
     */
    private void sendBrightness(boolean isBrightnessChanged) {
        int value = brightnessSlider.getProgress();
        // With isBrightnessChanged false, a value of 0 or less is treated as off and replaced by
        // half the maximum; for example, a max of 100 sets 50 and moves the slider there.
        if (!isBrightnessChanged && value < 0.05) {
            value = brightnessSlider.getMax() / 2;
            brightnessSlider.setProgress(value);
        }
        // Recorded before sending, so the next slider release compares against this value.
        progressTemp = value;
        int f1 = this.effect;
        int r = this.red;
        int g = this.green;
        int b = this.blue;
        int w = this.whiteLevel;
        int s = value;
        // In mesh mode a nonzero brightness goes out as a group white-light command with the value
        // in both bytes; zero goes out as an RGB command with the stored colours and level 0.
        if (protocol.isMeshMode()) {
            MeshManager meshManager = (MeshManager) protocol.getController();
            if (s != 0) {
                meshManager.controlGroupWhiteLight((byte) s, (byte) s);
            } else {
                meshManager.controlGroupRgbLight((byte) r, (byte) g, (byte) b, (byte) s);
            }
        } else if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
            BleDevice device = protocol.getCurrentDevice();
            String deviceAddress = device != null ? device.getAddress() : "";
            protocol.sendLightFrame(
                    deviceAddress,
                    (byte)s, (byte)r, (byte)g, (byte)b, (byte)w, (byte)f1, (byte)s);
        } else {
            // The other models send the same seven values without an address, with brightness in
            // both the first and last slots.
            protocol.sendLightFrame(
                    (byte)s, (byte)r, (byte)g, (byte)b, (byte)w, (byte)f1, (byte)s);
        }
    }

    private SupportFragment getDecoraFragment() {
        if (null == decoraFragment) {
            decoraFragment = new DecoraMainFragment();
        }
        return decoraFragment;
    }

    private SupportFragment getPaFragment() {
        if (paFragment == null) {
            paFragment = new PAMainFragment();
        }
        return paFragment;
    }

    private SupportFragment getRr4Fragment() {
        if (null == rr4Fragment) {
            rr4Fragment = new RR4MainFragment();
        }
        return rr4Fragment;
    }

    /**
     * Called at the end of onCreateView so each newly inflated layout is set up for the current
     * model.
     */
    private void updateViewVisibility() {
        if (MonsterBleManager.getInstance().isPA() ||
                MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
            // PA and the decora-type models hide the button row.
            layoutBtn.setVisibility(View.GONE);
        } else {
            layoutBtn.setVisibility(View.VISIBLE);
        }
        if (MonsterBleManager.getInstance().isSpecialModel()) {
            switchSourceButton.setVisibility(View.GONE);
        } else {
            switchSourceButton.setVisibility(View.VISIBLE);
        }
        // Special models outside the three-model set hide the title; INVISIBLE keeps its layout
        // space, unlike GONE.
        if (MonsterBleManager.getInstance().isSpecialModel() &&
                (!MonsterBleManager.getInstance().isRR270() && !MonsterBleManager.getInstance().isPAX600()
                        && !MonsterBleManager.getInstance().isRR360())) {
            titleView.setVisibility(View.INVISIBLE);
        }
        // Decora control is initialised again each time the view is created for these models.
        if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
            MonsterBleManager.getInstance().initDecoraControl();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The three-model layout adds the brightness slider, its min and max buttons and modeText;
        // the standard layout has none of them.
        if (MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600()
                || MonsterBleManager.getInstance().isRR360()) {
            view = inflater.inflate(R.layout.fragment_tabmain270, container, false);
            LinearLayout brightnessLayout = (LinearLayout) view.findViewById(R.id.layoutBrightness);
            brightnessSlider = (MultiSlider) view.findViewById(R.id.multiSlider);
            brightnessSlider.setOnTrackingChangeListener(sliderListener);
            brightnessSubImage = (ImageView) view.findViewById(R.id.imgBrightnessSub);
            brightnessAddImage = (ImageView) view.findViewById(R.id.imgBrightnessAdd);
            brightnessSubImage.setOnClickListener(brightnessClickListener);
            brightnessAddImage.setOnClickListener(brightnessClickListener);
            modeText = (TextView) view.findViewById(R.id.toolbarTxtMode);
        } else {
            view = inflater.inflate(R.layout.fragment_tabmain, container, false);
        }
        // These views exist in both layouts and get the shared toolbar listener.
        switchSourceButton = (Button) view.findViewById(R.id.btnSwitchSource);
        switchFragmentButton = (Button) view.findViewById(R.id.btnSwitchFragment);
        layoutBtn = view.findViewById(R.id.layoutBtn);
        titleView = view.findViewById(R.id.toolbarTitle);
        backText = (TextView) view.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeface(getContext(), backText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        settingsImage = (ImageView) view.findViewById(R.id.toolbarSettings);
        backText.setOnClickListener(toolbarClickListener);
        settingsImage.setOnClickListener(toolbarClickListener);
        switchSourceButton.setOnClickListener(toolbarClickListener);
        switchFragmentButton.setOnClickListener(toolbarClickListener);
        // A new settings popup is built with each view, replacing any from a previous view.
        bottomBar = new SettingsPopupMenu(_mActivity, true);
        TBLightFragment.useAltLightMode = false;
        // Tab fragments are created and loaded only on a fresh start. On restore the array is
        // refilled through findChildFragment(...) by class, not with new instances.
        if (savedInstanceState == null) {
            tabFragments[0] = new TBEzplayFragment();
            tabFragments[1] = new TBLightFragment();
            loadMultipleRootFragment(R.id.fl_tab_container, 0, tabFragments[0], tabFragments[1]);
            currentIndex = 0;
            // Special models start with configure-speakers hidden, since switchTab does not toggle
            // it for them.
            if (MonsterBleManager.getInstance().isSpecialModel()) {
                bottomBar.setConfigureSpeakersVisibility(View.GONE);
            }
        } else {
            tabFragments[0] = findChildFragment(TBEzplayFragment.class);
            tabFragments[1] = findChildFragment(TBLightFragment.class);
        }
        updateViewVisibility();
        return view;
    }

    /**
     * Sends stored light settings to the hardware. Each field is masked to 0–255, and a zero tint
     * is replaced before sending.
     */
    public void applyStoredStatus(MonsterStoredDataStatus.LightSettings lightInfo) {
        int f1 = lightInfo.mode & 0xff;
        int age = lightInfo.white & 0xff;
        int r = lightInfo.red & 0xff;
        int g = lightInfo.green & 0xff;
        int b = lightInfo.blue & 0xff;
        int d2 = lightInfo.tint & 0xff;
        int pt = lightInfo.level & 0xff;
        // Flame models check only the low 7 bits of the tint and set bit 1 while keeping the top
        // bit; for example, 128 becomes 130. Other models replace only an exact 0 with 2, so 128
        // stays 128.
        if (protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()) {
            if ((d2&127) == 0) {
                d2 |= 2;
            }
        } else {
            if (d2 == 0) {
                d2 = 2;
            }
        }
        // In mesh mode, mode 1 starts music control. Otherwise a nonzero white value sends a white
        // command at the stored level, and zero white sends an RGB command at that level. The
        // timer is set from the tint value in every case.
        if (protocol.isMeshMode()) {
            MeshManager meshManager = (MeshManager) protocol.getController();
            if (f1 == 1) {
                meshManager.controlWithMusic();
            } else {
                if (age != 0) {
                    meshManager.controlGroupWhiteLight((byte) age, (byte) pt);
                } else {
                    meshManager.controlGroupRgbLight((byte) r, (byte) g, (byte) b, (byte) pt);
                }
            }
            meshManager.controlGroupTimer((byte) d2);
        } else {
            // Outside mesh mode all seven values go into one frame, addressed to the current
            // device for the decora-type models.
            if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
                BleDevice device = protocol.getCurrentDevice();
                String deviceAddress = device != null ? device.getAddress() : "";
                MonsterBleManager.getInstance().sendLightFrame(
                        deviceAddress,
                        (byte) age, (byte) r, (byte) g, (byte) b, (byte) d2, (byte) f1, (byte) pt);
            } else {
                MonsterBleManager.getInstance().sendLightFrame(
                        (byte) age, (byte) r, (byte) g, (byte) b, (byte) d2, (byte) f1, (byte) pt);
            }
        }
    }

    /**
     * Back from tab 1 returns to tab 0 and consumes the press; from tab 0 it falls through to the
     * default back handling.
     */
    @Override
    public boolean onBackPressedSupport() {
        int tempIndex = currentIndex;
        if (tempIndex != 0) {
            currentIndex = 0;
            switchTab(0, tempIndex);
            return true;
        }
        return super.onBackPressedSupport();
    }

    /**
     * Runs each time the screen becomes visible. It clears the manager's current device so no
     * single device stays selected while this screen is shown.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.log("tabmain-->onSupportVisible");
        // Guarded so repeated calls register the subscriber only once; onSupportInvisible()
        // unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MonsterBleManager.getInstance().setCurrentDevice((BleDevice) null);

        // Switch to a tab requested through the preferences
        Integer showFragmentIndex = (Integer) PrefUtil.get(getContext(), "tabMainShowFragmentIndex", -1);
        // A non-negative stored index is consumed by writing -1 back, so it applies only once. The
        // tab is then switched like switchTab, but the configure-speakers entry is not changed.
        if (showFragmentIndex != null && showFragmentIndex >= 0) {
            PrefUtil.put(getContext(), "tabMainShowFragmentIndex", -1);
            int tempIndex = currentIndex;
            currentIndex = showFragmentIndex;
            int nextIndex = currentIndex + 1;
            if (nextIndex >= tabFragments.length) {
                nextIndex = 0;
            }
            if (MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600()
                    || MonsterBleManager.getInstance().isRR360()) {
                switchFragmentButton.setText(tabSubtitles[nextIndex]);
                if (nextIndex == 0) {
                    modeText.setText(tabSubtitles[1]);
                } else {
                    modeText.setText(tabSubtitles[0]);
                }
            } else {
                switchFragmentButton.setText(tabTitles[nextIndex]);
            }
            TBLightFragment.useAltLightMode = false;
            showHideFragment(tabFragments[currentIndex], tabFragments[tempIndex]);
        }

        // The data listener and mesh timer1 are set up only for RR270 models. onSupportInvisible()
        // undoes both under the same check, so the two blocks must stay in step.
        if (MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600()
                || MonsterBleManager.getInstance().isRR360()) {
            // Attaches protocolListener so incoming light_set frames move the slider while the
            // screen is visible.
            protocol.addDataListener(protocolListener);
            BleDevice device = null;
            if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
                device = protocol.getCurrentDevice();
            } else {
                device = protocol.getConnectedDevice();
            }
            // Read stored light data so UI reflects actual state
            if (device != null) {
                // Stored settings are replayed only when marked enabled; a zero tint is first set
                // to 2 on the stored object itself.
                MonsterStoredDataStatus.LightSettings lightInfo = device.getStoredDataStatus().getLightSettings();
                Logger.log("lightInfo.read = " + lightInfo.enabled);
                if (lightInfo.enabled) {
                    Logger.log("lightInfo = " + lightInfo);
                    if (lightInfo.tint == 0) {
                        lightInfo.tint = 2;
                    }
                    applyStoredStatus(lightInfo);
                    // The slider is updated 100 ms later through the handler from the same
                    // settings object. This needs handler, which onCreate() creates.
                    Message readMsg = handler.obtainMessage(10, lightInfo);
                    handler.sendMessageDelayed(readMsg, 100);
                }
            }
            if (protocol.isMeshMode()) {
                MeshManager meshManager = (MeshManager) protocol.getController();
                meshManager.setTimer1Enabled(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() returns this context, so it is null until this runs.
        context = _mActivity;
        // The weak-reference handler must exist before onSupportVisible posts message 10 to it.
        handler = new FragmentHandler(this);
    }

    /**
     * Undoes what onSupportVisible set up; the EventBus unregister here pairs with the guarded
     * register there.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("tabmain-->onSupportInvisible");
        EventBus.getDefault().unregister(this);
        if (MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600()
                || MonsterBleManager.getInstance().isRR360()) {
            protocol.removeDataListener(protocolListener);
            if (protocol.isMeshMode()) {
                MeshManager meshManager = (MeshManager) protocol.getController();
                meshManager.setTimer1Enabled(false);
            }
        }
    }

    /**
     * Adding speakers closes this screen.
     */
    @Subscribe
    public void onHandleEventAddSpeakers(AddSpeakersEvent event) {
        pop();
    }

    /**
     * Forces tab 0 with the same labelling as switchTab, but hides the configure-speakers entry
     * for every model.
     */
    @Subscribe
    public void onHandleEventConfigureSpeakers(ConfigureSpeakersEvent event) {
        int tempIndex = currentIndex;
        currentIndex = 0;
        int nextIndex = currentIndex + 1;
        if (nextIndex >= tabFragments.length) {
            nextIndex = 0;
        }
        if (MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600()
                || MonsterBleManager.getInstance().isRR360()) {
            switchFragmentButton.setText(tabSubtitles[nextIndex]);
            if (nextIndex == 0) {
                modeText.setText(tabSubtitles[1]);
            } else {
                modeText.setText(tabSubtitles[0]);
            }
        } else {
            switchFragmentButton.setText(tabTitles[nextIndex]);
        }
        TBLightFragment.useAltLightMode = false;
        showHideFragment(tabFragments[currentIndex], tabFragments[tempIndex]);
        bottomBar.setConfigureSpeakersVisibility(View.GONE);
    }

    @Subscribe
    public void onHandleEventForShowPopupMusicSelect(ShowPopupMusicSelectEvent event) {
    }

    /**
     * Delivered on the main thread. Model checks run in order: the isRR270, isPAX600 and isRR360
     * models match the first group and get the RR4 screen before isPA is tested. A model matching
     * none of the checks opens nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartSingleControlledDeviceMainFragmentEvent(StartSingleControlledDeviceMainFragmentEvent event) {
        SupportFragment deviceFragment;
        if (MonsterBleManager.getInstance().isRR4()
                || MonsterBleManager.getInstance().isRr4Anz()
                || MonsterBleManager.getInstance().isRRx()
                || MonsterBleManager.getInstance().isRRxChange()
                || MonsterBleManager.getInstance().isRR270()
                || MonsterBleManager.getInstance().isPAX600()
                || MonsterBleManager.getInstance().isRR360()) {
            deviceFragment = getRr4Fragment();
        } else if (MonsterBleManager.getInstance().isPA()) {
            deviceFragment = getPaFragment();
        } else if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
            deviceFragment = getDecoraFragment();
        } else {
            return;
        }
        // Pushes the cached instance from the matching getter.
        start(deviceFragment);
    }

    /**
     * Asks for confirmation before ungrouping; the dialog can be cancelled, and the negative
     * button only dismisses it.
     */
    @Subscribe
    public void onHandleEventUngroupFromMenu(UngroupFromMenuEvent event) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        builder.setTitle((CharSequence) null);
        builder.setMessage(R.string.menu_settings_ungroup_sure);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.menu_settings_ungroup_sure_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.menu_settings_ungroup_sure_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The group fragment is marked connect pending only if it is found; pop() runs
                // either way.
                GroupFragment groupFragment = findFragment(GroupFragment.class);
                if (groupFragment != null) {
                    groupFragment.setConnectPending(true);
                }
                pop();
            }
        });
        builder.create().show();
    }

    /**
     * Returns the activity stored in onCreate, so it is null before onCreate runs.
     */
    @Override
    public Context getContext() {
        return context;
    }
}
