/*
 * Builds a RecyclerView list of speaker groups from the shared MonsterBleManager state. Group
 * indexes below the device-info map size are stores from getGroups(). When manager.getDevice() is
 * set, the next index is the current device's own group, and the index after it is the getInfo()
 * store of the remaining devices. Each callback recomputes this layout from the manager on every
 * call, so counts, headers, children and footers change together when the manager does. Selection
 * lives in selectedDevices, and setDevice() schedules a delayed notifyDataSetChanged(), which
 * makes the base class rebuild its position index.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarix.monsterble.R;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceStore;
import com.ti.ble.protocol.MonsterBleManager;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends GroupedListAdapter<GroupHeaderViewHolder, GroupItemHolder, GroupFooterViewHolder> {

    private final Context context;
    private List<BleDevice> selectedDevices;
    private MonsterBleManager manager;
    private BleDevice currentDevice;
    /**
     * Handler() uses the looper of the thread that builds the adapter; message 230 is the delayed
     * refresh posted by setDevice().
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 230) {
                GroupAdapter.this.notifyDataSetChanged();
            }
        }
    };

    public GroupAdapter(Context context) {
        this.context = context;
        manager = MonsterBleManager.getInstance();
        selectedDevices = new ArrayList<BleDevice>();
    }

    /**
     * Builds a fresh copy on every call. The store whose primary group id equals getCurrentGroupId()
     * moves to the front. For example, stores with ids [2, 3] and a count of 3 become [3, 2].
     */
    private List<BleDeviceStore> getGroups() {
        List<BleDeviceStore> stores = new ArrayList<BleDeviceStore>();
        if (manager.getDeviceInfoMap() == null) {
            return stores;
        }
        stores.addAll(manager.getDeviceInfoMap().values());
        int primaryId = manager.getCurrentGroupId();
        if (primaryId > 0) {
            int targetStoreIndex = -1;
            for (int i = 0; i < stores.size(); i++) {
                if (stores.get(i).getPrimaryGroupId() == primaryId) {
                    targetStoreIndex = i;
                    break;
                }
            }
            // Index 0 is already in front and -1 means no match, so only a positive index is
            // moved.
            if (targetStoreIndex > 0) {
                stores.add(0, stores.remove(targetStoreIndex));
            }
        }
        return stores;
    }

    @Override
    protected int getChildCount(int groupIndex) {
        // Counts stores straight from the map instead of copying them through getGroups(), since
        // order does not affect a size. Trace: with 2 stores and a device set, index 2 is the
        // device group with one child and index 3 reads getInfo(); with no device, index 2 reads
        // getInfo() directly.
        int size = (manager.getDeviceInfoMap() != null)
                ? manager.getDeviceInfoMap().size() : 0;
        BleDeviceStore store;
        if (groupIndex >= size) {
            if (manager.getDevice() != null && groupIndex == size) {
                return 1;
            } else if (manager.getInfo() == null) {
                return 0;
            }
            store = manager.getInfo();
        } else {
            store = getGroups().get(groupIndex);
        }
        return store.getDeviceMap().size();
    }

    @Override
    protected boolean hasFooter(int groupIndex) {
        List<BleDeviceStore> groups = getGroups();
        if (manager.getInfo() == null) {
            return true;
        }
        // Only one group can lack a footer: the current-device group, while a device is set and
        // getInfo() holds at least one device. With 2 stores, a device and 3 info devices, group 2
        // has no footer and groups 0, 1 and 3 do.
        return manager.getDevice() == null
                || (groupIndex != groups.size()
                || manager.getInfo().getDeviceMap().size() <= 0);
    }

    @Override
    protected int getGroupCount() {
        // Example: 2 stores, a non-empty getInfo() and a set device give 2 + 1 + 1 = 4 groups; an
        // empty getInfo() adds no group.
        int count = 0;
        if (manager.getDeviceInfoMap() != null) {
            count += manager.getDeviceInfoMap().size();
        }
        if (manager.getInfo() != null
                && manager.getInfo().getDeviceMap().size() > 0) {
            count++;
        }
        return manager.getDevice() != null ? count + 1 : count;
    }

    @Override
    protected void bindChild(GroupItemHolder holder, int groupIndex, int childIndex) {
        List<BleDevice> bleDevices;
        BleDevice ble;
        boolean grouped = false;
        boolean selected = false;
        List<BleDeviceStore> groups = getGroups();
        if (groupIndex >= groups.size()) {
            // The device group shows the current device as its only child, bound unselected and
            // ungrouped, and skips the selection check below.
            if (manager.getDevice() != null && groupIndex == groups.size()) {
                holder.bind(manager.getDevice(), manager.getDevice(), selected, grouped, groupIndex, childIndex);
                return;
            } else if (manager.getInfo() != null
                    && manager.getInfo().getDevicesSortedByName().size() > childIndex) {
                ble = manager.getInfo().getDevicesSortedByName().get(childIndex);
            } else {
                ble = null;
            }
        } else {
            bleDevices = groups
                    .get(groupIndex).getPrioritizedDevices();
            // When childIndex is past this list, ble stays null and the holder is not bound on
            // this pass.
            if (bleDevices.size() > childIndex) {
                ble = bleDevices.get(childIndex);
                grouped = true;
            } else {
                ble = null;
            }
        }

        if (ble != null) {
            // Selection matches by address, so a different BleDevice object with the same address
            // still counts as selected.
            for (BleDevice s : selectedDevices) {
                if (s.getAddress().equals(ble.getAddress())) {
                    selected = true;
                    break;
                }
            }
            holder.bind(ble, manager.getDevice(), selected, grouped, groupIndex, childIndex);
        }
        // With no stores and no current device, the first group is the getInfo() list. This runs
        // after bind(), which hides the test-sound button, so rows in that group show the button
        // again when in mesh mode.
        if (groupIndex == groups.size()
                && groups.size() == 0 && manager.getDevice() == null) {
            holder.bindFindMeButton();
        }
    }

    @Override
    protected GroupHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater()
                .inflate(R.layout.group_header, parent, false);
        return new GroupHeaderViewHolder(v);
    }

    public void setDevice(BleDevice device) {
        // Replaces the whole selection with the given device, or empties it for null. Removing
        // pending messages before the 200 ms delayed send collapses rapid calls into one refresh
        // 200 ms after the last call.
        currentDevice = device;
        selectedDevices.clear();
        if (currentDevice != null) {
            selectedDevices.add(currentDevice);
        }
        handler.removeMessages(230);
        handler.sendEmptyMessageDelayed(230, 200);
    }

    public void addSelectedDevice(BleDevice device) {
        // contains() compares with equals(), not by address as bindChild does, so the same device
        // is not added twice.
        if (!selectedDevices.contains(device)) {
            selectedDevices.add(device);
        }
    }

    public void removeSelectedDevice(BleDevice device) {
        selectedDevices.remove(device);
    }

    @Override
    protected void bindHeader(GroupHeaderViewHolder holder, int groupIndex) {
        int title;
        List<BleDeviceStore> groups = getGroups();
        // Past the stores, the title defaults to available RX speakers. It changes only when there
        // are no stores: with a device, group 0 gets the grouped-speakers title, and without one
        // every remaining header asks to select a TX.
        if (groupIndex >= groups.size()) {
            title = R.string.group_header_type_available_rx_speakers;
            if (!(groups.size() > 0)) {
                if (manager.getDevice() != null) {
                    if (groupIndex == groups.size()) {
                        title = R.string.group_header_type_grouped_speakers;
                    }
                } else {
                    title = R.string.group_header_type_select_tx;
                }
            }
        } else {
            title = R.string.group_header_type_main_tx_speakers;
        }
        holder.setTitle(title);
        // The label variant is 1 when either product check holds and 0 otherwise.
        holder.setTxRxLabel((manager.isRetroAndDecora() || manager.isLiuRetro()) ? 1 : 0);
    }

    @Override
    protected GroupItemHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater()
                .inflate(R.layout.group_item, parent, false);
        return new GroupItemHolder(v);
    }

    @Override
    protected GroupFooterViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater()
                .inflate(R.layout.group_footer, parent, false);
        return new GroupFooterViewHolder(v);
    }

    @Override
    protected void bindFooter(GroupFooterViewHolder holder, int groupIndex) {
        List<BleDeviceStore> groups = getGroups();
        GroupSectionFooterType footerType = GroupSectionFooterType.groupSelected;
        boolean configurable = true;
        int group = 0;
        // Only store groups are configurable and carry their primary group id. Every other footer
        // passes group 0 and picks its type by whether any stores exist, then by whether a device
        // is set.
        if (groupIndex >= groups.size()) {
            configurable = false;
            footerType = (groups.size() > 0)
                    ? GroupSectionFooterType.groupAddSelected
                    : ((manager.getDevice() != null)
                    ? GroupSectionFooterType.groupSelected : GroupSectionFooterType.txSelected);
        } else {
            footerType = GroupSectionFooterType.configureGroup;
            group = groups.get(groupIndex).getPrimaryGroupId();
        }
        holder.bind(footerType, configurable, group);
    }

    public void clearSelection() {
        // Schedules no refresh, so rows keep their checked look until the list is redrawn.
        selectedDevices.clear();
        currentDevice = null;
    }

    public List<BleDevice> getSelectedDevices() {
        // Returns the adapter's own list, so a caller's changes alter the selection that bindChild
        // reads.
        return selectedDevices;
    }

    protected LayoutInflater getInflater() {
        // Looked up from the context on each view-holder creation.
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater;
    }
}
