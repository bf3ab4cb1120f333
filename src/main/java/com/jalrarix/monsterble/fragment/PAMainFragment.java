/*
 * Hosts the PA screen: a toolbar with back, mode and light buttons above a container that switches
 * among four child pages (EQ/source, FM/AM, player and light). The children are created once and
 * loaded together, then shown one at a time through showHideFragment. currentPage (0 to 3) tracks
 * which page is shown and is saved across instance state. EventBus source-switch events and button
 * clicks pick the page, and may first send a source command to the connected device. While
 * visible, it also listens for system_state data and refreshes the toolbar mode text from the
 * device's source mode.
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
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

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

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lib.popup.BasePopup;

public class PAMainFragment extends SupportFragment {

    /**
     * Index in fragments of the shown page: 0 EQ, 1 FM/AM, 2 player, 3 light. The show methods
     * compare against it to skip redundant switches.
     */
    private int currentPage;
    /**
     * Fixed slot order that the casts in showPlayer and showFmFragment depend on.
     */
    private SupportFragment[] fragments = new SupportFragment[4];
    private TextView backButton, modeText;
    private Button lightButton, modeButton;
    /**
     * Created on the first mode click and reused after that.
     */
    private BasePopup modeMenu;
    private MonsterBleManager bleManager = MonsterBleManager.getInstance();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click plays the same press animation before acting.
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
            v.startAnimation(anim);
            if (v == backButton) {
                // From any page other than EQ, back returns to EQ. On the EQ page it falls through
                // to pop().
                if (currentPage != 0) {
                    showEqFragment();
                } else {
                    pop();
                }
            } else if (v == modeButton) {
                if (modeMenu == null) {
                    modeMenu = new SourceSwitchPopup(_mActivity);
                }
                modeMenu.showPopupWindow(modeButton);
            } else if (v == lightButton) {
                showLightFragment();
            }
        }
    };

    /**
     * Sends a USB or SD switch command only when the stored source mode differs, so repeated
     * selection does not resend it. The page switch still happens with no device.
     */
    private void showPlayer(boolean usbPlayer) {
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice != null) {
            MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();
            MonsterStoredDataStatus.MSDSSourceMode sourceMode = deviceStatus.getSourceMode();
            if (usbPlayer) {
                if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                    bleManager.switchToUsbPlayer(bleDevice.getAddress());
                }
            } else {
                if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer) {
                    bleManager.switchToSdPlayer(bleDevice.getAddress());
                }
            }
        }

        PAPlayerFragment playerFragment = (PAPlayerFragment) fragments[2];
        // One player page serves both sources, with isPending standing for USB. Re-showing when
        // only the source changes lets showHideFragment update the toolbar text.
        if (currentPage != 2 || playerFragment.isPending() != usbPlayer) {
            currentPage = 2;
            playerFragment.setPending(usbPlayer);
            showHideFragment(playerFragment);
        }
    }

    private void showEqFragment() {
        if (currentPage == 0) {
            return;
        }
        showHideFragment(fragments[0]);
        currentPage = 0;
    }

    /**
     * Puts the device into FM when its stored radio mode is something else, then shows the FM/AM
     * page.
     */
    private void showFmFragment() {
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice != null) {
            MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();

            byte mode;
            byte value2, value3, value4;
            boolean change = false;
            int khz = 875;
            // When not already in FM, the stored FM frequency is sent to the device and also
            // written into the local stored system_state.
            if (deviceStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM) {
                khz = deviceStatus.getFmFrequency();
                bleManager.setFmFrequency(bleDevice.getAddress(), khz);
                change = true;
            }

            if (change) {
                // The frequency is split big-endian across value2 and value3. For example, 1000
                // gives 0x03 and 0xE8.
                mode = (byte) 0x84;
                value2 = (byte) ((khz >> 8) & 0xff);
                value3 = (byte) (khz & 0xff);
                value4 = (byte) 0;
                bleDevice.storeData(
                        MonsterGattServiceAttr.system_state,
                        new byte[] {mode, value2, value3, value4},
                        MonsterDataActionType.DATA_WRITE);
            }
        }

        // The device command above runs even when the FM page is already shown; only the page
        // switch is skipped.
        if (currentPage == 1) {
            return;
        }

        FMAMFragment fmamFragment = (FMAMFragment) fragments[1];
        currentPage = 1;
        // The FM/AM fragment is set to FM every time the page is entered from another page.
        fmamFragment.setFmSelected(true);
        showHideFragment(fmamFragment);
    }

    private void showLightFragment() {
        if (currentPage == 3) {
            return;
        }
        showHideFragment(fragments[3]);
        currentPage = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pamain, container, false);

        backButton = (TextView) rootView.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeface(getContext(), backButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        modeText = (TextView) rootView.findViewById(R.id.toolbarTxtMode);

        backButton.setOnClickListener(clickListener);

        modeButton = (Button) rootView.findViewById(R.id.btnMode);
        modeButton.setOnClickListener(clickListener);

        lightButton = (Button) rootView.findViewById(R.id.btnLight);
        lightButton.setOnClickListener(clickListener);

        // On a fresh start, the four children are created and loaded with index 0 shown. On
        // restore, the framework has kept them, so they are looked up by class and the saved page
        // is restored.
        if (savedInstanceState == null) {
            fragments[0] = new PAEQSourceFragment();
            fragments[1] = new FMAMFragment();
            fragments[2] = new PAPlayerFragment();
            fragments[3] = new TBLightFragment();

            loadMultipleRootFragment(R.id.fl_container, 0, fragments[0], fragments[1], fragments[2], fragments[3]);
            currentPage = 0;
        } else {
            fragments[0] = findChildFragment(PAEQSourceFragment.class);
            fragments[1] = findChildFragment(FMAMFragment.class);
            fragments[2] = findChildFragment(PAPlayerFragment.class);
            fragments[3] = findChildFragment(TBLightFragment.class);
            currentPage = savedInstanceState.getInt("currentPage", 0);
        }

        return rootView;
    }

    /**
     * Every page switch passes through here. The toolbar mode text is set to USB or SD player on
     * the player page and cleared on the others.
     */
    @Override
    public void showHideFragment(ISupportFragment supportFragment) {
        super.showHideFragment(supportFragment);
        if (supportFragment instanceof PAPlayerFragment) {
            PAPlayerFragment playerFragment = (PAPlayerFragment) supportFragment;
            int rId;
            if (playerFragment.isPending()) {
                rId = R.string.pa_toolbar_usb_player;
            } else {
                rId = R.string.pa_toolbar_sd_player;
            }
            modeText.setText(rId);
        } else {
            modeText.setText("");
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // On any page but EQ, back returns to EQ and consumes the event; only on EQ does it reach
        // the default handling.
        if (currentPage != 0) {
            showEqFragment();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back by the restore branch of onCreateView.
        super.onSaveInstanceState(outState);
        outState.putInt("currentPage", currentPage);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.debug("pamain-->onSupportVisible");

        // The guard avoids a second register, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Cleared on each return; the next system_state notification or player switch fills it
        // again.
        modeText.setText("");
        bleManager.addDataListener(bleListener);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.debug("pamain-->onSupportInvisible");

        EventBus.getDefault().unregister(this);
        bleManager.removeDataListener(bleListener);
    }

    @Override
    public Context getContext() {
        return context;
    }

    private Context context;

    /**
     * With no thread mode set, this runs on the posting thread. Unlisted source values fall back
     * to the EQ page.
     */
    @Subscribe
    public void onHandleEventSourceSwitch(EventSourceSwitch event) {
        switch (event.sourceEvent) {
            case fm:
                showFmFragment();
                break;
            case sdPlayer:
                showPlayer(false);
                break;
            case usbPlayer:
                showPlayer(true);
                break;
            default:
                showEqFragment();
                break;
        }
    }

    /**
     * Delivered on the main thread, unlike the source-switch handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(StartShowEQFragmentEvent event) {
        showEqFragment();
    }

    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr monsterGattServiceAttr, byte[] value, int len, MonsterDataActionType actionType) {
            Logger.debug("bleAddress = " + bleAddress + ", attr = " + monsterGattServiceAttr + ", value = " + AppUtil.bytesToHex(value) + ", type = " + actionType);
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

            // BLE callbacks can arrive off the UI thread, so the title update is posted to it.
            if (monsterGattServiceAttr == MonsterGattServiceAttr.system_state) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTitle();
                    }
                });
            }

        }
    };

    /**
     * Takes the source mode from the device's stored status rather than from the notification
     * bytes.
     */
    private void updateTitle() {
        BleDevice bleDevice = bleManager.getConnectedDevice();
        if (bleDevice == null) {
            return;
        }

        MonsterStoredDataStatus deviceStatus = bleDevice.getStoredDataStatus();
        MonsterStoredDataStatus.MSDSSourceMode mode = deviceStatus.getSourceMode();
        switch (mode) {
            case MSDSSouceModeUSBPlayer:
                modeText.setText(R.string.pa_toolbar_usb_player);
                break;
            case MSDSSouceModeSDPlayer:
                modeText.setText(R.string.pa_toolbar_sd_player);
                break;
            default:
                modeText.setText("");
                break;
        }
    }

}
