/*
 * Shows the device list with a master volume slider, plus and minus buttons that jump the slider
 * to its max or min, and pull-to-refresh that rescans for devices. While visible, it adds a
 * command listener and a data listener to the shared MonsterBleManager and registers on the
 * EventBus. Both listeners only post messages to uiHandler, which makes the list, slider and
 * refresh-frame changes. Timestamps of the last state and volume writes let notifications that
 * arrive within two seconds of a write skip redrawing the list. A pull-to-refresh is ended by a
 * delayed message, or earlier when any item is controlled.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.adapter.DeviceAdapter;
import com.jalrarix.monsterble.event.EventItemControlled;
import com.jalrarix.monsterble.event.EventShowEzplayTips;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.UpdateListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.apptik.widget.MultiSlider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.common.Logger;
import lib.util.common.PrefUtil;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TBEzplayFragment extends SupportFragment {

    /**
     * Message codes handled by uiHandler; code 11, used as a literal, is handled there too and
     * resyncs the slider.
     */
    private static final int CMD_REFRESH_ITEM = 1;
    private static final int CMD_REFRESH_FRAME = 1000;

    private static final int CMD_SHOW_EZPLAY_TIP = 1001;
    /**
     * Window, in milliseconds, after a write or read of state or volume during which notifications
     * on that attribute don't refresh the list.
     */
    private static final long TIME_INTERVAL_CMD_CHECK = 2000L;
    /**
     * Time in milliseconds before a pull-to-refresh is ended outside mesh mode; mesh mode uses
     * 2500 instead.
     */
    private static final int DELAY_MESH_REFRESH_MAX_TIME = 10 * 1000;

    private TextView txtTitle;
    private TextView txtMaster;

    private RecyclerView rcvDeviceList;
    public DeviceAdapter mDeviceAdapter;
    private View tbEZPlayView;
    private PtrClassicFrameLayout mPtrFrame;
    private MultiSlider mAllVolumeSeekBar;
    private View vLayoutTryPull;

    private MonsterBleManager mDeviceManager = MonsterBleManager.getInstance();
    /**
     * Stamped on each write or read seen in mDeviceDataListener and reset when the view is built;
     * compared with TIME_INTERVAL_CMD_CHECK.
     */
    private long mLastStateWriteTime = 0;
    private long mLastVolumeWriteTime = 0;


    private ImageView mVolumeSub;
    private ImageView mVolumeAdd;
    private Context mContext;

    /**
     * Static, so it points at the button from the most recently inflated view and can be reached
     * without an instance.
     */
    public static Button firstStartTipButton;
    /**
     * Set when the tip appears so that taps within 800 ms of that moment don't dismiss it.
     */
    long mTipShownTime;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,Bundle savedInstanceState) {
        tbEZPlayView = inflater.inflate(R.layout.fragment_tb_ezplay, null);
        vLayoutTryPull = tbEZPlayView.findViewById(R.id.layoutTryPull);
        txtTitle = (TextView) tbEZPlayView.findViewById(R.id.ezplayTitle);
        TypeFaceUtil.applyTypeface(mContext, txtTitle, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        txtMaster = (TextView) tbEZPlayView.findViewById(R.id.txtMasterVolume);
        TypeFaceUtil.applyTypeface(mContext, txtMaster, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        rcvDeviceList = (RecyclerView) tbEZPlayView.findViewById(R.id.recyclerView);
        mDeviceAdapter = new DeviceAdapter(mContext);

        rcvDeviceList.setLayoutManager(new LinearLayoutManager(mContext));
        rcvDeviceList.setAdapter(mDeviceAdapter);
        rcvDeviceList.setHasFixedSize(true);
        ((SimpleItemAnimator) rcvDeviceList.getItemAnimator()).setSupportsChangeAnimations(false);

        mVolumeSub = (ImageView) tbEZPlayView.findViewById(R.id.volumeSub);
        mVolumeSub.setOnClickListener(mAllVolumeOnClick);

        mVolumeAdd = (ImageView) tbEZPlayView.findViewById(R.id.volumeAdd);
        mVolumeAdd.setOnClickListener(mAllVolumeOnClick);

        firstStartTipButton = (Button) tbEZPlayView.findViewById(R.id.firstStartTipBg_Btn);

        mAllVolumeSeekBar = (MultiSlider) tbEZPlayView.findViewById(R.id.multiSlider);
        mAllVolumeSeekBar.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStartTrackingTouch value = " + value);
                // Grabbing the slider posts EventItemControlled, which ends any running
                // pull-to-refresh and drops queued list refreshes in onEventItemControlled.
                EventBus.getDefault().post(new EventItemControlled());
            }

            @Override
            public void onStopTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStopTrackingTouch value = " + value);
                // The volume is sent once, when the drag ends, cast to a single byte.
                mDeviceManager.setAllVolume((byte) value);
            }
        });
        mPtrFrame = (PtrClassicFrameLayout) tbEZPlayView.findViewById(R.id.ptr_frame);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout view) {
                Logger.log("ezplay  onRefreshBegin");
                // A pull disables the manager, joins the current group in mesh mode if not yet
                // joined, then clears and rescans.
                String deviceAddress = mDeviceManager.getCurrentGroupIdString();
                mDeviceManager.setEnabled(false);
                if (mDeviceManager.isMeshMode()) {
                    MeshManager meshController = (MeshManager) mDeviceManager.getController();
                    if (!meshController.isJoinedDevice()) {
                        mDeviceManager.joinMeshGroup(deviceAddress);
                    }
                }
                mDeviceManager.clearAndRescan(false);

                // The refresh header stays up for 10 s normally, or 2.5 s in mesh mode, until
                // CMD_REFRESH_FRAME ends it.
                int delayToRefresh = DELAY_MESH_REFRESH_MAX_TIME;
                if (mDeviceManager.isMeshMode()) {
                    delayToRefresh = 2500;
                }
                uiHandler.sendEmptyMessageDelayed(CMD_REFRESH_FRAME, delayToRefresh); // stop the refresh after the delay
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, rcvDeviceList, header);
            }
        });

        // Both stamps start now, so notifications in the first two seconds after the view is built
        // don't refresh the list.
        mLastStateWriteTime = SystemClock.elapsedRealtime();
        mLastVolumeWriteTime = SystemClock.elapsedRealtime();
        return tbEZPlayView;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Logger.log("tbezplay onSupportVisible");
        mDeviceManager.addCommandListener(mConnectionListener);
        mDeviceManager.addDataListener(mDeviceDataListener);

        // The list is redrawn on each return to view, and when a device is connected the slider is
        // set now and re-read 2300 ms later by message 11.
        mDeviceAdapter.notifyDataSetChanged();
        BleDevice bleDevice = mDeviceManager.getConnectedDevice();
        if (bleDevice != null) {
            mAllVolumeSeekBar.setProgress(bleDevice.getStoredDataStatus().getVolume());
            uiHandler.sendEmptyMessageDelayed(11, 2300);
        }

        boolean showTips = false;
        Map<String, BleDevice> devices = null;
        // Without mesh info the map is empty, so the loop below never sets showTips.
        if (mDeviceManager.getMeshInfo() != null) {
            devices = mDeviceManager.getMeshInfo().getDeviceMap();
        } else {
            devices = new HashMap<>();
        }
        // tips are shown when a device is not online or reports a negative volume level
        Iterator iterator = devices.keySet().iterator();
        while (iterator.hasNext()) {
            String address = (String) iterator.next();
            if (mDeviceManager.isConnected(address)) {
                BleDevice device = (BleDevice) devices.get(address);
                if (device == null || device.getStoredDataStatus().getVolumeLevel() >= 0) {
                    continue;
                }
            }
            showTips = true;
            break;
        }

        // Tips also need the show_tips_on_ezplay preference, which defaults to false and is set
        // true by onEventShowEzplayTips.
        showTips = (boolean) PrefUtil.get(mContext, "show_tips_on_ezplay", false) && showTips;
        if (showTips) {
            // CMD_SHOW_EZPLAY_TIP runs autoRefresh, so the tip case starts a pull-to-refresh and
            // rescan 800 ms later.
            uiHandler.sendEmptyMessageDelayed(CMD_SHOW_EZPLAY_TIP, 800L);
        }

        if (mDeviceManager.isMeshMode()) {
            MeshManager meshController = (MeshManager) mDeviceManager.getController();
            // Mesh polling runs only while this page is visible; onSupportInvisible turns it off
            // again.
            meshController.setPollingEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = _mActivity;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("tbezplay onSupportInvisible");
        EventBus.getDefault().unregister(this);
        mDeviceManager.removeCommandListener(mConnectionListener);
        mDeviceManager.removeDataListener(mDeviceDataListener);
        if (mDeviceManager.isMeshMode()) {
            MeshManager meshController = (MeshManager) mDeviceManager.getController();
            meshController.setPollingEnabled(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventItemControlled(EventItemControlled event) {
        // Dropping CMD_REFRESH_ITEM also discards list refreshes queued by the listeners, and the
        // header is closed at once.
        uiHandler.removeMessages(CMD_REFRESH_FRAME);
        uiHandler.removeMessages(CMD_REFRESH_ITEM);
        mPtrFrame.refreshComplete();
    }

    @Subscribe
    public void onEventShowEzplayTips(EventShowEzplayTips event) {
        // Tap timing example: with the tip shown at t, a tap at t+500 ms is ignored and a tap at
        // t+900 ms hides the tip.
        mTipShownTime = SystemClock.elapsedRealtime();
        vLayoutTryPull.setVisibility(View.VISIBLE);
        PrefUtil.put(mContext, "show_tips_on_ezplay", true);
        vLayoutTryPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - mTipShownTime) > 800L) {
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

    private DataReceiveListener mDeviceDataListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String address, MonsterGattServiceAttr attr, byte[] data, int code, MonsterDataActionType actionType) {
            if (attr == null) {
                return;
            }

            // In mesh mode this code only redraws the list, skipping the device lookup and timing
            // checks.
            if (mDeviceManager.isMeshMode() && code == 0xeeff) {
                uiHandler.sendEmptyMessage(CMD_REFRESH_ITEM);
                return;
            }

            // The device is looked up in the manager's profiles first, then in the mesh info.
            BleDevice bleDevice = mDeviceManager.getProfileById(address);
            if (bleDevice == null && mDeviceManager.getMeshInfo() != null) {
                bleDevice = mDeviceManager.getMeshInfo().getDevice(address);
            }

            if (bleDevice == null) {
                return;
            }

            int deviceIndex = -1;
            boolean bNeedRefresh = false;
            // Linear search for the adapter row with this address; a device not in the list is
            // ignored.
            for (int idx = 0; idx < mDeviceAdapter.getItemCount(); idx++) {
                if (mDeviceAdapter.getDevice(idx).getAddress().equals(address)) {
                    deviceIndex = idx;
                    break;
                }
            }
            if (deviceIndex < 0) {
                return;
            }

            // A write or read on state or volume refreshes the list and stamps the time; any other
            // action refreshes only if 2 s have passed since that stamp. For example, after a
            // write at 0 s, a notification at 1.5 s is held and one at 2.5 s refreshes.
            if (attr == MonsterGattServiceAttr.system_state) {
                if (actionType == MonsterDataActionType.DATA_WRITE || actionType == MonsterDataActionType.DATA_READ) {
                    bNeedRefresh = true;
                    mLastStateWriteTime = SystemClock.elapsedRealtime();
                } else {
                    long writeInterval = SystemClock.elapsedRealtime() - mLastStateWriteTime;
                    if (writeInterval < TIME_INTERVAL_CMD_CHECK) {
                        // Inside the window the list is not refreshed; the only action is
                        // resending standby when the notified power flag disagrees with the stored
                        // write value.
                        boolean isPreviousWriteStandby = bleDevice.getStoredDataStatus().isWriteAck();
                        Logger.log("isPreviousWriteStandby = " + isPreviousWriteStandby
                                + ", notify standby = " + bleDevice.getStoredDataStatus().isPowerFlag());
                        if (bleDevice.getStoredDataStatus().isPowerFlag() != isPreviousWriteStandby) {
                            // the notified standby state differs from the last write, so write it again
                            mDeviceManager.setStandby(bleDevice.getAddress(), isPreviousWriteStandby);
                            Logger.log("1111 isPreviousWriteStandby = " + isPreviousWriteStandby);
                        }
                    } else {
                        bNeedRefresh = true;
                    }
                }
            } else if (attr == MonsterGattServiceAttr.volume) {
                if (actionType == MonsterDataActionType.DATA_WRITE || actionType == MonsterDataActionType.DATA_READ) {
                    bNeedRefresh = true;
                    mLastVolumeWriteTime = SystemClock.elapsedRealtime();
                } else {
                    long writeInterval = SystemClock.elapsedRealtime() - mLastVolumeWriteTime;
                    // Inside the window a volume notification is dropped without any action.
                    if (writeInterval < TIME_INTERVAL_CMD_CHECK) {
                    } else {
                        bNeedRefresh = true;
                    }
                }
            }

            // The redraw goes through uiHandler so adapter updates run on the handler's thread,
            // not the listener's.
            if (bNeedRefresh) {
                uiHandler.sendEmptyMessage(CMD_REFRESH_ITEM);
            }
        }
    };

    private UpdateListener mConnectionListener = new UpdateListener() {
        @Override
        public void onUpdate(String deviceAddress, boolean connected, int code) {
            Logger.log("tbezplay onChanged address = " + deviceAddress + ", connected =" + connected);

            // For codes above 100, a mesh device with more than 8 requests makes the listener post
            // message 30 with its address.
            if (code > 100) {
                if (mDeviceManager.getMeshInfo() != null) {
                    BleDevice bleDevice = mDeviceManager.getMeshInfo().getDevice(deviceAddress);
                    if (bleDevice != null && bleDevice.getRequestCount() > 8) {
                        uiHandler.obtainMessage(30, deviceAddress).sendToTarget();
                    }
                }
            }

            if (connected) {
                // Every connect triggers a rescan; every update, connect or not, redraws the list
                // 200 ms later.
                mDeviceManager.clearAndRescan(false);
            }

            Message msg = uiHandler.obtainMessage(CMD_REFRESH_ITEM, deviceAddress);
            uiHandler.sendMessageDelayed(msg, 200L);
        }
    };


    private View.OnClickListener mAllVolumeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation an = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_click);
            v.startAnimation(an);

            // Plus and minus jump to the slider's max or min rather than stepping; any other view
            // resends the current value.
            int progress = mAllVolumeSeekBar.getProgress();
            if (v == mVolumeAdd) {
                progress = mAllVolumeSeekBar.getMax();
            } else if (v == mVolumeSub) {
                progress = mAllVolumeSeekBar.getMin();
            } else {
                Logger.log("ezplay view = " + v);
            }

            // The value is sent as a byte and the slider is moved to match, even if no device
            // answers.
            byte progressValue = (byte) progress;
            mDeviceManager.setAllVolume(progressValue);
            mAllVolumeSeekBar.setProgress(progress);

            // Posting EventItemControlled reaches this fragment's own subscriber too, ending any
            // pull-to-refresh in progress.
            EventBus.getDefault().post(new EventItemControlled());
        }
    };

    /**
     * Created with no looper argument, so it runs on the thread that built the fragment; all list
     * and refresh-frame changes come through here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_REFRESH_ITEM: {
                    mDeviceAdapter.notifyDataSetChanged();
                    break;
                }
                case CMD_SHOW_EZPLAY_TIP: {
                    // autoRefresh shows the header and calls onRefreshBegin, starting the same
                    // rescan as a manual pull.
                    mPtrFrame.autoRefresh();
                    break;
                }
                case CMD_REFRESH_FRAME: {
                    mPtrFrame.refreshComplete();
                    // After the header closes, the list is redrawn 200 ms later to show the rescan
                    // result.
                    sendEmptyMessageDelayed(CMD_REFRESH_ITEM, 200);
                    break;
                }
                case 11: {
                    // Message 11 sets the slider to the connected device's stored volume, if a
                    // device is still connected.
                    BleDevice bleDevice = mDeviceManager.getConnectedDevice();
                    if (bleDevice != null) {
                        mAllVolumeSeekBar.setProgress(bleDevice.getStoredDataStatus().getVolume());
                    }
                    break;
                }
            }
        }
    };
}
