/*
 * Shows the manual setup guide: a toolbar with a back button, a styled guide heading, and a
 * vertical RecyclerView filled by ManualSetupGuideAdapter. The activity is captured in onCreate
 * and returned by the getContext override, so the typeface calls, the layout manager and the
 * adapter all use that same context.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.adapter.ManualSetupGuideAdapter;

import me.yokeyword.fragmentation.SupportFragment;

public class EzplayManualSetupGuideFragment extends SupportFragment {
    private View rootView;

    private TextView backButton;
    private TextView guideText;
    private RecyclerView recyclerView;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the XML root are not applied against
        // the container.
        rootView = inflater.inflate(R.layout.fragment_ezplay_manual_setup_guide, null);

        backButton = (TextView) rootView.findViewById(R.id.toolbarTxtBack);
        guideText = (TextView) rootView.findViewById(R.id.txtGuide);

        // The back button plays the shared click animation and pops this fragment off the stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.anim_view_click));
                pop();
            }
        });

        // Uses the context field, which is null until onCreate() has run.
        TypeFaceUtil.applyTypeface(context, backButton, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, guideText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // getContext() here returns the field set in onCreate(), the same one the adapter receives.
        recyclerView.setAdapter(new ManualSetupGuideAdapter(getContext()));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = _mActivity;
    }

    @Override
    public android.content.Context getContext() {
        return context;
    }
}
