/*
 * Feeds MeshManager's group stores to a grouped list: each group gets a header with the group
 * name, one row per device and an empty footer. No copy of the data is kept, so each count and
 * bind call reads the live map. Group positions therefore come from sorting the map keys
 * case-insensitively at that moment. Rows inflate their layouts through the inflater returned by
 * computeItemCount.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.adapter.GroupedListAdapter;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 数据适配器, 将mesh网络中的每一个节点信息适配。
 */
public class MeshDeviceAdapter extends GroupedListAdapter<HeaderViewHolder, com.jalrarix.monsterble.testmesh.DeviceViewHolder, FooterViewHolder> {

    private final MeshManager meshManager;
    private final Context context;

    public MeshDeviceAdapter(Context context, MeshManager meshManager) {
        this.context = context;

        // 将需要适配的数据传递进来。
        this.meshManager = meshManager;
    }

    @Override
    protected void bindFooter(FooterViewHolder holder, int group) {
    }

    @Override
    protected void bindHeader(HeaderViewHolder holder, int group) {
        Map<String,BleDeviceStore> groupMap = meshManager.getGroupStores();
        List<String> groups = new ArrayList<>(groupMap.keySet());
        // Sorting gives a stable index, since a Map by itself promises no key order. For keys
        // beta, Alpha, gamma the order is Alpha, beta, gamma, so group 1 is beta.
        Collections.sort(groups, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        String selectedGroup = groups.get(group);

        holder.setGroupName(selectedGroup);
    }

    @Override
    protected void bindChild(DeviceViewHolder holder, int group, int child) {

        // Repeats the header's key sort so the group index matches the header's group. The child
        // index then picks from that store's RSSI-sorted device list.
        Map<String,BleDeviceStore> groupMap = meshManager.getGroupStores();
        List<String> groups = new ArrayList<>(groupMap.keySet());
        Collections.sort(groups, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        String selectededGroup = groups.get(group);

        List<BleDevice> devices = meshManager.getGroupStores().get(selectededGroup).getDevicesSortedByRssi();
        BleDevice device = devices.get(child);

        holder.bindDevice(device);
    }

    @Override
    protected int getChildCount(int group) {
        // With no store map yet, a group has no rows; getGroupCount gives 0 in the same case.
        if (meshManager.getGroupStores() == null) {
            return 0;
        }

        Map<String,BleDeviceStore> groups = meshManager.getGroupStores();
        List<String> unsortedGroups = new ArrayList<>(groups.keySet());
        Collections.sort(unsortedGroups, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        // Row count is the size of the device map of the store at this sorted position.
        String selectededGroup = unsortedGroups.get(group);

        // 更新 item count
        return meshManager.getGroupStores().get(selectededGroup).getDeviceMap().size();
    }

    @Override
    protected DeviceViewHolder createChildViewHolder(ViewGroup parent, int group) {
        View view = computeItemCount().inflate(R.layout.meshtest_fragment_devices_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    protected int getGroupCount() {
        int count = 0;
        // A null map means no scan data yet, so the list shows no groups.
        if (meshManager.getGroupStores() != null) {
            count += meshManager.getGroupStores().size();
        }
        return count;
    }

    @Override
    protected FooterViewHolder createFooterViewHolder(ViewGroup parent, int group) {
        View view = computeItemCount().inflate(R.layout.meshtest_fragment_devices_footer, parent, false);
        return new FooterViewHolder(view);
    }

    /**
     * Every group gets a footer, and bindFooter binds nothing into it.
     */
    @Override
    protected boolean hasFooter(int group) {
        return true;
    }

    /**
     * Returns an inflater for the adapter's context. Each create method uses it with attachToRoot
     * false, so the list attaches the view itself.
     */
    protected LayoutInflater computeItemCount() {
        return LayoutInflater.from(context);
    }

    @Override
    protected HeaderViewHolder createHeaderViewHolder(ViewGroup parent, int group) {
        View view = computeItemCount().inflate(R.layout.meshtest_fragment_devices_header, parent, false);
        return new HeaderViewHolder(view);
    }
}
