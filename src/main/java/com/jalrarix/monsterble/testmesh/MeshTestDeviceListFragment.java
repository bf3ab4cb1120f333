/*
 * Shows the mesh's devices in a list that redraws itself whenever the mesh controller reports a
 * device or connection event. Both listeners only post message 100 to a Handler, and the handler
 * calls notifyDataSetChanged on the adapter. The redraw therefore runs on the looper of the thread
 * that built the fragment, whichever thread fired the event. The listeners are added in
 * onCreateView and removed in onDestroyView, so they live exactly as long as the view.
 * onSupportVisible also refreshes the list when the tab is shown again.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.view.EmptyRecyclerView;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.protocol.ConnectionListener;
import com.ti.ble.protocol.DeviceAddressListener;
import com.ti.ble.protocol.MonsterBleManager;

import me.yokeyword.fragmentation.SupportFragment;

public class MeshTestDeviceListFragment extends SupportFragment {

    private Context context;

    private EmptyRecyclerView recyclerView;
    private MeshDeviceAdapter adapter;
    private View emptyView;

    /**
     * Bound to the looper of the thread that constructs the fragment; only what == 100 triggers a
     * refresh, any other message is ignored.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                adapter.notifyDataSetChanged();
            }
        };
    };

    /**
     * The event string is ignored: any device event simply causes a full list refresh.
     */
    private DeviceAddressListener bleProtocolListener = new DeviceAddressListener() {
        @Override
        public void onDeviceEvent(String s) {
            handler.sendEmptyMessage(100);
        }
    };

    private ConnectionListener bleStateListener = new ConnectionListener() {
        @Override
        public void onConnectionEvent(String s) {
            handler.sendEmptyMessage(100);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners added in onCreateView must be removed here, otherwise the controller
        // would keep posting refreshes for an adapter whose view is gone.
        MeshManager meshController = MonsterBleManager.getInstance().getMeshController();
        meshController.removeDeviceListener(bleProtocolListener);
        meshController.removeConnectionListener(bleStateListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meshtest_fragment_devices, container, false);

        Logger.log("onCreateView");

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);

        emptyView = view.findViewById(R.id.id_empty_view);
        recyclerView.setEmptyView(emptyView);

        MeshManager meshController = MonsterBleManager.getInstance().getMeshController();
        adapter = new MeshDeviceAdapter(context, meshController);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // refresh the list whenever the mesh reports a change
        meshController.addDeviceListener(bleProtocolListener);
        meshController.addConnectionListener(bleStateListener);

        return view;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The adapter exists once onCreateView has run; refreshing here picks up anything the
        // controller changed while this tab was hidden.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() returns this field, so it stays null until this method has run. onCreateView passes
        // it to the adapter and the layout manager.
        this.context = _mActivity;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    /**
     * Returns the activity captured in onCreate instead of the framework's context.
     */
    @Override
    public Context getContext() {
        return context;
    }
}
