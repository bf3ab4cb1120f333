/*
 * Wraps the footer view of a group, with no fields or binding logic.
 */
package com.jalrarix.monsterble.testmesh;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
