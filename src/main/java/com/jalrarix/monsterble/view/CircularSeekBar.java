/*
 * Draws a ring with a progress arc running clockwise from 12 o'clock and a white thumb at the
 * arc's end, and turns touches into progress by their angle around the centre. Each change goes
 * through the private setProgress, which clamps to 0..max, tells the listener and redraws. The
 * public setter passes fromUser=false, touches pass true. A drag calls onStartTrackingTouch on
 * down, then onProgressChanged on down and each move, then onStopTrackingTouch on up or cancel.
 */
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
 * Round seek bar: a ring track with a progress arc and a thumb, dragged around the circle.
 * Progress runs 0..max clockwise from the top. setProgress reports fromUser=false; a drag reports
 * fromUser=true, framed by onStartTrackingTouch and onStopTrackingTouch.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * Kept at 1 or more by setMax, so the divisions by max in onDraw and progressAt never divide
     * by zero.
     */
    private int max = 100;
    private int progress;
    private OnCircularSeekBarChangeListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.DKGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A max of 0 or below becomes 1, and progress above the new max is cut down without a
        // listener call.
        this.max = max > 0 ? max : 1;
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        // The listener is called on every call, even when the clamped value equals the old
        // progress.
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by one stroke width so the thumb, whose radius equals that width, stays inside the
        // view; a 200 px view with an 8 px stroke gives r = 92.
        float r = Math.min(getWidth(), getHeight()) / 2f - trackPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ring.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(ring, trackPaint);
        // Progress 25 of 100 sweeps 90 degrees; the start angle -90 is 12 o'clock, since canvas
        // angles grow clockwise from 3 o'clock.
        float sweep = 360f * progress / max;
        canvas.drawArc(ring, -90, sweep, false, progressPaint);
        // The sweep is converted back to a canvas angle for the thumb, so a 90-degree sweep gives
        // 0 radians and puts the thumb at 3 o'clock.
        double a = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)),
                trackPaint.getStrokeWidth(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The action is not masked, so secondary-pointer events match none of these cases and go
        // to View's own handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag away mid-gesture; the lock is
                // released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Clockwise angle from the top of the circle, scaled to 0..max. */
    private int progressAt(float x, float y) {
        // With the x offset first and the upward offset second, atan2 measures clockwise from the
        // top: right of centre gives 90, below 180, and left -90, which becomes 270.
        double deg = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (deg < 0) {
            deg += 360;
        }
        // Rounds to the nearest step, so with max 100 a touch at 359 degrees gives 100, not 0; the
        // distance from the centre is ignored.
        return (int) Math.round(deg / 360 * max);
    }
}
