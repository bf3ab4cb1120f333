/*
 * First-run screen with six styled text sections and two buttons. Continue posts StartMainEvent on
 * the default EventBus, and Continue Help pushes FirstUseHelpBTFragment. The activity captured in
 * onCreate is the context used to apply the typeface to all eight views in onCreateView.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.StartMainEvent;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;

public class FirstUseContinueFragment extends SupportFragment {
    private View rootView;

    private TextView textSection1;
    private TextView textSection2;
    private TextView textSection3;
    private TextView textSection4;
    private TextView textSection5;
    private TextView textSection6;
    private Button continueButton;
    private Button continueHelpButton;

    private Context context;

    /**
     * Shared by both buttons, which it tells apart by view identity. A tap on any other view does
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickView) {
            // Continue only posts StartMainEvent, so moving to the next step is up to its
            // subscribers.
            if (clickView == continueButton) {
                EventBus.getDefault().post(new StartMainEvent());
            } else if (clickView == continueHelpButton) {
                // A new help fragment is created for each tap, not reused.
                start(new FirstUseHelpBTFragment());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_first_use_continue, null);

        textSection1 = (TextView) rootView.findViewById(R.id.txtContinueSection1);
        textSection2 = (TextView) rootView.findViewById(R.id.txtContinueSection2);
        textSection3 = (TextView) rootView.findViewById(R.id.txtContinueSection3);
        textSection4 = (TextView) rootView.findViewById(R.id.txtContinueSection4);
        textSection5 = (TextView) rootView.findViewById(R.id.txtContinueSection5);
        textSection6 = (TextView) rootView.findViewById(R.id.txtContinueSection6);
        continueButton = (Button) rootView.findViewById(R.id.btnContinue);
        continueHelpButton = (Button) rootView.findViewById(R.id.btnContinueHelp);

        continueButton.setOnClickListener(clickListener);
        continueHelpButton.setOnClickListener(clickListener);

        // The typeface calls use the context field, so onCreate() must have set it before the view is
        // built.
        TypeFaceUtil.applyTypeface(context, textSection1, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textSection2, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textSection3, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textSection4, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textSection5, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, textSection6, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, continueButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, continueHelpButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = _mActivity;
    }
}
