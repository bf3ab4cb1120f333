/*
 * Shows the manual setup guide steps in a RecyclerView, one row per step, with text and an
 * optional image below it. The steps are built once in the constructor from four parallel resource
 * arrays. Each row's text carries an inline icon whose size depends on that row's text view, so
 * the styled text is built lazily on first bind and cached in the step. All rows use one layout,
 * and the Helvetica Black typeface is applied when a holder is created.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class ManualSetupGuideAdapter extends RecyclerView.Adapter<ManualSetupGuideAdapter.GuideViewHolder> {
    private LayoutInflater inflater;
    private Context context;

    /**
     * Describes the inline icon: its drawable, the index of the character it replaces, and its
     * size factor.
     */
    private class DrawableSpec {
        public final int drawableResId;
        public final int textLength;
        public final float scale;

        public DrawableSpec(int drawableResId, int textLength, float scale) {
            this.drawableResId = drawableResId;
            this.textLength = textLength;
            this.scale = scale;
        }
    }

    /**
     * Holds a step's text, the image shown below it (0 for none) and the inline icon; spannedText
     * stays null until the first bind.
     */
    private class GuideStep {
        private String text;
        private int imageResId;
        DrawableSpec drawableSpec;
        SpannableStringBuilder spannedText;

        public GuideStep(String text, int imageResId, DrawableSpec drawableSpec) {
            this.text = text;
            this.imageResId = imageResId;
            this.drawableSpec = drawableSpec;
            this.spannedText = null;
        }

        public int getImageResId() {
            return imageResId;
        }

        /**
         * Builds the styled text from this textView's metrics, and the result is cached, so later
         * binds reuse the sizes measured on the first holder.
         */
        public void loadSpannedText(Context context, TextView textView) {
            spannedText = UiUtil.appendImageText(context, textView, this.text, this.drawableSpec.drawableResId, this.drawableSpec.textLength, this.drawableSpec.scale);
        }

        public SpannableStringBuilder getSpannedText() {
            return spannedText;
        }
    }

    private List<GuideStep> steps = new ArrayList<>();

    public ManualSetupGuideAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        steps = loadSteps(context);
        this.context = context;
    }

    private List<GuideStep> loadSteps(Context context) {
        List<GuideStep> items = new ArrayList();
        // The text array holds two entries per step: index i*2 is the displayed text, and i*2+1
        // only supplies a length. The other arrays hold one entry per step, and the loop length
        // comes from the image array.
        TypedArray text = context.getResources().obtainTypedArray(R.array.ezplay_manual_setup_text);
        TypedArray drawableInText = context.getResources().obtainTypedArray(R.array.ezplay_manual_setup_drawable_in_text);
        TypedArray imgBelowText = context.getResources().obtainTypedArray(R.array.ezplay_manual_setup_img_below_text);

        final int[] drawableScale = context.getResources().getIntArray(R.array.ezplay_manual_setup_drawable_scale);
        for (int i = 0; i < imgBelowText.length(); i++) {
            int resId = imgBelowText.getResourceId(i, 0);
            String textStr = text.getString(i*2);
            int drawableInTextIdx = drawableInText.getResourceId(i, 0);
            String textStr2 = text.getString(i*2+1);
            int scaleIdx = drawableScale[i];
            // A missing second entry counts as one character, so the icon goes at index 1.
            if (textStr2 == null) {
                textStr2 = " ";
            }
            // The second text's length becomes the index of the character the icon replaces. The
            // stored integer is in tenths, so a stored 15 gives a scale of 1.5, and a second text
            // of "Tap " (4 chars) puts the icon over character 4 of the displayed text.
            DrawableSpec spec = new DrawableSpec(drawableInTextIdx, textStr2.length(), scaleIdx/10.f);
            GuideStep step = new GuideStep(textStr, resId, spec);
            items.add(step);
        }

        // drawableScale came from getIntArray, so it needs no recycle.
        text.recycle();
        drawableInText.recycle();
        imgBelowText.recycle();
        return items;
    }

    public static class GuideViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView text;

        public GuideViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img);
            text = itemView.findViewById(R.id.txt);
            // The typeface is applied once per holder, not on each bind.
            TypeFaceUtil.applyTypeface(itemView.getContext(), text, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        }
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    @Override
    public void onBindViewHolder(GuideViewHolder holder, int position) {
        GuideStep step = steps.get(position);
        // Only the first bind of a step measures and builds the text, and later binds on any
        // recycled holder reuse it.
        if (step.spannedText == null) {
            step.loadSpannedText(context, holder.text);
        }
        holder.text.setText(step.getSpannedText());

        // An image resource of 0 means no image, and GONE hides the view so it takes no space.
        // VISIBLE is set again in the else branch because a recycled holder may have been hidden.
        if (step.getImageResId() == 0) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageResource(step.getImageResId());
        }
    }

    @Override
    public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new GuideViewHolder(inflater.inflate(R.layout.fragment_ezplay_manual_setup_guide_item, parent, false));
    }
}
