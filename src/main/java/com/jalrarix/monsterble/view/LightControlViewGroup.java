/*
 * Lays out a colour-picker panel with a power switch centred on it. onMeasure measures the
 * children, then sets each PowerSwitchView's radius from the first ColorPickerView's panel
 * geometry. onLayout places that picker at the top, centred on the screen width rather than this
 * group's width, and centres every other child on the picker's centre point. Without a
 * ColorPickerView child, onMeasure skips the radius step and onLayout keeps FrameLayout's own
 * placement.
 */
package com.jalrarix.monsterble.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Compose a {@link ColorPickerView} and a {@link PowerSwitchView } to a light control panel
 */
public class LightControlViewGroup extends FrameLayout {


    public LightControlViewGroup(Context context) {
        super(context);
    }

    public LightControlViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightControlViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public LightControlViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int vCount = getChildCount();
        // The horizontal offset is based on the whole display width, so the l and r arguments do
        // not affect placement.
        int mw = getResources().getDisplayMetrics().widthPixels;
        int mh = getResources().getDisplayMetrics().heightPixels;
        ColorPickerView colorPanel = null;
        //layout color panel view
        int offsetLeft = 0;
        for (int i = 0; i < vCount; i++) {
            final View view = getChildAt(i);
            if (view instanceof ColorPickerView) {
                colorPanel = (ColorPickerView) view;
                // Example: a display 1080 px wide and a picker measured at 800 px give offsetLeft
                // 140.
                offsetLeft = (mw - view.getMeasuredWidth()) / 2;
                // The offset is computed even for a GONE picker, so the remaining children are
                // still centred on where it would be.
                if(view.getVisibility() != View.GONE){
                    view.layout(offsetLeft, 0, offsetLeft + view.getMeasuredWidth(), view.getMeasuredHeight());
                }
                // Only the first ColorPickerView is used; any later one keeps FrameLayout's
                // placement.
                break;
            }
        }
        if (colorPanel == null) return;
        //the PowerSwitchView will be layout at the center of the Color panel
        PointF center = colorPanel.getCenterPoint();
        // The picker's centre is in its own coordinates; adding offsetLeft converts x to this
        // group's coordinates, and y needs no shift because the picker's top is 0.
        float x = offsetLeft + center.x;
        float y = center.y;
        //layout switch views
        for (int i = 0; i < vCount; i++) {
            View view = getChildAt(i);
            if (view instanceof ColorPickerView) continue;
            int vw = view.getMeasuredWidth();
            int vh = view.getMeasuredHeight();
            if(view.getVisibility() != View.GONE){
                // Example: centre (540, 400) and a 200×200 child gives bounds (440, 300, 640,
                // 500).
                view.layout((int) (x - vw / 2), (int) (y - vh / 2), (int) (x + vw / 2), (int) (y + vh / 2));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured again with this group's own specs before the radius is derived.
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
        // The radius is 70% of the panel radius minus half the panel width. Example: a panel
        // radius of 400 and a width of 60 give (400 − 30) × 0.7 = 259.
        int radius = (int)((colorPickerView.getColorPanelRadius() - colorPickerView.getColorPanelWidth() / 2) * 0.7f);
        //calculate PowerSwitchView radius
        for (int i = 0; i < vCount; i++) {
            View view = getChildAt(i);
            if (view instanceof PowerSwitchView) {
                PowerSwitchView powerSwitchView = (PowerSwitchView)view;
                // setRadius only stores the value; the switch sizes itself to twice this radius at
                // its next onMeasure.
                powerSwitchView.setRadius(radius);
            }
        }
    }

}
