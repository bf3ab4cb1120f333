package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical wheel of whole numbers min..max: the value in the middle row, its neighbours above and
 * below. Dragging up or down by one row height steps the value by one, wrapping from max to min
 * and back, and reports each step to the listener. setValue reports nothing; scrollToValue does.
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private int minValue;
    private int maxValue;
    private int value;
    private boolean touchEnabled = true;
    private OnValueChangeListener listener;
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint neighbourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downY;
    private int downValue;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = 24 * getResources().getDisplayMetrics().scaledDensity;
        valuePaint.setTextSize(textSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setFakeBoldText(true);
        neighbourPaint.setTextSize(textSize * 0.75f);
        neighbourPaint.setTextAlign(Paint.Align.CENTER);
        neighbourPaint.setColor(Color.GRAY);
    }

    public void setOnValueChangedListener(OnValueChangeListener l) {
        listener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMinValue(int min) {
        minValue = min;
        setValue(value);
    }

    public void setMaxValue(int max) {
        maxValue = max;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /** Shows the value (clamped to min..max) without telling the listener. */
    public void setValue(int newValue) {
        value = Math.max(minValue, Math.min(maxValue, newValue));
        invalidate();
    }

    /** Turns the wheel to the value; the listener hears of it when the value changes. */
    public void scrollToValue(int newValue) {
        changeValue(Math.max(minValue, Math.min(maxValue, newValue)));
    }

    private void changeValue(int newValue) {
        int oldValue = value;
        value = newValue;
        invalidate();
        if (oldValue != newValue && listener != null) {
            listener.onValueChange(this, oldValue, newValue);
        }
    }

    /** The value count rows away from from, wrapped into min..max. */
    private int wrap(int from, int count) {
        int size = maxValue - minValue + 1;
        return minValue + (((from - minValue + count) % size) + size) % size;
    }

    private float rowHeight() {
        return getHeight() / 3f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int row = (int) (valuePaint.getTextSize() * 1.6f);
        setMeasuredDimension(resolveSize(row * 2, widthMeasureSpec), resolveSize(row * 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float row = rowHeight();
        float baseline = (valuePaint.descent() + valuePaint.ascent()) / 2;
        canvas.drawText(String.valueOf(wrap(value, -1)), x, row / 2 - baseline, neighbourPaint);
        canvas.drawText(String.valueOf(value), x, row * 1.5f - baseline, valuePaint);
        canvas.drawText(String.valueOf(wrap(value, 1)), x, row * 2.5f - baseline, neighbourPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || maxValue < minValue) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downValue = value;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging up brings the next (larger) value into the middle row.
                int rows = Math.round((downY - event.getY()) / Math.max(1f, rowHeight()));
                int target = wrap(downValue, rows);
                if (target != value) {
                    changeValue(target);
                }
                return true;
            default:
                return true;
        }
    }
}
