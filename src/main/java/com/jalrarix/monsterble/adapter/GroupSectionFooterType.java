/*
 * Defines four footer kinds, each tied to the string resource that holds its title, which
 * getTitleResId returns.
 */
package com.jalrarix.monsterble.adapter;

import com.jalrarix.monsterble.R;

public enum GroupSectionFooterType {
    txSelected(R.string.group_footer_type_tx_selected),
    groupSelected(R.string.group_footer_type_group_selected),
    groupAddSelected(R.string.group_footer_type_group_add_selected),
    configureGroup(R.string.group_footer_type_configure_group);

    /**
     * This is a resource id, which the caller resolves to text.
     */
    private final int titleResId;

    GroupSectionFooterType(int titleResId) {
        this.titleResId = titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
