/*
 * Shows the scanned speakers in a pull-to-refresh list and turns the user's taps into grouping,
 * ungrouping and connect flows. Row and footer taps arrive as EventBus events while the fragment
 * is visible. Listener callbacks from MonsterBleManager are forwarded as message codes to
 * GroupFragmentHandler on the main thread. The handler redraws the list, ends the refresh, opens
 * controllers and, once a connect flow completes, starts TabMainFragment. Static fields carry
 * state between instances and into the static handler.
 */
package com.jalrarix.monsterble.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.monsterble.GroupDeviceController;
import com.jalrarix.monsterble.ProtocolController;
import com.jalrarix.monsterble.ProtocolDeviceController;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.adapter.GroupAdapter;
import com.jalrarix.monsterble.adapter.GroupFooterViewHolder;
import com.jalrarix.monsterble.adapter.GroupItemHolder;
import com.jalrarix.monsterble.adapter.GroupSectionFooterType;
import com.jalrarix.monsterble.group.BaseConnectTask;
import com.jalrarix.monsterble.group.BaseGroupTask;
import com.jalrarix.monsterble.view.EmptyRecyclerView;
import com.ti.ble.mesh.MeshController;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.ConnectionListener;
import com.ti.ble.protocol.DeviceAddressListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterProductModelAttr;
import com.ti.ble.protocol.ScanStateListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.List;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import lib.util.common.Logger;

public class GroupFragment extends SupportFragment {

    /**
     * Host activity captured in onCreate(). Dialogs, controllers and the preference lookup are
     * built from it, and getContext() returns it.
     */
    private Context context;
    private View rootView;
    private EmptyRecyclerView recyclerView;
    private View emptyView;
    private GroupAdapter groupAdapter;
    /**
     * Read from the manager in onCreateView(). The static handler compares it with RetroAndDecora
     * and LiuRetro to decide two things: whether ending a refresh starts a connect, and whether a
     * completed connect sets pendingReconfigure.
     */
    public static MonsterProductModelAttr productModel = MonsterProductModelAttr.None;
    private MonsterBleManager protocolManager = MonsterBleManager.getInstance();
    private TextView emptyText;

    private PtrClassicFrameLayout refreshLayout;
    /**
     * Elapsed-realtime mark taken when the mesh read listener is registered in onCreateView().
     * meshListener.stop() subtracts it to report how long reading took.
     */
    long meshStartTime;

    private SettingsPopupMenu speakerMenu;
    private ImageView settingsImage;
    /**
     * Set from outside through setConnectPending(). onSupportVisible() consumes it once to open
     * the device dialog for the manager's current group.
     */
    private boolean connectPending;
    private ProgressDialog loadingDialog;
    /**
     * Static, so it outlives this instance. Message 101 sets it for two models, and
     * onSupportVisible() consumes it and pops this fragment; onCreate() resets it to false.
     */
    public static boolean pendingReconfigure = false;
    /**
     * When true, starting a connect from a configureGroup footer on an RR270, PAX600 or RR360
     * advances the persisted connect counter.
     */
    public static boolean trackConnectCount = false;
    public static BleDevice pendingDevice = null;
    /**
     * Last value written to the stored counter, kept from 1 to 10 by the footer handler.
     */
    public static int connectCount = 1;
    /**
     * Target started with SINGLETASK when a connect flow completes; it is created in onCreate() so
     * the same instance is reused.
     */
    private SupportFragment mainFragment;

    /**
     * Any connection change only posts message 100, which re-checks the group state and redraws
     * the list on the main thread; the address is not used.
     */
    private ConnectionListener stateListener = new ConnectionListener() {
        @Override
        public void onConnectionEvent(String address) {
            handler.sendEmptyMessage(100);
        }
    };

    /**
     * Device events take the same path as connection events: message 100 and a list redraw.
     */
    private DeviceAddressListener connectListener = new DeviceAddressListener() {
        @Override
        public void onDeviceEvent(String address) {
            handler.sendEmptyMessage(100);
        }
    };

    /**
     * One controller of each kind is tracked. The show methods replace these fields and the
     * dismiss methods cancel and null them.
     */
    private ProtocolController deviceDialog;
    private ProtocolDeviceController connectBuilder;
    private GroupDeviceController addGroupBuilder;
    private GroupDeviceController groupSelectBuilder;

    /**
     * Registered in onCreateView() only when the manager is not ready yet, and removed again in
     * onSupportInvisible().
     */
    private ScanStateListener configListener = new ScanStateListener() {
    };

    /**
     * Created in onCreate() before any view callback can post to it; listeners, refresh callbacks
     * and dialog buttons all route through it.
     */
    private GroupFragmentHandler handler;

    /**
     * Mesh read progress: start() puts up the loading dialog, and stop() takes it down and reports
     * the time elapsed since meshStartTime.
     */
    private MeshController meshListener = new MeshController() {
        @Override
        public void stop() {
            dismissLoadingDialog();
            final long endTime = SystemClock.elapsedRealtime();
            // Integer division truncates to whole seconds, so 12,345 ms elapsed shows "use 12 s".
            final long mes = endTime - meshStartTime;

            // The toast is posted to the UI thread whichever thread calls stop().
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "use " + (mes / 1000) + " s", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void start() {
            showLoadingDialog();
        }
    };

    /**
     * Does nothing when no dialog is showing. Clearing the field lets showLoadingDialog() create a
     * new one next time.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Builds an alert from string resources, and a title or message id of 0 or below leaves that
     * part out. okMsgId and cancelMessageId are handler codes posted when the buttons are pressed;
     * 0 or below posts nothing. For example, showMessageDialog() passes -1 for both, so its OK
     * button only closes the dialog.
     */
    private void showDialog(int titleId, int msgId, boolean cancelable, boolean showIcon,
                            int okMsgId, final int cancelMessageId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);

        if (titleId > 0) {
            builder.setTitle(titleId);
        }

        if (msgId > 0) {
            builder.setMessage(msgId);
        }

        if (showIcon) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        // Back-key and outside-touch dismissal is on by default. When a Cancel button is added
        // below, it is turned off, so the user must pick a button.
        builder.setCancelable(true);

        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    if (cancelMessageId > 0) {
                        handler.sendEmptyMessage(cancelMessageId);
                    }
                }
            });

            builder.setCancelable(false);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                if (okMsgId > 0) {
                    handler.sendEmptyMessage(okMsgId);
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void showMessageDialog(int titleId, int msgId, boolean cancelable, boolean showIcon) {
        showDialog(titleId, msgId, cancelable, showIcon, -1, -1);
    }

    /**
     * Opens the protocol controller for a single device. A previous controller that reports busy
     * is cancelled first; otherwise the old reference is just replaced.
     */
    private void showDeviceDialog(BleDevice device) {
        if (deviceDialog != null && deviceDialog.isBusy()) {
            dismissDeviceDialog();
        }

        ProtocolController dlg = new ProtocolController(context);
        dlg.setDevice(device);
        deviceDialog = dlg;
        deviceDialog.execute();
    }

    /**
     * Same button and cancel rules as showDialog(), but takes literal title and message text, such
     * as a formatted string.
     */
    private void showAlertDialog(String title, String message, boolean cancelable,
                                 boolean showIcon, int okMessageId, final int cancelMessageId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);

        builder.setTitle(title);
        builder.setMessage(message);

        if (showIcon) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }


        builder.setCancelable(true);

        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    if (cancelMessageId > 0) {
                        handler.sendEmptyMessage(cancelMessageId);
                    }
                }
            });

            builder.setCancelable(false);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                if (okMessageId > 0) {
                    handler.sendEmptyMessage(okMessageId);
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Variant whose buttons send prepared Message objects, so a payload such as a device or a
     * group id travels with the code. A null message means the button only closes the dialog.
     */
    private void showAlertWithMessages(String title, String message, boolean cancelable,
                                       boolean showIcon, final Message okMessage, final Message cancelMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.my_dialog);

        builder.setMessage(message);

        if (showIcon) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        builder.setCancelable(true);

        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                    if (cancelMessage != null) {
                        handler.sendMessage(cancelMessage);
                    }
                }
            });

            builder.setCancelable(false);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                if (okMessage != null) {
                    handler.sendMessage(okMessage);
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Starts the add-to-group flow for groupId with the adapter's current selection. When the flow
     * reports completion, the connect flow for the group id it returns is started.
     */
    private void showAddGroupBuilder(int groupId) {
        if (addGroupBuilder != null && addGroupBuilder.isBusy()) {
            dismissAddGroupBuilder();
        }

        GroupDeviceController builder = new GroupDeviceController(context);
        builder.setGroupAndList(groupId, groupAdapter.getSelectedDevices());
        builder.setCallback(new BaseGroupTask.OnGroupListener() {
            @Override
            public void onGroupComplete(int groupId) {
                Logger.debug("showAddGroupBuilder --> onGroupOverListener....");
                // The selection is cleared before the connect flow for the returned group
                // starts.
                groupAdapter.clearSelection();
                showConnectBuilder(groupId);
            }
        });
        addGroupBuilder = builder;
        builder.execute();
    }

    /**
     * Starts the connect flow for a group. Its completion posts message 101, which leads to
     * TabMainFragment.
     */
    private void showConnectBuilder(int groupId) {
        // A previous controller that still reports isBusy() goes through
        // dismissConnectBuilder() before the field is replaced. Otherwise the old reference is
        // simply overwritten.
        if (connectBuilder != null && connectBuilder.isBusy()) {
            dismissConnectBuilder();
        }

        Logger.debug("showConnectBuilder gid " + groupId);
        ProtocolDeviceController builder = new ProtocolDeviceController(context);
        builder.setGroupId(groupId);
        builder.setCallback(new BaseConnectTask.OnCompleteListener() {
            @Override
            public void onComplete() {
                handler.sendEmptyMessage(101);
            }
        });
        connectBuilder = builder;
        builder.execute();
    }

    /**
     * Like showDeviceDialog(), but the controller is aimed at a whole group. It is used when a
     * primary device is ungrouped (message 5003) and for a pending connect on return to this
     * screen.
     */
    private void showDeviceDialogById(int groupId) {
        if (deviceDialog != null && deviceDialog.isBusy()) {
            dismissDeviceDialog();
        }

        ProtocolController dlg = new ProtocolController(context);
        dlg.setGroupId(groupId);
        deviceDialog = dlg;
        deviceDialog.execute();
    }

    /**
     * Each dismiss method cancels its controller and clears the field, so the matching isBusy()
     * check finds nothing afterwards. With nothing open it does nothing.
     */
    private void dismissAddGroupBuilder() {
        if (addGroupBuilder != null) {
            addGroupBuilder.cancel();
            addGroupBuilder = null;
        }
    }

    private void dismissConnectBuilder() {
        if (connectBuilder != null) {
            connectBuilder.cancel();
            connectBuilder = null;
        }
    }

    private void dismissGroupSelectBuilder() {
        if (groupSelectBuilder != null) {
            groupSelectBuilder.cancel();
            groupSelectBuilder = null;
        }
    }

    private void dismissDeviceDialog() {
        if (deviceDialog != null) {
            deviceDialog.cancel();
            deviceDialog = null;
        }
    }

    /**
     * Starts the flow that forms a group from the current Tx and the selected speakers.
     */
    private void showGroupSelectBuilder() {
        if (groupSelectBuilder != null && groupSelectBuilder.isBusy()) {
            dismissGroupSelectBuilder();
        }

        GroupDeviceController builder = new GroupDeviceController(context);
        // The current device and the selection from getSelectedDevices() are handed over at the
        // time the controller is created.
        builder.setDeviceAndList(protocolManager.getDevice(), groupAdapter.getSelectedDevices());
        builder.setCallback(new BaseGroupTask.OnGroupListener() {
            @Override
            public void onGroupComplete(int groupId) {
                groupAdapter.clearSelection();
                // The Tx choice is dropped once the group exists, before the connect flow for that
                // group begins.
                protocolManager.connectDevice(null);

                showConnectBuilder(groupId);
            }
        });
        groupSelectBuilder = builder;
        builder.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group, null);

        settingsImage = rootView.findViewById(R.id.toolbarSettings);

        View backIV = rootView.findViewById(R.id.toolbarLeftImg);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                pop();
            }
        });


        // Special models hide the toolbar's Ezplay entry; INVISIBLE keeps its space in the layout.
        if (protocolManager.isSpecialModel()) {
            rootView.findViewById(R.id.toolbarEzplay).setVisibility(View.INVISIBLE);
        }

        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.id_empty_view);
        emptyText = (TextView) rootView.findViewById(R.id.ivEmptyTxt);
        // typeface setting
        TypeFaceUtil.applyTypeface(context, emptyText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        // Captured on each view creation; the static handler reads this copy.
        productModel = protocolManager.getProductModel();

        recyclerView.setEmptyView(emptyView);
        groupAdapter = new GroupAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(groupAdapter);


        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.ptr_frame);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                Logger.debug("onRefreshBegin");
                // A pull clears the device list and starts a new scan. Message 1000 is queued to
                // end the refresh after 7 seconds unless a touch ends it sooner.
                protocolManager.clearAndRescan(true);
                handler.sendEmptyMessageDelayed(1000, 7000L);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View footer) {
                // Lets the library decide from the list's scroll position whether a pull may
                // start.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, footer);
            }
        });

        // touching the list stops the scan and finishes the refresh
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                // Only down and move matter. The listener returns false, so the list still handles
                // every touch itself.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        protocolManager.stopScan();
                        if (refreshLayout.isRefreshing()) {
                            // The pending delayed 1000 is removed before it is sent now, so the
                            // refresh-end step does not run twice.
                            handler.removeMessages(1000);
                            handler.sendEmptyMessage(1000);
                        }
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent evt) {
                evt.getAction();
            }
        });

        // Built once per view; the settings icon only shows it.
        speakerMenu = new SettingsPopupMenu(_mActivity, false);
        settingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                speakerMenu.showPopupWindow(view);
            }
        });

        // Mesh timing starts here only when the manager is ready and in mesh mode. Otherwise the
        // empty scan listener is registered and later removed in onSupportInvisible().
        if (protocolManager.isReady()) {
            if (protocolManager.isMeshMode()) {

                meshStartTime = SystemClock.elapsedRealtime();
                protocolManager.getMeshController().addMeshReadListener(meshListener);
            }

        } else {
            protocolManager.addScanListener(configListener);
        }
        // The delayed 1001 starts an automatic refresh one second after the view is created, which
        // takes the same path as a manual pull.
        handler.sendEmptyMessageDelayed(1001, 1000L);
        return rootView;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The registration check keeps repeated visibility callbacks from registering this
        // fragment twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        protocolManager.addConnectionListener(stateListener);
        protocolManager.addDeviceListener(connectListener);
        if (getConnectPending()) {
            setConnectPending(false);
            showDeviceDialogById(protocolManager.getCurrentGroupId());
        }
        // A connect that completed for RetroAndDecora or LiuRetro leaves this flag set, so coming
        // back here closes this screen instead of showing it.
        if (pendingReconfigure){
            pendingReconfigure = false;
            pop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        // Cleared for each new instance, so a flag left by an earlier instance does not pop this
        // one at once.
        pendingReconfigure = false;
        mainFragment = new TabMainFragment();
        // The handler must exist before onCreateView(), which posts to it.
        handler = new GroupFragmentHandler(this);
    }

    @Override
    public void onSupportInvisible() {
        // Mirrors onSupportVisible(). Outside mesh mode the scan is stopped. In mesh mode the scan
        // is left alone, and the loading dialog and mesh read listener are taken down instead.
        super.onSupportInvisible();
        EventBus.getDefault().unregister(this);
        protocolManager.removeConnectionListener(stateListener);
        protocolManager.removeDeviceListener(connectListener);
        protocolManager.removeScanListener(configListener);
        if (!protocolManager.isMeshMode())
            protocolManager.stopScan();

        if (protocolManager.isMeshMode()) {
            Logger.debug("unregisterMeshReadConfigListener");
            dismissLoadingDialog();
            protocolManager.getMeshController().removeMeshReadListener(meshListener);
        }
    }

    @Subscribe
    public void onHandleEventForGroupFooterView(final GroupFooterViewHolder itemHolder) {
        Logger.debug("item holder = " + itemHolder);

        GroupSectionFooterType footerType = itemHolder.getType();
        switch (footerType) {
            case configureGroup: {
                int gid = itemHolder.getGroupId();
                if (trackConnectCount && (MonsterBleManager.getInstance().isRR270()
                        || MonsterBleManager.getInstance().isPAX600()
                        || MonsterBleManager.getInstance().isRR360())) {
                    // stored connect counter runs from 1 to 10, then starts over
                    SharedPreferences sharedPreferences = context.getSharedPreferences("ZEROONESAVEDATA", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The counter runs from 1 to 10. A stored 4 becomes 5, while a stored 10, or
                    // any value below 0, resets to 0 and is saved as 1.
                    connectCount = sharedPreferences.getInt("connectCnt", 0);
                    if (connectCount < 0 || 10 <= connectCount)
                        connectCount = 0;
                    connectCount += 1;
                    editor.putInt("connectCnt", connectCount);
                    // commit() writes synchronously, so the new count is stored before the connect
                    // flow starts.
                    editor.commit();
                }
                showConnectBuilder(gid);
                break;
            }
            case groupSelected: {
                showGroupSelectBuilder();
                break;
            }
            case groupAddSelected: {
                if (groupAdapter.getSelectedDevices().size() == 0) {
                    showMessageDialog(R.string.ga_dialog_title,
                            R.string.group_add_no_rx_selected, false, false);
                    break;
                }
                List<BleDeviceStore> deviceList = protocolManager.getDeviceInfoList();
                // With no stored group nothing happens, even though devices are selected.
                if (deviceList.size() > 0) {
                    showAddGroupBuilder(deviceList.get(0).getPrimaryGroupId());
                }
                break;
            }
        }
    }

    @Subscribe
    public void onHandleEventForGroupItemView(final GroupItemHolder itemHolder) {
        Logger.debug("item holder = " + itemHolder);
        boolean isGrouped = itemHolder.isGrouped();
        boolean isChecked = itemHolder.isChecked();
        BleDevice device = itemHolder.getBleDevice();
        // Rows without a device are ignored, and a device held by another phone is refused with a
        // toast.
        if (device == null) {
            return;
        }

        if (device.getDeviceState().isConnectedByOthersFromManualSet()) {
            Toast.makeText(getContext(), "The Speaker is connected by other phone, please check!", Toast.LENGTH_LONG).show();
            return;
        }

        // A primary device ungroups the whole group (5003 with the group id in arg1). Any other
        // grouped device ungroups just itself (5004 with the device in obj). Cancel posts 5002,
        // which only redraws the list.
        if (isGrouped) {
            String sbs = context.getString(R.string.group_if_ungroup_whole);
            if (!device.isPrimary()) {
                sbs = context.getString(R.string.group_if_ungroup_device, device.getName());
            }

            Message okMessage = handler.obtainMessage(5004, device);
            showAlertWithMessages("", sbs, true, false,
                    device.isPrimary() ?
                            handler.obtainMessage(5003, device.getDeviceState().getGroupId(), 0) : okMessage,
                    handler.obtainMessage(5002, 0, 0));
            return;
        }

        // With no stored group, the first tapped device becomes the Tx, and later taps build the
        // selection around it.
        if (protocolManager.getDeviceInfoMap().size() == 0) {
            // 1. if no group device had selected, set this device as tx
            if (protocolManager.getDevice() == null) {
                protocolManager.connectDevice(device);
                groupAdapter.setDevice(null);
                // Message 100 then only redraws; it does not clear the new Tx, because no group
                // store exists.
                handler.sendEmptyMessage(100);
            } else {
                // 2. if user selected current Tx, ask whether to cancel it
                if (protocolManager.getDevice().equals(device)) {
                    // OK posts 5000, which clears the Tx and the selection; Cancel posts 5001,
                    // which only redraws.
                    showDialog(-1,
                            R.string.group_if_cancel_selected_tx, true, true,
                            5000, 5001);
                } else {
                    // 3. else as normal selection
                    if (isChecked) {
                        // add to list if not in current list
                        if (!groupAdapter.getSelectedDevices().contains(device)) {
                            // at most 8 speakers
                            if (groupAdapter.getSelectedDevices().size() >= 8) {
                                // With 8 already selected, the ninth tap is refused; the alert's
                                // OK posts 100 to redraw the list.
                                showAlertDialog("", context.getString(R.string.supported_max_speakers,
                                        8), false, false,
                                        100, -1);
                            } else {
                                groupAdapter.addSelectedDevice(device);
                            }
                        }
                    } else {
                        groupAdapter.removeSelectedDevice(device);
                    }
                    Logger.debug("groupDeviceList count = " + groupAdapter.getSelectedDevices().size());
                }
            }
        } else {
            if (isChecked) {
                // add to list if not in current list
                if (!groupAdapter.getSelectedDevices().contains(device)) {
                    // The group added to (the first store's, as groupAddSelected takes it) and the current
                    // selection share the limit of 8. For example, 5 grouped plus 3 selected is 8, so a
                    // further tap is refused.
                    int groupSize = protocolManager.getDeviceInfoList().get(0).getDeviceMap().size();
                    int selectedSize = groupAdapter.getSelectedDevices().size();
                    if (groupSize + selectedSize >= 8) {
                        // at most 8 speakers in group and selection together
                        showAlertDialog("", context.getString(R.string.supported_max_speakers,
                                8), false, false,
                                100, -1);
                    } else {
                        groupAdapter.addSelectedDevice(device);
                    }
                }
            } else {
                groupAdapter.removeSelectedDevice(device);
            }
            Logger.debug("222 groupDeviceList count = " + groupAdapter.getSelectedDevices().size());
        }
    }

    /**
     * Returns the context captured in onCreate().
     */
    @Override
    public Context getContext() {
        // Null until onCreate() has run, since the field is only set there.
        return context;
    }


    public boolean getConnectPending() {
        // Read and cleared by onSupportVisible().
        return connectPending;
    }

    public void setConnectPending(boolean pending) {
        connectPending = pending;
    }

    /**
     * Runs on the main looper, so every code it handles may touch views. The weak reference lets a
     * discarded fragment be collected while delayed messages such as 1000 and 1001 are still
     * queued.
     */
    private static class GroupFragmentHandler extends Handler {
        private final WeakReference<GroupFragment> fragmentRef;

        private GroupFragmentHandler(GroupFragment fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            GroupFragment fragment = fragmentRef.get();
            // A message for a collected fragment is dropped.
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 1000: {
                    // Ends the pull-to-refresh. For RetroAndDecora and LiuRetro it also starts
                    // connecting to the first stored group's primary group id.
                    if (fragment.refreshLayout.isRefreshing())
                        fragment.refreshLayout.refreshComplete();
                    if (productModel == MonsterProductModelAttr.RetroAndDecora ||
                            productModel == MonsterProductModelAttr.LiuRetro) {
                        List<BleDeviceStore> deviceList = fragment.protocolManager.getDeviceInfoList();
                        if (deviceList.size() > 0)
                            fragment.showConnectBuilder(deviceList.get(0).getPrimaryGroupId());
                    }
                    return;
                }
                case 1001: {
                    // Starts the refresh as if the user had pulled, which leads to
                    // onRefreshBegin() and a new scan.
                    fragment.refreshLayout.autoRefresh();
                    return;
                }
                case 100: {
                    // While a group store exists, the single Tx choice is dropped before the list
                    // is redrawn.
                    if (fragment.protocolManager.getDeviceInfoMap() != null &&
                            fragment.protocolManager.getDeviceInfoMap().size() > 0) {
                        fragment.protocolManager.connectDevice(null);
                    }
                    fragment.groupAdapter.notifyDataSetChanged();
                    return;
                }
                case 5000: { // clear the selected Tx
                    fragment.protocolManager.connectDevice(null);
                    // No return here: control falls into 5001/5002, so the list is redrawn after
                    // clearing.
                    fragment.groupAdapter.clearSelection();
                }
                case 5001:
                case 5002: {
                    fragment.groupAdapter.notifyDataSetChanged();
                    return;
                }
                case 5003: {
                    // arg1 carries the group id set when the ungroup alert was built.
                    int id = (int) msg.arg1;
                    fragment.showDeviceDialogById(id);
                    return;
                }
                case 5004:
                {
                    Object deviceObj = msg.obj;
                    // Only a BleDevice payload opens the dialog; any other payload is ignored.
                    if (deviceObj != null && deviceObj instanceof BleDevice) {
                        BleDevice device = (BleDevice) deviceObj;
                        fragment.showDeviceDialog(device);
                    }
                    return;
                }
                case 101: {
                    // Any other queued 101 is dropped, so one burst of completions starts the main
                    // fragment only once.
                    removeMessages(101);
                    pendingReconfigure = false;
                    // pendingReconfigure is static and is consumed by onSupportVisible(), which
                    // then calls pop().
                    // It is set only for these two models.
                    if (productModel == MonsterProductModelAttr.RetroAndDecora ||
                            productModel == MonsterProductModelAttr.LiuRetro) {
                        pendingReconfigure = true;
                    }
                    // mainFragment is created in onCreate() and re-created here if it is still null.
                    if (null == fragment.mainFragment) {
                        fragment.mainFragment = new TabMainFragment();
                    }
                    // The SINGLETASK launch mode reuses a TabMainFragment already in the stack
                    // rather than adding a second one.
                    fragment.start(fragment.mainFragment, ISupportFragment.SINGLETASK);
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Returns early when a dialog is already up, so repeated start() calls show only one. The
     * dialog cannot be cancelled by the user and stays until dismissLoadingDialog() runs.
     */
    protected void showLoadingDialog() {
        if (loadingDialog != null) {
            return;
        }

        dismissLoadingDialog();
        loadingDialog = ProgressDialog.show(getContext(), "Loading", "Please wait...", false, false);
    }
}
