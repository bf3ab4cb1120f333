/*
 * Runs a repeated mesh join and leave test through MeshManager. Scanning fills the group spinner
 * from the manager's group stores, and choosing a group fills the member spinner with 自动 plus that
 * group's device addresses by RSSI. The start button registers bleReceiver and calls joinMesh,
 * which hands the group, member and command interval to the manager. A join success broadcast then
 * starts one-second read polling (message 2000) and a delayed leave (message 1000) that closes and
 * rejoins; a disconnect broadcast rejoins as well. Manager listener events only post messages, so
 * list refreshes run on the handler's thread.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.ConnectionListener;
import com.ti.ble.protocol.DeviceAddressListener;
import com.ti.ble.protocol.UpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

public class MeshTestSettingsFragment extends SupportFragment {

    /**
     * Set in onCreate, before any view or callback code here reads it.
     */
    private MeshManager meshManager;

    private Button startTestButton;
    private CheckBox readSystemBox;
    private CheckBox readLightBox;
    private CheckBox readGroupBox;
    private CheckBox readNameBox;
    private EditText disconnectTimeEdit;
    private EditText cmdIntervalEdit;

    private Spinner groupSpinner;
    private Spinner memberSpinner;

    private Context context;

    /**
     * Seconds before the automatic leave. Each joinMesh call rewrites it (5 when the field is
     * unusable), and a join success reads it.
     */
    private int autoDisconnectSeconds = 0;
    /**
     * Group name to join; while it is empty, joinMesh shows a toast and does nothing.
     */
    private String selectedGroupId = "";
    /**
     * Empty when the 自动 entry at index 0 is chosen, otherwise a device address.
     */
    private String selectedMember = "";

    private ArrayAdapter groupAdapter = null;
    private ArrayAdapter memberAdapter = null;
    /**
     * Backing lists of the two spinner adapters. They are cleared and refilled in place, so
     * notifyDataSetChanged is enough for the spinners to show new entries.
     */
    private List<String> groupNames = new ArrayList<String>();
    private List<String> memberNames = new ArrayList<String>();

    /**
     * Runs on the thread that created the fragment. Message 100 rebuilds the spinner lists, 1000
     * performs one leave and rejoin, and 2000 sends one round of reads and queues the next.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100: {
                    refreshMeshList();
                    break;
                }

                case 1000: {
                    // autoDisconnectedTimeSecond是按照秒进行指定的
                    meshManager.close();
                    // joinMesh reads the settings again, so the next cycle uses whatever the
                    // disabled fields hold.
                    MeshTestLogsFragment.appendLog("手机发送 leave 命令!");
                    joinMesh();
                    break;
                }

                case 2000: {
                    // Polling lasts only while the joined address stays connected. Once it is not,
                    // no further 2000 is queued, and the chain waits for the next join broadcast
                    // or valid update.
                    if (meshManager.isConnected(meshManager.joinedBleAddress))
                    {
                        // Only checked reads are sent; with no box checked a round sends nothing
                        // but still queues the next one.
                        if(readSystemBox.isChecked()) meshManager.enableNotify();
                        if(readGroupBox.isChecked()) meshManager.readAllGroupSet();
                        if(readLightBox.isChecked()) meshManager.readAllLightSet();
                        if(readNameBox.isChecked()) meshManager.readAllNames();

                        handler.sendEmptyMessageDelayed(2000, 1000);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * scanning mirrors the scan button. testing is true from start until stop or view destruction,
     * and tells whether bleReceiver is registered.
     */
    private boolean scanning = false;
    private boolean testing = false;


    private DeviceAddressListener protocolCallback = new DeviceAddressListener() {

        @Override
        public void onDeviceEvent(String id) {
            // Only posts 100, so refreshMeshList runs on the handler's thread rather than the
            // caller's.
            handler.sendEmptyMessage(100);
        }
    };

    // 连接的状态事件
    private ConnectionListener meshCallback = new ConnectionListener() {

        @Override
        public void onConnectionEvent(String macAddress) {
            // Connection changes also rebuild the lists, through the same 100 message.
            handler.sendEmptyMessage(100);
        }

    };

    private Button startScanButton;

    private UpdateListener statusCallback = new UpdateListener() {

        @Override
        public void onUpdate(String bleAddress, boolean valid, int requestCode) {
            // A valid update queues a read round one second later. An invalid one removes every
            // queued round, which stops the polling chain.
            if (valid) {
                handler.sendEmptyMessageDelayed(2000, 1000);
            } else {
                handler.removeMessages(2000);
            }
        }
    };

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // onCreateView adds these three listeners for each view it builds, so the same set is
            // removed here.
            meshManager.removeDeviceListener(protocolCallback);
            meshManager.removeConnectionListener(meshCallback);
            meshManager.removeCommandListener(statusCallback);
            // A running test ends with its view, as the stop button ends it.
            if (testing) {
                getContext().unregisterReceiver(bleReceiver);
                meshManager.close();
                testing = false;
            }
            // Clears all queued 100, 1000 and 2000 messages so no handler step touches the widgets
            // of a destroyed view.
            handler.removeCallbacksAndMessages(null);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.meshtest_fragment_settings,container,false);
        readSystemBox = (CheckBox) v.findViewById(R.id.checkboxReadSystem);
        readLightBox = (CheckBox) v.findViewById(R.id.checkboxReadLight);
        readGroupBox = (CheckBox) v.findViewById(R.id.checkboxReadGroup);
        readNameBox = (CheckBox) v.findViewById(R.id.checkboxReadName);

        disconnectTimeEdit = (EditText) v.findViewById(R.id.editDisconnectedTime);
        cmdIntervalEdit = (EditText) v.findViewById(R.id.editCmdInterval);
        View viewSettings = v.findViewById(R.id.viewSettings);
        startTestButton = (Button)v.findViewById(R.id.btnStartTest);
        startTestButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // Start registers the receiver before joining so the join broadcasts reach it.
                // Stop unregisters it, drops queued leave and poll messages, then closes the link.
                if (!testing) {
                    getContext().registerReceiver(bleReceiver, buildActionFilter());
                    testing = true;
                    startTestButton.setText("测试中.... 点击停止");
                    startTestButton.setTextColor(getContext().getResources().getColor(R.color.red));
                    joinMesh();
                } else {
                    getContext().unregisterReceiver(bleReceiver);
                    handler.removeMessages(1000);
                    handler.removeMessages(2000);
                    // 停止操作关闭网关连接
                    meshManager.close();
                    testing = false;
                    startTestButton.setText("开始测试");
                    startTestButton.setTextColor(getContext().getResources().getColor(R.color.black));
                }

                // Settings are locked during a test because joinMesh rereads them on every rejoin.
                setControlsEnabled(!testing);

                // Either press of this button also ends a running scan and resets the scan button.
                if (scanning) {
                    meshManager.stopScan();
                    scanning = false;
                    startScanButton.setText("开始扫描, 扫描后再开始测试");
                    startScanButton.setTextColor(getContext().getResources().getColor(R.color.black));
                }
            }
        }
    );

        startScanButton = (Button)v.findViewById(R.id.btnStartScan);
        startScanButton.setOnClickListener(new View.OnClickListener(){
                   @Override
                   public void onClick(View view){
                       // Starting a scan empties both spinner lists; device and connection events
                       // then refill them through message 100.
                       if (!scanning) {
                           meshManager.startScan();
                           scanning = true;
                           startScanButton.setText("停止扫描, 扫描后再开始测试");
                           startScanButton.setTextColor(getContext().getResources().getColor(R.color.blue));
                           memberNames.clear();
                           groupNames.clear();
                           memberAdapter.notifyDataSetChanged();
                           groupAdapter.notifyDataSetChanged();
                       } else {
                           meshManager.stopScan();
                           scanning = false;
                           startScanButton.setText("开始扫描, 扫描后再开始测试");
                           startScanButton.setTextColor(getContext().getResources().getColor(R.color.black));
                       }

                   }
               }
        );

        groupSpinner = (Spinner) v.findViewById(R.id.spinnerMeshGroup);
        memberSpinner = (Spinner) v.findViewById(R.id.spinnerMeshMember);

        //// Create an ArrayAdapter
        groupAdapter = new ArrayAdapter(getContext(),
                android.R.layout.simple_list_item_1, groupNames);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(groupAdapter);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // selectedGroupId changes before the store check, so a failed check still leaves
                // the new group as the one joinMesh will use.
                selectedGroupId = groupNames.get(i);
                // 重新刷新, 设备列表
                Logger.log("netGroup = " + groupNames.get(i));

                String selectedGroup = groupNames.get(i);
                selectedGroupId = selectedGroup;
                BleDeviceStore selectedGroupStore = meshManager.getGroupStores().get(selectedGroup);
                // The store can be gone if the map changed since the spinner was filled. The toast
                // asks for a rescan, and the member list is left unchanged.
                if (selectedGroupStore == null) {
                    Toast.makeText(getContext(), "错误, 请重新扫描", Toast.LENGTH_LONG).show();
                    return;
                }

                List<BleDevice> devices = selectedGroupStore.getDevicesSortedByRssi();
                memberNames.clear();
                // Index 0 is always 自动, so device addresses start at index 1; devices A and B give
                // [自动, A, B].
                memberNames.add("自动");
                for (BleDevice currentDevice : devices) {
                    memberNames.add(currentDevice.getAddress());
                }
                memberAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        memberAdapter = new ArrayAdapter(getContext(),
                android.R.layout.simple_list_item_1, memberNames);
        memberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        memberSpinner.setAdapter(memberAdapter);

        memberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps a pick back to the list built above: index 0 gives an empty target, and
                // index 2 in [自动, A, B] gives B.
                selectedMember = (i == 0) ? "" : memberNames.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Listeners are added only after both adapters exist, because the refresh they trigger
        // uses groupAdapter and memberAdapter. The mesh receiver is registered by the start button
        // only, so a test's broadcasts reach it once.
        meshManager.addDeviceListener(protocolCallback);
        meshManager.addConnectionListener(meshCallback);
        meshManager.addCommandListener(statusCallback);

        return v;
    }

        @Override
        public void onSupportVisible() {
        super.onSupportVisible();
      }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is kept here and returned by getContext below, so the context stays the
        // same from onCreate on.
        context = _mActivity;
        meshManager = MonsterBleManager.getInstance().getMeshController();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    // 测试进行中时禁止修改测试参数
    private void setControlsEnabled(boolean enabled) {
        disconnectTimeEdit.setEnabled(enabled);
        cmdIntervalEdit.setEnabled(enabled);
        groupSpinner.setEnabled(enabled);
        memberSpinner.setEnabled(enabled);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * 需要绑定这些Intent广播的过滤, 什么时候连接上mesh网关, 什么时候断开 etc..
     * 开始mesh组网操作, 就是join进去, 然后等到join成功的时候, 来read相关的数据
     * */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context outerContext, Intent intent) {

            final String action = intent.getAction();
            final String bleAddress = intent.getStringExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS");

            // Broadcasts without a non-empty mesh address extra are dropped before the action is
            // looked at.
            if (bleAddress == null || TextUtils.isEmpty(bleAddress)) {
                Logger.log("bleAddress is error!");
                return;
            }

            // Of the filtered actions, only disconnect and join success do anything; the others
            // fall through empty.
            if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED")) {
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED")) {
                // A lost gateway connection drops any pending leave and starts a new join, so the
                // loop continues while the receiver is registered.
                handler.removeMessages(1000);
                joinMesh();
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS")) {
                // Polling starts one second after the join, and the leave follows
                // autoDisconnectSeconds later. A value of 5 gives a 5000 ms delay, and 0 queues
                // the leave with no delay.
                handler.sendEmptyMessageDelayed(2000, 1000);

                // 断开连接的具体时间由界面配置
                handler.sendEmptyMessageDelayed(1000, autoDisconnectSeconds * 1000);
            } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")) {
            } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_WRITE")) {
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL")) {
            }
        }
    };

    /**
     * Registers all six actions the receiver compares against; only the start button uses this
     * filter.
     */
    private IntentFilter buildActionFilter() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_WRITE");
        return intentFilter;
    }

    /**
     * Called on start, after each leave step and after each disconnect. A test therefore keeps
     * cycling through join and leave until stop clears the receiver and queued messages.
     */
    private void joinMesh() {

        if (TextUtils.isEmpty(selectedGroupId)) {
            Toast.makeText(getContext(), "没有要join的mesh网络!!", Toast.LENGTH_LONG).show();
            return;
        }

        Logger.log("meshNetJoinGroupIdString = " + selectedGroupId + ", member = " + selectedMember);

        // Group, member and interval all reach the manager before startTestJoin is called; an
        // empty member goes with the 自动 choice.
        meshManager.setPendingName(selectedGroupId);
        meshManager.setPendingTarget(selectedMember);

        String cmdInterval = cmdIntervalEdit.getText().toString();
        // Defaults are 200 ms and 5 s when a field is empty, has non-digits or is beyond the int
        // range. Values are read as decimal, so "010" gives 10.
        int cmdIntervalMs = 200;
        // For 350 the interval becomes 350 ms; 35a fails isDigitsOnly and keeps 200.
        if (!TextUtils.isEmpty(cmdInterval) && TextUtils.isDigitsOnly(cmdInterval)) {
            try {
                cmdIntervalMs = Integer.parseInt(cmdInterval);
            } catch (NumberFormatException e) {
                cmdIntervalMs = 200;
            }
        }

        // Reset before parsing so a value from the previous join does not carry over when the
        // field is unusable.
        autoDisconnectSeconds = 5;
        String disconnectedTime = disconnectTimeEdit.getText().toString();
        if (!TextUtils.isEmpty(disconnectedTime) && TextUtils.isDigitsOnly(disconnectedTime)) {
            try {
                autoDisconnectSeconds = Integer.parseInt(disconnectedTime);
            } catch (NumberFormatException e) {
                autoDisconnectSeconds = 5;
            }
        }

        Logger.log("autoDisconnectedTimeSecond = " + autoDisconnectSeconds);

        // 设置命令发送间隔
        meshManager.setAdvertiseInterval(cmdIntervalMs);
        meshManager.startTestJoin();
    }

    /**
     * 刷新mesh网络组列表, 以及当前所选组的成员列表
     */
    private void refreshMeshList() {
        // Group names keep the map's own key order here, while MeshDeviceAdapter sorts them
        // case-insensitively.
        Map<String,BleDeviceStore> groupMapNew = meshManager.getGroupStores();
        groupNames.clear();
        groupNames.addAll(groupMapNew.keySet());
        groupAdapter.notifyDataSetChanged();

        // Members are rebuilt only if the selected group is still in the new map; otherwise the
        // old member entries stay.
        if (!TextUtils.isEmpty(selectedGroupId) && groupMapNew.get(selectedGroupId) != null) {
            List<BleDevice> devices = groupMapNew.get(selectedGroupId).getDevicesSortedByRssi();
            memberNames.clear();
            memberNames.add("自动");
            for (BleDevice item : devices)
                memberNames.add(item.getAddress());
            memberAdapter.notifyDataSetChanged();
        }

    }
}
