/*
 * Shows six EQ preset names in a list, sends the tapped row's position to the current BLE device
 * through MonsterBleManager, and highlights the row whose index matches the device's stored first
 * EQ band. onCreateView builds the rows from eqNames and wires clicks. onSupportVisible registers
 * bleListener and asks the device for its EQ settings, and onSupportInvisible removes the
 * listener. When an eq_set notification arrives for the current device, refreshSelection re-reads
 * the stored settings on the UI thread and moves the highlight, which the adapter tracks as a
 * single selected index.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.R;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class DecoraEQSourceFragment extends SupportFragment {

    /**
     * Set in onCreate and returned by the getContext override, so the adapter built in
     * onCreateView relies on onCreate having run first.
     */
    private Context context;
    private View rootView;
    private ListView listView;
    private EqAdapter adapter;

    private MonsterBleManager bleService = MonsterBleManager.getInstance();

    /**
     * Array order fixes each item's index: "EQ-1 Flat" is at position 0, so its index is 0, and
     * that index is both what sendEqPreset sends and what refreshSelection compares against.
     */
    private final String[] eqNames = {
            "EQ-1 Flat",
            "EQ-2 Jazz",
            "EQ-3 Rock",
            "EQ-4 Pop",
            "EQ-5 Classic",
            "EQ-6 Default"
    };

    /**
     * One row: its display name plus its zero-based position in eqNames.
     */
    private class EqItem {
        String name;
        int index;
    }

    /**
     * Cached child views of a row, stored as the row view's tag so findViewById runs once per
     * inflated row rather than on every bind.
     */
    private class ViewHolder {
        TextView label;
        View layout;
    }

    private class EqAdapter extends ArrayAdapter<EqItem> {
        /**
         * Starts at the int default of 0, so the first row shows as selected until a click or a
         * refresh changes it.
         */
        private int selectedIndex;
        private final Context context;

        public EqAdapter(Context context, int resource, List<EqItem> items) {
            super(context, resource, items);
            this.context = context;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            // Makes the ListView rebind its visible rows, which clears the old highlight and draws
            // the new one.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row already carries its holder as a tag; only a fresh row is inflated
            // from decora_eq_item and looked up.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.decora_eq_item, null);
                holder.label = (TextView) convertView.findViewById(R.id.txtEQ);
                holder.layout = convertView.findViewById(R.id.layoutEQ);
                convertView.setTag(holder);
            }

            EqItem eqItem = getItem(position);
            // Alternates backgrounds by position: rows 1, 3 and 5 get black, and rows 0, 2 and 4
            // get the gray background.
            if ((position % 2) != 0) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.black));
            } else {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.monster_decora_gray_bg));
            }

            if (eqItem != null) {
                holder.label.setText(eqItem.name);
                // Compares against the item's own index rather than the adapter position; because
                // items are built in array order the two are equal.
                holder.label.setSelected(selectedIndex == eqItem.index ? true : false);
            }

            return convertView;
        }
    }

    /**
     * Puts the preset index in the first of the seven setEq bytes and zeros in the other six. With
     * no current device the address keeps its initial value and setEq is still called. Example:
     * tapping "EQ-3 Rock" at position 2 sends 2.
     */
    private void sendEqPreset(int index) {
        BleDevice device = bleService.getCurrentDevice();
        String bleAddress = "";
        if (device != null) {
            bleAddress = device.getAddress();
        }
        bleService.setEq(bleAddress, (byte) index, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Returns its argument unchanged.
     */
    private int passThrough(int value) {
        return value;
    }

    private void refreshSelection() {
        // Posts the work so the adapter change, which redraws the list, happens on the UI thread
        // whatever thread onDataReceived was called on.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleDevice device = bleService.getCurrentDevice();
                if (device == null) {
                    return;
                }

                // Masking the signed byte gives 0 to 255, so a stored (byte) 0xFF reads as 255
                // rather than -1. A value outside 0 to 5 matches no row, and every row then shows
                // unselected.
                int preset = 0xFF & device.getStoredDataStatus().getEqSettings().band1;
                adapter.setSelectedIndex(passThrough(preset));
            }
        });
    }

    /**
     * Ignores callbacks that have no attribute or address, arrive with no current device, or come
     * from an address other than the current device's. Only eq_set leads to a refresh.
     */
    private DataReceiveListener bleListener = new DataReceiveListener() {

        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr attr, byte[] data, int size, MonsterDataActionType type) {
            Logger.log("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + AppUtil.bytesToHex(data) + ", type = " + type);
            if (attr == null || TextUtils.isEmpty(bleAddress))
                return;
            BleDevice device = bleService.getCurrentDevice();
            if (device == null)
                return;
            if (!bleAddress.equals(device.getAddress()))
                return;
            switch (attr) {
                case eq_set:
                    refreshSelection();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_decora_eq_source, null);

        listView = (ListView) rootView.findViewById(R.id.listView);

        // One EqItem per name, in array order, so each item's index equals its list position.
        List<EqItem> list = new ArrayList<EqItem>();
        for (int i = 0; i < eqNames.length; i++) {
            EqItem item = new EqItem();
            item.name = eqNames[i];
            item.index = i;
            list.add(item);
        }

        // getView inflates its own layout, so the resource id passed here is not what the rows
        // use.
        adapter = new EqAdapter(getContext(), -1, list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights at once, before the device answers; a later eq_set notification
                // re-syncs the highlight from the device's stored value.
                adapter.setSelectedIndex(position);

                EqItem eqItem = adapter.getItem(position);
                if (eqItem != null) {
                    sendEqPreset(eqItem.index);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Logger.log("EQSourceFragment onSupportVisible");

        // Removed again in onSupportInvisible(); keep the add and remove calls paired.
        bleService.addDataListener(bleListener);

        // The listener is added above before this request, so a response delivered through it is
        // not missed.
        String bleAddress = "";
        BleDevice device = bleService.getCurrentDevice();
        if (device != null) {
            bleAddress = device.getAddress();
        }
        bleService.requestEqSettings(bleAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        Logger.log("Decora EQ Source Fragment  onCreate");
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Logger.log("EQSourceFragment onSupportInvisible");
        bleService.removeDataListener(bleListener);
    }

    /**
     * Returns the field cached in onCreate instead of the framework's value, so it is null before
     * onCreate runs.
     */
    @Override
    public Context getContext() {
        return this.context;
    }
}
