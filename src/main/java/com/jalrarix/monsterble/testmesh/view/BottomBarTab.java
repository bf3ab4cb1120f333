package com.jalrarix.monsterble.testmesh.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of the mesh test tool's BottomBar: its title (and icon, 0 = none) above nothing else; the
 * selected tab is drawn in blue, the others in grey.
 */
public class BottomBarTab extends TextView {

    public BottomBarTab(Context context, int icon, String title) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
        if (icon != 0) {
            setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        }
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTextColor(selected ? Color.BLUE : Color.GRAY);
    }
}
