/*
 * Shows a slide-up popup listing the audio sources the connected BLE device can use, and turns a
 * tap on a row into an action. When the base class asks for the animated view, the row views are
 * looked up and shown or hidden per device model. Each showPopupWindow marks the device's stored
 * source as selected. It also registers, once, a BLE data listener that repeats that marking
 * whenever system state arrives. A tap first dismisses the popup, then either launches a phone
 * music app or sends a source command and posts an EventSourceSwitch on the default EventBus.
 */
package com.jalrarix.monsterble.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import lib.util.common.AppUtil;
import app.common.util.DensityUtil;
import lib.util.common.Logger;

import lib.popup.BasePopup;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventSourceSwitch;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SourceSwitchPopup extends BasePopup implements View.OnClickListener {
    /**
     * Row views, one per source. All are filled by initViews, and only rows made visible there get
     * this popup as click listener.
     */
    private TextView musicOnDeviceText, musicServicesText, bluetoothText, auxinText, amText, fmText, noaaText, usbPlayerText, sdPlayerText;
    /**
     * Shared singleton used for device lookup, model checks, source commands and data listener
     * registration.
     */
    private MonsterBleManager protocolManager = null;
    /**
     * Set on the first showPopupWindow. Being non-null is the guard that stops later shows from
     * adding a second listener.
     */
    private DataReceiveListener dataListener = null;

    public SourceSwitchPopup(Activity activity) {
        super(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        protocolManager = MonsterBleManager.getInstance();
        setDismissWhenTouchOutside(true);
    }

    /**
     * 按名称排序启动器应用，返回第一个包名含有 music 的应用
     */
    private ResolveInfo findMusicApp() {
        // Queries every activity that appears in the launcher, meaning entries with the main
        // action and launcher category.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pMgr = getContext().getPackageManager();
        List<ResolveInfo> apps = pMgr.queryIntentActivities(i, 0);
        // Sorting by label, case-insensitively, makes the pick deterministic. With labels "Audio"
        // (package a.music) and "zPlayer" (package b.music), "Audio" sorts first, so a.music is
        // returned.
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            public int compare(ResolveInfo r1, ResolveInfo r2) {
                return String.CASE_INSENSITIVE_ORDER.compare(
                        r1.loadLabel(getContext().getPackageManager()).toString(),
                        r2.loadLabel(getContext().getPackageManager()).toString());
            }
        });

        for (int i2 = 0; i2 < apps.size(); i2++) {
            ResolveInfo ri = apps.get(i2);
            String packageName = ri.activityInfo.packageName;
            String cls = ri.activityInfo.name;
            Logger.log("pkg = " + ri.activityInfo.loadLabel(getContext().getPackageManager()) + "----" + packageName + "----" + cls);
            // The match is on the lower-cased package name, not the label. So a package
            // "com.x.Music" matches, while an app labelled Music under another package name does
            // not.
            if (packageName.toLowerCase().contains("music")) {
                return ri;
            }
        }
        // Null when no launcher entry matches; onClick then shows the not-installed dialog.
        return null;
    }

    /**
     * Sets the selected state of the source rows from the device's stored source mode. It is
     * called on every show and from the BLE listener, so it must reset old selections itself.
     */
    private void updateSourceSelection() {
        BleDevice connectedDevice = protocolManager.getConnectedDevice();
        // Special models read the current device instead of the connected one; onClick makes the
        // same choice.
        if(protocolManager.isSpecialModel()){
            connectedDevice = protocolManager.getCurrentDevice();
        }
        // With no device nothing changes, so rows keep whatever selection they had before.
        if(connectedDevice != null) {
            MonsterStoredDataStatus msds = connectedDevice.getStoredDataStatus();
            // Every source row is cleared before at most one is set. The two music-app rows are
            // never touched here.
            bluetoothText.setSelected(false);
            auxinText.setSelected(false);
            fmText.setSelected(false);
            amText.setSelected(false);
            noaaText.setSelected(false);
            usbPlayerText.setSelected(false);
            sdPlayerText.setSelected(false);

            // A mode outside these seven leaves every row deselected.
            if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAuxin) {
                auxinText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeBT) {
                bluetoothText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeFM) {
                fmText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeAM) {
                amText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeNOAA) {
                noaaText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                usbPlayerText.setSelected(true);
            } else if (msds.getSourceMode() == MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer) {
                sdPlayerText.setSelected(true);
            }
        }
    }

    /**
     * Builds the row list in two steps. First it hides every optional source row with its divider
     * view. Then it shows only those the model supports and attaches listeners to them, so a
     * hidden row never reaches onClick.
     */
    private void initViews() {
        Logger.log("PopupSourceSwitch initUI");

        musicOnDeviceText = (TextView) findViewById(R.id.txtMusicOnDevice);
        musicServicesText = (TextView) findViewById(R.id.txtMusicServices);
        bluetoothText = (TextView) findViewById(R.id.txtBluetooth);
        auxinText = (TextView) findViewById(R.id.txtAuxin);
        amText = (TextView) findViewById(R.id.txtAM);
        fmText = (TextView) findViewById(R.id.txtFM);
        noaaText = (TextView) findViewById(R.id.txtNOAA);
        usbPlayerText = (TextView) findViewById(R.id.txtUSBPlayer);
        sdPlayerText = (TextView) findViewById(R.id.txtSDPlayer);

        TypeFaceUtil.applyTypeface(getContext(), usbPlayerText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), sdPlayerText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), amText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), fmText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), noaaText, TypeFaceUtil.TypeFaceMode.HelveticaBold);
        TypeFaceUtil.applyTypeface(getContext(), musicOnDeviceText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), musicServicesText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), bluetoothText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        TypeFaceUtil.applyTypeface(getContext(), auxinText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

        // These three rows stay visible and clickable for every model.
        musicOnDeviceText.setOnClickListener(this);
        musicServicesText.setOnClickListener(this);
        bluetoothText.setOnClickListener(this);

        auxinText.setVisibility(View.GONE);
        findViewById(R.id.viewAuxin).setVisibility(View.GONE);
        usbPlayerText.setVisibility(View.GONE);
        findViewById(R.id.viewUSBPlayer).setVisibility(View.GONE);
        sdPlayerText.setVisibility(View.GONE);
        findViewById(R.id.viewSDPlayer).setVisibility(View.GONE);
        amText.setVisibility(View.GONE);
        findViewById(R.id.viewAM).setVisibility(View.GONE);
        fmText.setVisibility(View.GONE);
        findViewById(R.id.viewFM).setVisibility(View.GONE);
        noaaText.setVisibility(View.GONE);
        findViewById(R.id.viewNOAA).setVisibility(View.GONE);

        // For radio models, AM, FM and Auxin are shown first, then trimmed below. With only
        // isRR4() true, AM, FM, NOAA and Auxin all stay. With only isRRx() true, AM is removed and
        // FM, NOAA and Auxin stay. With only isRR360() true, just Auxin remains.
        if (MonsterBleManager.getInstance().isRR4() || MonsterBleManager.getInstance().isRr4Anz() || MonsterBleManager.getInstance().isRRx()
                || MonsterBleManager.getInstance().isRRxChange() || MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600() || MonsterBleManager.getInstance().isRR360()) {
            amText.setVisibility(View.VISIBLE);
            fmText.setVisibility(View.VISIBLE);
            // Within this branch, NOAA is offered only when isRR4() or isRRx() is the check that
            // matched.
            if (!MonsterBleManager.getInstance().isRr4Anz() && !MonsterBleManager.getInstance().isRRxChange() && !MonsterBleManager.getInstance().isRR270() && !MonsterBleManager.getInstance().isPAX600() && !MonsterBleManager.getInstance().isRR360()) {
                noaaText.setVisibility(View.VISIBLE);
            }
            auxinText.setVisibility(View.VISIBLE);

            findViewById(R.id.viewAuxin).setVisibility(View.VISIBLE);
            findViewById(R.id.viewAM).setVisibility(View.VISIBLE);
            findViewById(R.id.viewFM).setVisibility(View.VISIBLE);
            findViewById(R.id.viewNOAA).setVisibility(View.VISIBLE);

            amText.setOnClickListener(this);
            fmText.setOnClickListener(this);
            if (!MonsterBleManager.getInstance().isRr4Anz() && !MonsterBleManager.getInstance().isRRxChange() && !MonsterBleManager.getInstance().isRR270() && !MonsterBleManager.getInstance().isPAX600() && !MonsterBleManager.getInstance().isRR360()) {
                noaaText.setOnClickListener(this);
            }
            auxinText.setOnClickListener(this);

            //RRx、RRxChange、270、PAX600、RR360 机型隐藏 AM
            if(MonsterBleManager.getInstance().isRRx() || MonsterBleManager.getInstance().isRRxChange() || MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600() || MonsterBleManager.getInstance().isRR360()){
                amText.setVisibility(View.GONE);
                findViewById(R.id.viewAM).setVisibility(View.GONE);
                // The listener is removed along with the row, so AM cannot be triggered from a
                // hidden view.
                amText.setOnClickListener(null);

                //270、PAX600、RR360 机型隐藏 FM
                if(MonsterBleManager.getInstance().isRR270() || MonsterBleManager.getInstance().isPAX600() || MonsterBleManager.getInstance().isRR360()){
                    fmText.setVisibility(View.GONE);
                    findViewById(R.id.viewFM).setVisibility(View.GONE);
                    fmText.setOnClickListener(null);
                }
            }
        } else if (MonsterBleManager.getInstance().isPA()) {
            usbPlayerText.setVisibility(View.VISIBLE);
            sdPlayerText.setVisibility(View.VISIBLE);
            fmText.setVisibility(View.VISIBLE);

            findViewById(R.id.viewUSBPlayer).setVisibility(View.VISIBLE);
            findViewById(R.id.viewSDPlayer).setVisibility(View.VISIBLE);
            findViewById(R.id.viewFM).setVisibility(View.VISIBLE);
            usbPlayerText.setOnClickListener(this);
            sdPlayerText.setOnClickListener(this);
            fmText.setOnClickListener(this);
        } else {
            // All other models get Auxin. For these two retro checks AM and FM are set hidden
            // again, repeating the state already set at the top.
            if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro()) {
                auxinText.setVisibility(View.VISIBLE);
                findViewById(R.id.viewAuxin).setVisibility(View.VISIBLE);
                amText.setVisibility(View.GONE);
                fmText.setVisibility(View.GONE);
                findViewById(R.id.viewAM).setVisibility(View.GONE);
                findViewById(R.id.viewFM).setVisibility(View.GONE);
            } else {
                auxinText.setVisibility(View.VISIBLE);
                findViewById(R.id.viewAuxin).setVisibility(View.VISIBLE);
            }
            auxinText.setOnClickListener(this);
        }
    }

    /**
     * Returns the inner view that the show animation moves.
     */
    @Override
    public View initAnimaView() {
        // The views are built here, before showPopupWindow(View) runs, because updateSourceSelection
        // dereferences these fields.
        initViews();

        return findViewById(R.id.popup_anima);
    }

    /**
     * Inflates the layout holding every row; initViews then decides which ones are shown.
     */
    @Override
    public View onCreatePopupView() {
        return createPopupById(R.layout.popup_window_view);
    }

    @Override
    protected Animation initShowAnimation() {
        // The panel starts 100 dp below its final place, converted to pixels for the screen
        // density, and slides up to it.
        TranslateAnimation anim = new TranslateAnimation(0f, 0f, DensityUtil.dp2px(getContext(), 100.0f), 0.0f);
        anim.setDuration(450);
        // Tension 2.0 makes the panel pass its end point briefly and settle back within the 450
        // ms.
        anim.setInterpolator(new OvershootInterpolator(2.0f));

        return anim;
    }

    @Override
    protected Animation initExitAnimation() {
        return null;
    }

    /**
     * Refreshes the selection on every show but creates and registers the data listener only the
     * first time. The same listener then serves all later shows.
     */
    @Override
    public void showPopupWindow(View parent) {
        super.showPopupWindow(parent);

        updateSourceSelection();

        if (dataListener != null) {
            return;
        }
        dataListener = new DataReceiveListener() {

            @Override
            public void onDataReceived(String deviceAddress,
                                       MonsterGattServiceAttr dataAttr, byte[] value, int characteristicUUID,
                                       MonsterDataActionType dataActionType) {
                // Other attributes are ignored. For system_state the payload is not read;
                // updateSourceSelection rereads the device's stored status instead.
                if (dataAttr == MonsterGattServiceAttr.system_state) {
                    updateSourceSelection();
                }
            }
        };
        protocolManager.addDataListener(dataListener);
    }

    @Override
    public View getClickToDismissView() {
        return null;
    }

    /**
     * Built when neither fixed player nor any launcher app with "music" in its package can be
     * started. OK opens the store page for com.android.music, and Cancel only closes the dialog.
     */
    private void showMusicNotInstalledDialog() {
        Builder customBuilder = new Builder(
                getContext(), R.style.my_dialog);
        customBuilder.setTitle("");
        customBuilder.setMessage(R.string.souce_music_not_install_google_music);
        customBuilder.setCancelable(true);
        customBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        customBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        AppUtil.openMarket(getContext(), "com.android.music");
                    }
                });
        AlertDialog mDialog = customBuilder.create();
        mDialog.show();
    }

    @Override
    public void onClick(View v) {

        // Dismissed first, so every tap closes the popup whether or not the action below succeeds.
        dismiss();
        BleDevice device = protocolManager.getConnectedDevice();
        if(protocolManager.isSpecialModel()){
            device = protocolManager.getCurrentDevice();
        }
        if (v == musicOnDeviceText) {
            Logger.log("txtMusicOnDevice click");

            // Tries two fixed player components in turn, because startActivity throws when a
            // component is absent. Each failure falls through to the next option, ending with
            // findMusicApp and then the dialog.
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.android.music",
                        "com.android.music.MusicBrowserActivity"));
                intent.setAction("android.intent.action.VIEW");

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                Logger.log("start google music");
            } catch (Exception e) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(
                            "com.google.android.music",
                            "com.android.music.activitymanagement.TopLevelActivity"));

                    intent.setAction("android.intent.action.VIEW");

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception ex) {
                    // 两个音乐播放器都无法启动时，改用任意包名含 music 的应用
                    ResolveInfo musicInfo = findMusicApp();
                    Logger.log("no google music musicInfo = " + musicInfo);
                    if (musicInfo == null) {
                        showMusicNotInstalledDialog();
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(musicInfo.activityInfo.packageName, musicInfo.activityInfo.name));
                        intent.setAction("android.intent.action.VIEW");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }
            }
        } else if (v == musicServicesText) {

            // Launches a fixed streaming app's launcher activity. If starting it throws, its store
            // page is opened instead.
            try {
                Intent streamingMusicIntent = new Intent("android.intent.action.MAIN");
                streamingMusicIntent.addCategory("android.intent.category.LAUNCHER");
                streamingMusicIntent.setComponent(new ComponentName("com.clearchannel.iheartradio.controller",
                        "com.clearchannel.iheartradio.controller.activities.NavDrawerActivity"));
                streamingMusicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(streamingMusicIntent);
            } catch (Exception e1) {
                AppUtil.openMarket(getContext(), "com.clearchannel.iheartradio.controller");
            }
        } else if (v == bluetoothText) {
            Logger.log("txtBluetooth");

            // Only the BLE command needs a device. The event is posted even when none is found, so
            // subscribers still see the tap.
            if (device != null) {
                protocolManager.selectBluetoothSource(device.getAddress());
            }
            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.bluetooth);
            EventBus.getDefault().post(event);
        } else if (v == auxinText) {
            Logger.log("txtAuxin");

            if (device != null) {
                protocolManager.selectAuxinSource(device.getAddress());
            }
            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.auxin);
            EventBus.getDefault().post(event);
        } else if (v == fmText) {
            // FM, AM, NOAA, USB and SD taps send no device command here; they only post the
            // matching event.
            Logger.log("txtFM");

            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.fm);
            EventBus.getDefault().post(event);
        } else if (v == amText) {
            Logger.log("txtAM");

            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.am);
            EventBus.getDefault().post(event);
        } else if (v == noaaText) {
            Logger.log("txtNOAA");

            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.noaa);
            EventBus.getDefault().post(event);
        } else if (v == usbPlayerText) {
            Logger.log("txtUSBPlayer");

            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.usbPlayer);
            EventBus.getDefault().post(event);
        } else if (v == sdPlayerText) {
            Logger.log("txtSDPlayer");

            EventSourceSwitch event = new EventSourceSwitch(EventSourceSwitch.SourceSwitchEvent.sdPlayer);
            EventBus.getDefault().post(event);
        }
    }
}
