/*
 * Shows the supported product models as a list of images, leaving out PA, and lets the user pick
 * the one to control. onCreateView builds the rows from ModelListAttr and gives them to a
 * ModelListAdapter. A tap marks that model in the adapter and passes it to the BLE manager. It
 * then starts PaxGroupFragment for PAX600 or GroupFragment for any other model. onCreate must run
 * before onCreateView, because it sets the context that the typefaces and the adapter use.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterProductModelAttr;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * This class shows the Monster product models for the user to choose the one to control.
 *
 * 这个类显示Monster产品型号供用户选择要控制的型号。
 * <p>
 */
public class ModelListSelectFragment extends SupportFragment {

    /**
     * Set from _mActivity in onCreate and returned by getContext; until then it is null.
     */
    private Context context;
    private View rootView;

    private SettingsPopupMenu settingsHelper;
    private ImageView settingsButton;
    private ListView modelListView;
    private ModelListAdapter modelAdapter;

    /**
     * Receives the chosen model through setProductModel when a row is tapped.
     */
    private MonsterBleManager bleManager = MonsterBleManager.getInstance();

    /**
     * Returns the activity stored in onCreate(), not the framework context, so it is null until that
     * assignment has run.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent; the fragment framework adds the returned view to
        // the container.
        rootView = inflater.inflate(R.layout.fragment_model_list, null);

        TextView txtSelectModel = (TextView) rootView.findViewById(R.id.txtSelectModel);
        TextView txtModelList = (TextView) rootView.findViewById(R.id.txtModelList);

        TypeFaceUtil.applyTypeface(context, txtSelectModel, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, txtModelList, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        // Init toolbar settings button and create popupMenu.
        // 初始化工具栏设置按钮并创建弹出菜单。
        settingsButton = (ImageView) rootView.findViewById(R.id.toolbarSettings);
        // Built once per view creation and reused by every tap on the settings button.
        settingsHelper = new SettingsPopupMenu(_mActivity, false);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the click animation, then shows the popup anchored to the tapped button.
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_view_click));
                settingsHelper.showPopupWindow(view);
            }
        });

        modelListView = (ListView) rootView.findViewById(R.id.listView);
        // Final so the click listener can read it; the adapter is built over this same list, so a
        // row position indexes it directly.
        final List<ModelItem> items = new ArrayList<>();
        for (ModelListAttr attr : ModelListAttr.values()) {

            // PA is skipped, so the list holds the other 11 constants in declaration order, with
            // PAX600 at position 0.
            if (attr.getMonsterProductModelAttr() != MonsterProductModelAttr.PA) {
                ModelItem item = new ModelItem();

                item.name = attr.getName();
                item.attr = attr.getMonsterProductModelAttr();
                item.drawableResId = attr.getDrawableResId();

                items.add(item);
            }
        }
        // The resource id -1 is never inflated, because getView inflates its own row layout.
        modelAdapter = new ModelListAdapter(getContext(), -1, items);
        modelListView.setAdapter(modelAdapter);
        modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("position = " + position);

                // With PA left out, positions after RRx shift down by one; for example, position 7
                // is RetroAndDecora, not PA.
                final ModelItem holder = (ModelItem) items.get(position);
                Logger.debug("holder = " + holder);

                // The selection is stored by model, not by position; notifyDataSetChanged redraws
                // the rows so that only the matching row shows its marker.
                modelAdapter.setSelectedAttr(holder.attr);
                modelAdapter.notifyDataSetChanged();

                // Set the BLEManager's attribute to be the user selected model of product.
                //  将BLEManager的属性设置为用户选择的产品型号。
                bleManager.setProductModel(holder.attr);

                // If model is PAX600, show PaxGroupFragment; otherwise show GroupFragment.
                //  如果型号是PAX600, 显示PaxGroupFragment ; 否则显示GroupFragment。
                SupportFragment targetFragment = null;
                if (holder.attr == MonsterProductModelAttr.PAX600) {
                    targetFragment = new PaxGroupFragment();
                } else {
                    targetFragment = new GroupFragment();
                }
                // SupportFragment.start opens the target fragment on top of this one.
                start(targetFragment);
            }
        });

        return rootView;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _mActivity is the host activity supplied by SupportFragment; the context field keeps it
        // for getContext.
        context = _mActivity;
    }

    /**
     * Stored in each row's tag so that recycled rows skip the findViewById lookups.
     */
    private class ModelItemViewHolder {
        ImageView image;
        View     selectedView;
    }

    private class ModelListAdapter extends ArrayAdapter<ModelItem> {
        private final Context context;
        /**
         * Null until the first tap, so at first no row shows its selected marker.
         */
        private MonsterProductModelAttr selectedAttr;

        public ModelListAdapter(@NonNull Context context, int resource, List<ModelItem> modelArrayList) {
            super(context, resource, modelArrayList);
            this.context = context;
        }

        public void setSelectedAttr(MonsterProductModelAttr attr) {
            selectedAttr = attr;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = null;
            ModelItemViewHolder holder = null;
            // A recycled row already carries its holder in its tag; a new row is inflated and
            // given a fresh holder.
            if (convertView != null) {
                rowView = convertView;
                holder = (ModelItemViewHolder) convertView.getTag();
            } else {
                holder = new ModelItemViewHolder();
                LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.model_list_item, null);
                holder.image        = (ImageView) rowView.findViewById(R.id.img);
                holder.selectedView = rowView.findViewById(R.id.selectedView);
                rowView.setTag(holder);
            }

            ModelItem item = getItem(position);
            if (item != null) {
                holder.image.setImageResource(item.drawableResId);
                // INVISIBLE keeps the marker's space, so selected and unselected rows keep the
                // same size.
                holder.selectedView.setVisibility(selectedAttr == item.attr ? View.VISIBLE : View.INVISIBLE);
            }

            return rowView;
        }
    }

    /**
     * Data for one row; name is used only by toString for the debug log.
     */
    private class ModelItem {
        String                name;
        MonsterProductModelAttr attr;
        int                   drawableResId;

        @Override
        public String toString() {
            return "modeName = "	+ name + ", attr = " + attr;
        }
    }

    /**
     * List of current supported models.
     * 当前支持的型号列表。
     */
    public enum ModelListAttr {

        /**
         * Declaration order sets the display order of the rows.
         */
        PAX600         ("PAX600", MonsterProductModelAttr.PAX600, R.drawable.monster_model_pax600),
        RR360          ("RR360", MonsterProductModelAttr.RR360, R.drawable.monster_model_rr360),
        RR270          ("RR270", MonsterProductModelAttr.RR270, R.drawable.monster_model_rr270),
        RR4            ("RR4", MonsterProductModelAttr.RR4, R.drawable.monster_model_rr4),
        GloAndSolara   ("GloAndSolara", MonsterProductModelAttr.GloAndSolara, R.drawable.monster_model_glo_solara),
        GloAndSolaraFlame   ("GloAndSolaraFlame", MonsterProductModelAttr.GloAndSolaraFlame, R.drawable.monster_model_glo_torch_flame),
        RRx            ("RRx", MonsterProductModelAttr.RRx, R.drawable.monster_model_rrx),
        PA             ("PA", MonsterProductModelAttr.PA, R.drawable.monster_model_pa),
        RetroAndDecora ("RetroAndDecora", MonsterProductModelAttr.RetroAndDecora, R.drawable.monster_model_decora),
        LiuRetro       ("LiuRetro", MonsterProductModelAttr.LiuRetro, R.drawable.monster_model_liuretro),
        RR4ANZ         ("RR4ANZ", MonsterProductModelAttr.RR4ANZ, R.drawable.monster_model_rr4_anz),
        RRxChange      ("RRxChange", MonsterProductModelAttr.RRxChange, R.drawable.monster_model_rrx_change),
        ;

        /**
         * Copied into ModelItem.name, which only the log output reads.
         */
        private final String                  name;
        private final MonsterProductModelAttr modelAttr;
        private final int                     drawableResId;

        ModelListAttr(String name, MonsterProductModelAttr modelAttr, int drawableResId) {
            this.name = name;
            this.modelAttr = modelAttr;
            this.drawableResId = drawableResId;
        }

        public int getDrawableResId() {
            return drawableResId;
        }

        public MonsterProductModelAttr getMonsterProductModelAttr() {
            return modelAttr;
        }

        public String getName() {
            return name;
        }
    }
}
