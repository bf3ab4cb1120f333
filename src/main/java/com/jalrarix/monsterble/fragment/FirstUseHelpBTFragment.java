/*
 * First-run help screen that inflates the Bluetooth and speaker instructions and applies the
 * typeface to its four text views, using the activity captured in onCreate.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;

import me.yokeyword.fragmentation.SupportFragment;

public class FirstUseHelpBTFragment extends SupportFragment {
    private View rootView;

    private TextView textTurnBt1;
    private TextView textTurnBt2;
    private TextView textTurnSpeaker1;
    private TextView textTurnSpeaker2;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_first_use_help_bt, null);

        textTurnBt1 = (TextView) rootView.findViewById(R.id.txtTurnBT1);
        textTurnBt2 = (TextView) rootView.findViewById(R.id.txtTurnBT2);
        textTurnSpeaker1 = (TextView) rootView.findViewById(R.id.txtTurnSpeaker1);
        textTurnSpeaker2 = (TextView) rootView.findViewById(R.id.txtTurnSpeaker2);

        // Uses the context field assigned in onCreate(); it is null if the view is built before then.
        TypeFaceUtil.applyTypeface(context, textTurnBt1, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textTurnBt2, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textTurnSpeaker1, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textTurnSpeaker2, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which reads this field for the typeface calls.
        context = _mActivity;
    }
}
