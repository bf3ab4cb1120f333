/*
 * Holds a group header row's six text views and applies their typefaces once, when the holder is
 * built. setTitle and setTxRxLabel are the only binding calls: one sets the title and the
 * test-sound label's visibility, the other the TX or RX/TX text. All labels use HelveticaBlack
 * except the test-sound label.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;

public class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private TextView nameText;
    private TextView playTestSoundText;
    private TextView selectText;
    private TextView standbyOnText;
    private TextView titleText;
    private TextView txRxText;

    public GroupHeaderViewHolder(View view) {
        super(view);
        this.context = view.getContext();
        this.titleText = (TextView) view.findViewById(R.id.groupHeaderTitle);
        this.nameText = (TextView) view.findViewById(R.id.groupHeaderName);
        this.standbyOnText = (TextView) view.findViewById(R.id.groupHeaderStandbyOn);
        this.txRxText = (TextView) view.findViewById(R.id.groupHeaderTxRx);
        this.selectText = (TextView) view.findViewById(R.id.groupHeaderSelect);
        this.playTestSoundText = (TextView) view.findViewById(R.id.groupHeaderPlayTestSound);
        TypeFaceUtil.applyTypeface(this.context, this.titleText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(this.context, this.nameText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(this.context, this.standbyOnText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(this.context, this.txRxText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(this.context, this.selectText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(this.context, this.playTestSoundText, TypeFaceUtil.TypeFaceMode.MyriadProRegular);
    }

    public void setTitle(int i) {
        this.titleText.setText(i);
        // The test-sound label shows only for the select-tx title. Otherwise it is INVISIBLE (4),
        // which keeps its space, so the other labels stay in place.
        this.playTestSoundText.setVisibility(i == R.string.group_header_type_select_tx ? 0 : 4);
    }

    public void setTxRxLabel(int i) {
        // A value of 1 shows TX. Every other value, including 0 and negatives, shows RX/TX.
        String str = i == 1 ? "TX" : "RX/TX";
        this.txRxText.setText(str);
    }
}
