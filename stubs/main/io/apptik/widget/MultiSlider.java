/*
 * Stand-in for the MultiSlider widget (io.apptik.widget.MultiSlider), which no registry serves
 * for this build. Written from the app's callers; one thumb, only the members they use.
 */
package io.apptik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider with one thumb over min..max. Touching or dragging moves the thumb to the
 * finger; the tracking listener hears when a drag starts and ends. Layouts may set the range with
 * app:scaleMin and app:scaleMax (res/values/attrs_stub.xml); the default is 0..100.
 */
public class MultiSlider extends View {

    /** Told when the user starts and stops dragging a thumb. */
    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    /** The slider's thumb; it holds the current value. */
    public static class Thumb {
        /**
         * Only getValue is offered here; the library's Thumb can also be set, through setValue.
         */
        private int value;

        public int getValue() {
            return value;
        }
    }

    private final Thumb thumb = new Thumb();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int min;
    private int max;
    private OnTrackingChangeListener trackingListener;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        min = readIntAttr(context, attrs, "scaleMin", 0);
        max = readIntAttr(context, attrs, "scaleMax", 100);
        thumb.value = min;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.rgb(0x0D, 0x47, 0xA1));
    }

    private static int readIntAttr(Context context, AttributeSet attrs, String name, int defValue) {
        int attrId = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (attrs == null || attrId == 0) {
            return defValue;
        }
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {attrId});
        try {
            return values.getInt(0, defValue);
        } finally {
            values.recycle();
        }
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setMin(int min) {
        this.min = min;
        setProgress(thumb.value);
    }

    public void setMax(int max) {
        this.max = max;
        setProgress(thumb.value);
    }

    public int getProgress() {
        return thumb.value;
    }

    /** Moves the thumb, kept within min..max. The tracking listener is not called. */
    public void setProgress(int value) {
        thumb.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    /** null removes the listener. */
    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (200 * density), widthMeasureSpec);
        int height = resolveSize((int) (32 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float thumbRadius() {
        return Math.min(10 * density, getHeight() / 2f);
    }

    private float valueToX(int value) {
        float start = getPaddingLeft() + thumbRadius();
        float end = getWidth() - getPaddingRight() - thumbRadius();
        if (max <= min) {
            return start;
        }
        return start + (end - start) * (value - min) / (max - min);
    }

    private int xToValue(float x) {
        float start = getPaddingLeft() + thumbRadius();
        float end = getWidth() - getPaddingRight() - thumbRadius();
        if (end <= start) {
            return min;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - start) / (end - start)));
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float thumbX = valueToX(thumb.value);
        canvas.drawLine(valueToX(min), y, valueToX(max), y, trackPaint);
        canvas.drawLine(valueToX(min), y, thumbX, y, rangePaint);
        thumbPaint.setAlpha(isEnabled() ? 255 : 96);
        canvas.drawCircle(thumbX, y, thumbRadius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, thumb, thumb.value);
                }
                setProgress(xToValue(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(xToValue(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(xToValue(event.getX()));
                // fall through: the drag ends either way
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (trackingListener != null) {
                    trackingListener.onStopTrackingTouch(this, thumb, thumb.value);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
