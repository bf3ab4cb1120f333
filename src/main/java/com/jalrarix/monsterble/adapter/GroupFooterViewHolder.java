/*
 * Holds one group footer row. bind stores the footer type, a configured flag and a group id, sets
 * the button text from the type, and hides the button for the tx-selected type. Tapping the button
 * posts the holder itself on the default EventBus, so subscribers read the type and group id
 * through its getters. toString reports the same values.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import org.greenrobot.eventbus.EventBus;

public class GroupFooterViewHolder extends RecyclerView.ViewHolder {
    /**
     * Posts the holder itself. Before the first bind, its type is null.
     */
    private final View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EventBus.getDefault().post(self);
        }
    };
    private final Context context;
    private boolean configured;
    private int groupId;
    private Button footerButton;
    /**
     * Refers to this holder; inside the anonymous listener, this would mean the listener instead.
     */
    private final GroupFooterViewHolder self;
    private GroupSectionFooterType type;

    public GroupFooterViewHolder(View view) {
        super(view);
        this.context = view.getContext();
        this.self = this;
        this.type = null;
        this.footerButton = (Button) view.findViewById(R.id.groupFooterText);
        TypeFaceUtil.applyTypeface(this.context, this.footerButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        this.footerButton.setOnClickListener(this.footerClickListener);
    }

    @Override
    public String toString() {
        if (this.type == null) {
            return "type is null";
        }
        // The group id is printed in hex, so 255 shows as "0xff".
        return "type = " + this.context.getString(this.type.getTitleResId()) + ", configured = " + this.configured + ", groupID = 0x" + Integer.toHexString(getGroupId());
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void bind(GroupSectionFooterType groupSectionFooterType, boolean z, int i) {
        this.type = groupSectionFooterType;
        this.configured = z;
        this.groupId = i;
        this.footerButton.setText(groupSectionFooterType.getTitleResId());
        // The tx-selected type gets GONE (8), which takes the button out of the layout. Every
        // other type gets VISIBLE (0).
        this.footerButton.setVisibility(groupSectionFooterType.getTitleResId() == R.string.group_footer_type_tx_selected ? 8 : 0);
    }

    public GroupSectionFooterType getType() {
        return this.type;
    }
}
