/*
 * Hosts four tab fragments under a bottom bar and switches between them by showing the selected
 * one and hiding the previous one. On first creation all four are built and loaded together, with
 * Settings shown. After recreation the fragment framework has already restored them, so they are
 * looked up by class instead. Either way each array index matches the tab position Settings,
 * Devices, Logs, ui.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.testmesh.view.BottomBar;
import com.jalrarix.monsterble.testmesh.view.BottomBarTab;

import me.yokeyword.fragmentation.SupportFragment;

public class MeshTestMainFragment extends SupportFragment {
    private Context context;
    /**
     * Indexed by tab position; must hold four entries in the same order as the tabs added in
     * initBottomBar.
     */
    private SupportFragment[] fragments = new SupportFragment[4];
    private BottomBar bottomBar;

    private void initBottomBar(View view) {
        bottomBar = (BottomBar) view.findViewById(R.id.bottomBar);
        bottomBar.addItem(new BottomBarTab(_mActivity, 0, "Settings"));
        bottomBar.addItem(new BottomBarTab(_mActivity, 0, "Devices"));
        bottomBar.addItem(new BottomBarTab(_mActivity, 0, "Logs"));
        bottomBar.addItem(new BottomBarTab(_mActivity, 0, "ui"));

        bottomBar.setOnTabSelectedListener(new BottomBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int prePosition) {
                // Positions index fragments directly, so reordering the addItem calls without
                // reordering the array would show the wrong page.
                showHideFragment(fragments[position], fragments[prePosition]);
                bottomBar.refreshTab(0);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meshtest_fragment_main, container, false);

        if (savedInstanceState == null) {
            fragments[0] = new MeshTestSettingsFragment();
            fragments[1] = new MeshTestDeviceListFragment();
            fragments[2] = new MeshTestLogsFragment();
            fragments[3] = new MeshTestUIFragment();
            // The second argument makes fragments[0] (Settings) the fragment shown first.
            loadMultipleRootFragment(R.id.fl_tab_container, 0, fragments[0], fragments[1], fragments[2], fragments[3]);
        } else {
            // 重建时查找已恢复的子 Fragment
            fragments[0] = findChildFragment(MeshTestSettingsFragment.class);
            fragments[1] = findChildFragment(MeshTestDeviceListFragment.class);
            fragments[2] = findChildFragment(MeshTestLogsFragment.class);
            fragments[3] = findChildFragment(MeshTestUIFragment.class);
        }

        initBottomBar(view);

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

    /**
     * Returns the activity captured in onCreate instead of the framework's context.
     */
    @Override
    public Context getContext() {
        return context;
    }
}
