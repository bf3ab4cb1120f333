/*
 * Turns mesh broadcast intents into timestamped lines of a scrolling on-screen log. meshReceiver
 * is registered in onCreateView and unregistered in onDestroyView, and it maps each action to a
 * message. Data read and write broadcasts go through logReceivedData, which checks the frame with
 * isValidMeshData before it pulls out the node id, buffer index and payload. Sent-read broadcasts
 * go through logSentReadCommand. Every message ends in the static appendLog, which posts it to the
 * static logHandler, and the handler appends it to the static TextView. Those view references are
 * nulled when the view is destroyed, after which log messages are dropped.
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
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.ti.ble.mesh.MeshBufferIndexAttr;
import com.ti.ble.protocol.MonsterDataActionType;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.yokeyword.fragmentation.SupportFragment;

public class MeshTestLogsFragment extends SupportFragment {

    private Context context;

    private Button clearButton;

    private static ScrollView scrollView;
    private static TextView logText;

    /**
     * Message 10 carries the log text as obj; the view is checked again here because it may have
     * been destroyed after the message was posted.
     */
    private static Handler logHandler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                String str = (String) msg.obj;
                if (logText == null) {
                    return ;
                }

                // Measures the text's encoded byte length in the default charset, not its
                // characters; once it exceeds 50*1024 = 51200 bytes the whole log is wiped before
                // the new line is appended, which keeps the view bounded.
                byte[] len = logText.getText().toString().getBytes();
                if (len.length > (50*1024)) {
                    logText.setText("");
                }

                // Each entry starts on its own line, prefixed with the time and the "->" separator
                // from currentTimestamp.
                str = "\n" + currentTimestamp() + str;
                logText.append(str);

                scrollToBottom(scrollView, logText);
            }
        };
    };

    /**
     * Linear search over all enum values; an index no value matches yields
     * MeshBufferIndexAttr.none rather than null.
     */
    private MeshBufferIndexAttr findBufferIndexAttr(byte index) {
        MeshBufferIndexAttr meshBufferIndexAttr = MeshBufferIndexAttr.none;
        for (MeshBufferIndexAttr indexAttr : MeshBufferIndexAttr.values()) {
            if (indexAttr.getIndex() == index) {
                meshBufferIndexAttr = indexAttr;
                break;
            }
        }
        return meshBufferIndexAttr;
    }

    public static void scrollToBottom(final ScrollView scroll, final View inner){
        if(scroll == null || inner == null){
            return ;
        }
        // The offset is how far the content is taller than the viewport, e.g. 1200 px of text in
        // an 800 px ScrollView gives 400; shorter content gives a negative value, which is clamped
        // to 0.
        int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
        if(offset < 0){
            offset = 0;
        }
        scroll.scrollTo(0, offset);
    }

    /**
     * recvNodeId is the broadcast's address; the node id that is logged comes from the frame
     * bytes.
     */
    private void logReceivedData(String recvNodeId, byte[] rcvData, MonsterDataActionType type) {
        int destNodeId = 0, command = 0, commOffset = 0;
        String recvMsg;

        boolean isValid = isValidMeshData(rcvData, type);
        if (!isValid) {
            Logger.log("mesh data is invalid, data = " + AppUtil.bytesToHex(rcvData));

            // Invalid frames are still logged: byte 4 as index and byte 3 as node id, each guarded
            // by a length check so short arrays give 0; & 0xFF turns a signed byte such as (byte)
            // 0xF0 into 240, not -16.
            command = rcvData.length > 4 ? ((int) rcvData[4]) & 0xFF : 0;
            destNodeId = rcvData.length > 3 ? ((int) rcvData[3]) & 0xff : 0;
            recvMsg = "接受到的数据-mesh data is invalid- recv index = " + command + ", attr = " + findBufferIndexAttr((byte) command) + ", nodeid = " + "0x" + Integer.toHexString(destNodeId) + ", rcvData = " + AppUtil.bytesToHex(rcvData);
            appendLog(recvMsg);
            return;
        }

        // 校验通过；写数据的节点号和索引比读数据靠前一个字节
        command = ((int) rcvData[4]) & 0xFF;
        // Reads take the index from byte 4, the node from byte 3 and the payload from offset 7.
        commOffset = 7;
        destNodeId = ((int) rcvData[3]) & 0xff;
        if (type == MonsterDataActionType.DATA_WRITE) {
            command = ((int) rcvData[3]) & 0xFF;
            commOffset = 6;
            destNodeId = ((int) rcvData[2]) & 0xff;
        }

        MeshBufferIndexAttr attr = findBufferIndexAttr((byte) command);

        // isValidMeshData guarantees 16 bytes, so the 8-byte copy ends at index 14 for reads
        // (7..14) and 13 for writes (6..13), always in bounds.
        byte[] validCmd = new byte[8];
        System.arraycopy(rcvData, commOffset, validCmd, 0, validCmd.length);
        recvMsg = "接收到数据: nodeId = " + Integer.toHexString(destNodeId) + ", MeshBufferIndexAttr = " + attr + ", type = " + type + ", validCmd = " + AppUtil.bytesToHex(validCmd);
        appendLog(recvMsg);
    }

    /**
     * Only 16-byte frames pass; a write needs first byte 0x02, a read needs 0x0B with bytes 5 and
     * 6 equal to 0x00 and 0x08, and any other type is invalid.
     */
    private boolean isValidMeshData(byte[] recvData, MonsterDataActionType type) {
        if (recvData.length != 16) {
            return false;
        }
        if (type == MonsterDataActionType.DATA_WRITE && recvData[0] == 0x02) {
            return true;
        }
        if (type == MonsterDataActionType.DATA_READ && recvData[0] == 0x0B && recvData[5] == 0x00 && recvData[6] == 0x08) {
            return true;
        }
        return false;
    }

    /**
     * Callable from any thread: it only posts to logHandler, and it drops the text when no log
     * view exists.
     */
    public static void appendLog(String s) {
        if (logText == null) {
            return;
        }

        logHandler.obtainMessage(10, s).sendToTarget();
    }

    /**
     * Sent read commands need at least 4 bytes, with the node id at byte 2 and the index at byte
     * 3; shorter ones go only to Logger.
     */
    private void logSentReadCommand(String bleAddress, byte[] data, MonsterDataActionType type) {
        if (data.length < 4) {
            Logger.log("read command data is invalid, data = " + AppUtil.bytesToHex(data));
            return;
        }
        int destNodeId = ((int) data[2]) & 0xff;
        int command = ((int) data[3]) & 0xFF;

        MeshBufferIndexAttr attr = findBufferIndexAttr((byte) command);

        String s = "发送读命令数据 ==> nodeId = " + Integer.toHexString(destNodeId) + ", MeshBufferIndexAttr = " + attr + ", type = " + type;
        appendLog(s);
    }

    /**
     * A new formatter is built on each call; the pattern ends in "->" so the time stands apart
     * from the message that follows it.
     */
    private static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS->");
        return sdf.format(new Date());
    }

    /**
     * These action strings must stay identical to the ones compared in meshReceiver; an action
     * missing here is never delivered.
     */
    private IntentFilter createMeshFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS");
        intentFilter.addAction("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_WRITE");
        intentFilter.addAction("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER");
        return intentFilter;
    }

    private final BroadcastReceiver meshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String bleAddress = intent.getStringExtra("monster.ble.mesh.EXTRA_MESH_ADDRESS");
            String recvMsg;

            // Broadcasts without an address extra are dropped before the action is examined,
            // including the connection events.
            if (bleAddress == null || TextUtils.isEmpty(bleAddress)) {
                Logger.log("bleAddress is error!");
                return;
            }

            if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_CONNECTED")) {
                recvMsg = "ACTION_GATTSERVER_CONNECTED";
                appendLog(recvMsg);
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_DISCONNECTED")) {
                recvMsg = " 手机 ACTION_GATTSERVER_DISCONNECTED";
                appendLog(recvMsg);
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_JON_SUCCESS")) {
                recvMsg = " ACTION_GATTSERVER_JOIN_SUCCESS";
                appendLog(recvMsg);
            } else if (action.equals("monster.ble.mesh.ACTION_GATTSERVER_JOIN_FAIL")) {
                recvMsg = " ACTION_GATTSERVER_JOIN_FAIL";
                appendLog(recvMsg);
            } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ") || action.equals("monster.ble.mesh.ACTION_MESH_DATA_WRITE")) {
                byte[] rcvData;
                rcvData = intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA");

                if (rcvData != null) {
                    MonsterDataActionType type = MonsterDataActionType.DATA_WRITE;
                    if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ")) {
                        type = MonsterDataActionType.DATA_READ;
                    }
                    logReceivedData(bleAddress, rcvData, type);
                }
            } else if (action.equals("monster.ble.mesh.ACTION_MESH_DATA_READ_SEND_OVER")) {
                byte[] data = intent.getByteArrayExtra("monster.ble.mesh.EXTRA_MESH_DATA");

                if (data != null) {
                    logSentReadCommand(bleAddress, data, MonsterDataActionType.DATA_READ);
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must use the same context that registered the receiver in onCreateView.
        getContext().unregisterReceiver(meshReceiver);
        // Clearing the static references makes appendLog and logHandler drop messages instead of
        // writing to a destroyed view.
        scrollView = null;
        logText = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meshtest_fragment_logs, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.sv_show_log);
        logText = (TextView) view.findViewById(R.id.txt_show_log);
        // Posting defers the scroll until after layout, when the content has been measured.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        clearButton = (Button) view.findViewById(R.id.btnClearLogs);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the text; the 51200-byte limit then counts from empty again.
                logText.setText("");
            }
        });

        // Registered with the context from getContext(), which must already be set by onCreate().
        getContext().registerReceiver(meshReceiver, createMeshFilter());

        return view;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = _mActivity;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public Context getContext() {
        return context;
    }
}
