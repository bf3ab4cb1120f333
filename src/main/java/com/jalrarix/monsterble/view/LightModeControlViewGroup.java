/*
 * Lays out a colour-picker panel with a mode picker, a power switch and a set of mode labels over
 * it. The first ColorPickerView is placed at the top, horizontally centred on the screen width.
 * Every ColorModePickerView and PowerSwitchView is then centred on the picker's centre point. The
 * first visible remaining child becomes a label container, laid out as a box the size of the mode
 * picker and centred on the same point. The labels, found by id, are placed at fixed fractions of
 * that box. onMeasure sets PowerSwitchView radii exactly as the single-panel version does.
 */
package com.jalrarix.monsterble.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalrarix.monsterble.R;

/**
 * Compose a {@link ColorPickerView} and a {@link PowerSwitchView } to a light control panel
 */
public class LightModeControlViewGroup extends FrameLayout {


    public LightModeControlViewGroup(Context context) {
        super(context);
    }

    public LightModeControlViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightModeControlViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public LightModeControlViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int vCount = getChildCount();
        // Placement uses the full display width, not this group's bounds.
        int mw = getResources().getDisplayMetrics().widthPixels;
        int mh = getResources().getDisplayMetrics().heightPixels;
        ColorPickerView colorPanel = null;
        //layout color panel view
        int offsetLeft = 0;
        for (int i = 0; i < vCount; i++) {
            final View view = getChildAt(i);
            if (view instanceof ColorPickerView) {
                colorPanel = (ColorPickerView) view;
                // Example: a display 1080 px wide and a picker 800 px wide give offsetLeft 140;
                // the offset is still computed when the picker is GONE.
                offsetLeft = (mw - view.getMeasuredWidth()) / 2;
                if(view.getVisibility() != View.GONE){
                    view.layout(offsetLeft, 0, offsetLeft + view.getMeasuredWidth(), view.getMeasuredHeight());
                }
                break;
            }
        }
        if (colorPanel == null) return;
        //the PowerSwitchView will be layout at the center of the Color panel
        PointF center = colorPanel.getCenterPoint();
        // x is shifted into this group's coordinates; y is not, because the picker's top sits at
        // 0.
        float x = offsetLeft + center.x;
        float y = center.y;
        // This default box, a square of 80% of the display width, applies only when there is no
        // ColorModePickerView; e.g. 1080 px gives 864×864.
        int cmWidth = (int) (mw * 0.8f);
        int cmHeight = cmWidth;
        //layout switch views
        for (int i = 0; i < vCount; i++) {
            View view = getChildAt(i);
            if (view instanceof ColorModePickerView) {
                int vw = view.getMeasuredWidth();
                int vh = view.getMeasuredHeight();
                // The mode picker's measured size replaces the default even when the picker is
                // GONE, so the labels follow its size.
                cmWidth = vw;
                cmHeight = vh;
                if(view.getVisibility() != View.GONE) {
                    view.layout((int) (x - vw / 2), (int) (y - vh / 2), (int) (x + vw / 2), (int) (y + vh / 2));
                }
            }else if(view instanceof PowerSwitchView){
                int vw = view.getMeasuredWidth();
                int vh = view.getMeasuredHeight();
                if(view.getVisibility() != View.GONE) {
                    view.layout((int) (x - vw / 2), (int) (y - vh / 2), (int) (x + vw / 2), (int) (y + vh / 2));
                }
            }
        }

        //layout the mode text container and its labels
        for (int i = 0; i < vCount; i++) {
            View view = getChildAt(i);
            // Only the first visible child that is none of the three picker and switch types is
            // treated as the label container; the break ends the loop there.
            if (view instanceof ColorPickerView || view instanceof ColorModePickerView || view instanceof PowerSwitchView) continue;
            if(view.getVisibility() != View.GONE){
                view.layout((int) (x - cmWidth / 2), (int) (y - cmHeight / 2), (int) (x + cmWidth / 2), (int) (y + cmHeight / 2));
                // Each id must exist somewhere under this group, because findViewById returns null
                // otherwise and the layout call would throw. The bounds passed to layout are
                // relative to each label's own parent.
                View gravityTv = findViewById(R.id.gravity_Tv);
                // Example with cmHeight 864: the gravity label spans y −36 to 180, and the
                // button-text row spans 162 to 594.
                gravityTv.layout(0, 0-cmHeight/24, cmWidth,cmHeight/4-cmHeight/24);
                View cbLl = findViewById(R.id.controlbuttonText_ll);
                cbLl.layout(0, cmHeight/4-cmHeight/16, cmWidth,3*cmHeight/4-cmHeight/16);
                View flickingTv = findViewById(R.id.flicking_Tv);
                // These three labels split the width into a quarter, a half and a quarter and take
                // the top half of the height; with cmWidth 864 they get x ranges 0–216, 216–648
                // and 648–864, with y 0–432.
                flickingTv.layout(0,0,cmWidth/4,2*cmHeight/4);
                View spaceviewTv = findViewById(R.id.spaceview_Tv);
                spaceviewTv.layout(cmWidth/4,0,3*cmWidth/4,2*cmHeight/4);
                View normalTv = findViewById(R.id.normal_Tv);
                normalTv.layout(3*cmWidth/4,0,cmWidth,2*cmHeight/4);
                View breathingTv = findViewById(R.id.breathing_Tv);
                // Example with cmHeight 864: the label spans y 605 to 821, i.e. the bottom quarter
                // raised by a twentieth of the height.
                breathingTv.layout(0,3*cmHeight/4-cmHeight/20,cmWidth,cmHeight-cmHeight/20);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        //change PowerSwitchView radius
        int vCount = getChildCount();
        ColorPickerView colorPickerView = null;
        for (int i = 0; i < vCount; i++) {
            View view = getChildAt(i);
            if (view instanceof ColorPickerView) {
                colorPickerView = (ColorPickerView) view;
                break;
            }
        }
        if (colorPickerView == null) return;
        int radius = (int)((colorPickerView.getColorPanelRadius() - colorPickerView.getColorPanelWidth() / 2) * 0.7f);
        //calculate PowerSwitchView radius
        for (int i = 0; i < vCount; i++) {
            View view = getChildAt(i);
            if (view instanceof PowerSwitchView) {
                PowerSwitchView powerSwitchView = (PowerSwitchView)view;
                powerSwitchView.setRadius(radius);
            }
        }
    }

}
