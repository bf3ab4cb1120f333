/*
 * Holds a group header row; setGroupName writes the name, after a fixed label, into its one text
 * view.
 */
package com.jalrarix.monsterble.testmesh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrarix.monsterble.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView groupNameText;

    public HeaderViewHolder(View itemView) {
        super(itemView);

        Context c = itemView.getContext();
        // Same id as the device row's group field; the lookup is limited to this header's own
        // view.
        groupNameText = (TextView) itemView.findViewById(R.id.txtGroupIdString);
    }

    public void setGroupName(String groupName) {
        groupNameText.setText("mesh 网络组名: " + groupName);
    }
}
