package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Light mode ring of the flame lights, laid over the {@link ColorPickerView} by
 * {@link LightModeControlViewGroup}. The ring has four quarters, one per light mode, under the
 * mode labels: 1 flicking (left), 2 gravity (top), 3 normal (right), 4 breathing (bottom). A tap
 * on a quarter selects it and reports its mode; the centre is left to the {@link PowerSwitchView}.
 */
public class ColorModePickerView extends View {

    private static final int MODE_COUNT = 4;
    /**
     * Start angle of each mode's quarter, clockwise from 3 o'clock, index = mode - 1.
     */
    private static final float[] START_ANGLES = {135f, 225f, 315f, 45f};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private int selectedMode = 3;
    private OnColorModeChangedListener listener;

    public ColorModePickerView(Context context) {
        this(context, null);
    }

    public ColorModePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, as wide as the screen's 80% unless the parent gives less.
        int size = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(widthMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = getWidth() * 0.12f;
        ringPaint.setStrokeWidth(stroke);
        ringRect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        for (int mode = 1; mode <= MODE_COUNT; mode++) {
            ringPaint.setColor(mode == selectedMode ? Color.GREEN : Color.DKGRAY);
            canvas.drawArc(ringRect, START_ANGLES[mode - 1] + 2, 86, false, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // Touches near the centre belong to the power switch.
        if (Math.sqrt(dx * dx + dy * dy) < getWidth() * 0.25f) return false;
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (angle < 0) angle += 360;
            int mode = 3;
            for (int i = 0; i < MODE_COUNT; i++) {
                float offset = (angle - START_ANGLES[i] + 360) % 360;
                if (offset < 90) {
                    mode = i + 1;
                }
            }
            selectedMode = mode;
            invalidate();
            if (listener != null) listener.onColorModeChanged(mode);
        }
        return true;
    }

    /**
     * Selects the quarter of a device mode (1..4) without reporting it. Any other value keeps the
     * selection. Returns the selected mode.
     */
    public int resolveColorMode(int mode) {
        if (mode >= 1 && mode <= MODE_COUNT) {
            selectedMode = mode;
            invalidate();
        }
        return selectedMode;
    }

    public void setOnColorModeChangedListener(OnColorModeChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorModeChangedListener {
        void onColorModeChanged(int mode);
    }
}
