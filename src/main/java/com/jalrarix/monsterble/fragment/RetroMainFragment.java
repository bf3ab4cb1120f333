/*
 * Hosts three child pages (clock, player and AM/FM) in one container and switches between them
 * with a row of four buttons, bus events and the back key. mLastFragmentIndex records which child
 * is showing. It is saved in the instance state and decides whether back returns to the clock page
 * or leaves this fragment. While the fragment is visible, source events become a radio-mode write
 * to the current BLE device, followed by showing the AM/FM page. The Group and Lighting buttons
 * store a tab index in preferences and pop this fragment.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.jalrarix.monsterble.event.StartShowEQFragmentEvent;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import lib.util.common.PrefUtil;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lib.popup.BasePopup;

public class RetroMainFragment extends SupportFragment {
    /**
     * Index into mFragments of the child on screen; only 0 (clock) and 2 (AM/FM) are assigned in
     * this class, and back handling tests it against 0.
     */
    private int mLastFragmentIndex;

    private Button mFourBtnGroup;
    private Button mFourBtnClock;
    private Button mFourBtnLighting;
    private Button mFourBtnSource;

    /**
     * Order must match loadMultipleRootFragment and the restore lookups in onCreateView, because
     * switchRadioMode casts slot 2 to FMAMFragment and showClockFragment shows slot 0.
     */
    private SupportFragment mFragments[] = new SupportFragment[3];
    private MonsterBleManager mDeviceManager = MonsterBleManager.getInstance();
    private TextView mToolbarTxtBack;
    private Context mContext;
    private BasePopup mSourceDlg;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Captured here because getContext is overridden to return this field, so anything calling
        // it before onCreate gets null.
        mContext = _mActivity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same key, so after recreation back handling still
        // knows which child was showing.
        outState.putInt("mLastFragmentIndex", mLastFragmentIndex);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_retro_main, container, false);
        mToolbarTxtBack = (TextView) view.findViewById(R.id.toolbarTxtBack);
        TypeFaceUtil.applyTypeface(getContext(), mToolbarTxtBack, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        TextView txtTitle = (TextView) view.findViewById(R.id.toolbarTxtMode);
        mToolbarTxtBack.setOnClickListener(mClickListener);

        mFourBtnGroup = (Button) view.findViewById(R.id.fourBtnGroup);
        mFourBtnClock = (Button) view.findViewById(R.id.fourBtnClock);
        mFourBtnLighting = (Button) view.findViewById(R.id.fourBtnLighting);
        mFourBtnSource = (Button) view.findViewById(R.id.fourBtnSource);

        mFourBtnGroup.setOnClickListener(mClickListener);
        mFourBtnClock.setOnClickListener(mClickListener);
        mFourBtnLighting.setOnClickListener(mClickListener);
        mFourBtnSource.setOnClickListener(mClickListener);

        // On first creation the three children are added with index 0 shown. After recreation the
        // fragment manager has restored them, so they are looked up rather than created again,
        // which would add a second set, and mLastFragmentIndex is read back from the bundle.
        if (bundle == null) {
            mFragments[0] = new RetroClockFragment();
            mFragments[1] = new PAPlayerFragment();
            mFragments[2] = new FMAMFragment();

            // Child 0 is shown and the other two are added hidden, matching mLastFragmentIndex = 0
            // below.
            loadMultipleRootFragment(R.id.fl_container, 0,
                    mFragments[0], mFragments[1], mFragments[2]);

            mLastFragmentIndex = 0;
        } else {
            mFragments[0] = findChildFragment(RetroClockFragment.class);
            mFragments[1] = findChildFragment(PAPlayerFragment.class);
            mFragments[2] = findChildFragment(FMAMFragment.class);
            mLastFragmentIndex = bundle.getInt("mLastFragmentIndex", 0);
        }

        return view;
    }

    @Override
    public void showHideFragment(ISupportFragment showFragment) {
        super.showHideFragment(showFragment);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // onSupportVisible can run many times and EventBus refuses a second register of the same
        // subscriber, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Paired with the register above, so source and EQ events are not handled while this page
        // is hidden.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onHandleEventSourceSwitch(final EventSourceSwitch event) {
        switch (event.sourceEvent) {
            case fm:
                switchRadioMode(true);
                break;
            case am:
                switchRadioMode(false);
                break;
            default:
                showClockFragment();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEventStartShowEQFragmentEvent(StartShowEQFragmentEvent event) {
        showClockFragment();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back on a non-clock child only returns to the clock page and consumes the key; the
        // default back handling runs only once the clock page is showing.
        if (mLastFragmentIndex != 0) {
            showClockFragment();
            return true;
        } else {
            return super.onBackPressedSupport();
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click);
            v.startAnimation(an);

            // Back, Group and Lighting all pop this fragment; Group and Lighting first store 0 or
            // 1 under tabMainShowFragmentIndex.
            if (v == mToolbarTxtBack) {
                pop();
            } else if (v == mFourBtnSource) {
                // The popup is built on first use and reused for later taps.
                if (mSourceDlg == null) {
                    mSourceDlg = new SourceSwitchPopup(_mActivity);
                }
                mSourceDlg.showPopupWindow(v);

            } else if (v == mFourBtnClock) {
                showClockFragment();
            } else if (v == mFourBtnGroup) {
                PrefUtil.put(mContext, "tabMainShowFragmentIndex", 0);
                pop();
            } else if (v == mFourBtnLighting) {
                PrefUtil.put(mContext, "tabMainShowFragmentIndex", 1);
                pop();
            }
        }
    };

    /**
     * Sends the four-byte system_state record only when the device's stored radio mode differs
     * from the requested band, then always shows the AM/FM page, even when there is no current
     * device.
     */
    private void switchRadioMode(boolean fm) {
        BleDevice bleDevice = mDeviceManager.getCurrentDevice();
        if(bleDevice!=null) {
            MonsterStoredDataStatus moduleStatus = bleDevice.getStoredDataStatus();
            // Both branches that set radioModeChanged overwrite this value, so this initial value
            // never reaches the write below.
            int requiredFrequency = 875;
            byte[] writeBytes = new byte[4];
            boolean radioModeChanged = false;
            if(fm){
                if(moduleStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeFM){
                    radioModeChanged = true;
                    // FM and AM use different leading bytes; the band's stored frequency is also
                    // pushed to the manager before the record is built.
                    writeBytes[0] = -124;
                    requiredFrequency = moduleStatus.getFmFrequency();
                    mDeviceManager.setFmFrequency(bleDevice.getAddress(),requiredFrequency);
                }
            } else {
                if(moduleStatus.getRadioMode() != MonsterStoredDataStatus.MSDSRadioMode.MSDSRadioModeAM){
                    radioModeChanged = true;
                    writeBytes[0] = -123;
                    requiredFrequency = bleDevice.getStoredDataStatus().getAmFrequency();
                    mDeviceManager.setAmFrequency(bleDevice.getAddress(),requiredFrequency);
                }
            }
            if(radioModeChanged) {
                // The frequency is packed high byte first into bytes 1 and 2, e.g. 1000 (0x03E8)
                // gives 0x03 then 0xE8; bits above 16 are dropped and byte 3 stays 0.
                writeBytes[1] = (byte) ((requiredFrequency >> 8) & 0xff);
                writeBytes[2] = (byte) (requiredFrequency & 0xff);
                writeBytes[3] = 0;
                bleDevice.storeData(MonsterGattServiceAttr.system_state, writeBytes, MonsterDataActionType.DATA_WRITE);
            }
        }
        // The band is set before the page is shown, so the page appears with the requested band
        // selected.
        FMAMFragment fmAmFragment = (FMAMFragment) mFragments[2];
        mLastFragmentIndex = 2;
        fmAmFragment.setFmSelected(fm);
        this.showHideFragment(fmAmFragment);
    }

    private void showClockFragment() {
        this.showHideFragment(mFragments[0]);
        mLastFragmentIndex = 0;
    }
}
