/*
 * Draws a round power toggle: a gradient disc, a 300° arc with a vertical indicator line in the
 * gap, and an inner ring. The view measures itself as a square of twice its radius and moves its
 * centre point to the middle of that square. A finger lift flips the state, recolours the arc and
 * line, notifies the listener and redraws. setOn changes the state and colour without notifying
 * anyone. The parent view groups drive the size through setRadius.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * It looks like a switch button for power on and off
 */
public class PowerSwitchView extends View {

    private int onColor;
    private int offColor;
    private float strokeWidth;
    private float innerStrokeWidth;
    /**
     * Field initializers run after View's constructor and before the constructor body, so
     * getContext works here and these defaults are ready when initPaints reads them.
     */
    private final int defaultRadius = dpToPx(getContext(), 50);
    /**
     * This same PointF becomes centerPoint, so onMeasure overwrites its coordinates in place.
     */
    private final PointF defaultCenter = new PointF(dpToPx(getContext(),100), dpToPx(getContext(),100));
    private final float defaultStrokeWidth = dpToPx(getContext(),3.5f);

    private PointF centerPoint; //the switch button center position
    private int radius; //the switch button radius
    private boolean isOn; // the current state of the switch
    private RectF arcRect;
    private Paint arcPaint;
    private Paint circlePaint;

    private Paint gradientPaint;

    private OnStateChangedListener listener;

    public PowerSwitchView(Context context) {
        // Delegates so that initPaints runs for this constructor too.
        this(context, null);
    }

    public PowerSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw bg gradient circle
        drawGradientCircle(canvas);
        drawRing(canvas);
        drawIndicatorLine(canvas);
    }

    private void drawGradientCircle(Canvas canvas) {
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, gradientPaint);
    }

    private void drawRing(Canvas canvas) {
        // The arc's bounds extend half the radius on each side of the centre, so the arc's
        // diameter equals the radius, e.g. radius 100 gives a 100 px square.
        arcRect.set(centerPoint.x - radius/2, centerPoint.y - radius/2,centerPoint.x + radius/2, centerPoint.y + radius/2);
        // The arc starts at −60° and sweeps 300° clockwise to 240°, leaving a 60° gap centred
        // straight up (−90°), where the indicator line is drawn.
        canvas.drawArc(arcRect, -60, 300, false, arcPaint);
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius - 2*innerStrokeWidth , circlePaint);
    }

    private void drawIndicatorLine(Canvas canvas) {
        // The line is drawn with arcPaint, so it always shares the arc's on or off colour.
        canvas.drawLine(centerPoint.x, centerPoint.y, centerPoint.x, centerPoint.y - radius / 2, arcPaint);
    }

    /**
     * The measure specs are ignored; the size depends only on the current radius.
     */
    private int computeDiameter(int wMeasureSpec, int hMeasureSpec) {
        return radius * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = computeDiameter(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(diameter, diameter);
        // Example: radius 259 gives a 518×518 view with its centre at (259, 259).
        centerPoint.x = centerPoint.y = (diameter /2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles on ACTION_UP; a cancelled gesture changes nothing. Returning true for every
        // action keeps the whole gesture coming here.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_UP:
                if(isOn()){
                    isOn = false;
                }else{
                    isOn = true;
                }
                arcPaint.setColor(isOn ? onColor : offColor);
                // The listener runs after the state and colour are updated, so reading isOn inside
                // the callback returns the new value.
                if(listener != null) listener.onStateChanged(this, isOn);
                invalidate();
                break;
        }
        return true;
    }

    public void setOn(boolean isOn) {
        this.isOn = isOn;
        arcPaint.setColor(isOn ? onColor : offColor);
        invalidate();
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOnPowerSwitchChangedListener(OnStateChangedListener onPowerSwitchChangedListener) {
        this.listener = onPowerSwitchChangedListener;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        // The value is only stored; it is used at the next measure and draw, because this method
        // requests neither.
        this.radius = radius;
    }

    public interface OnStateChangedListener {
        void onStateChanged(PowerSwitchView view, boolean isOn);
    }

    private int dpToPx(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 50 dp at density 3 gives
        // 150.5, which becomes 150.
        return (int) (dp * density + 0.5f);
    }

    private void initPaints() {
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs along a fixed 700 px diagonal from the view's origin and clamps beyond
        // it, regardless of the radius.
        Shader shader = new LinearGradient(0, 0, 700, 700, 0xEF555252, 0xEF2A2929, Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);

        onColor = 0xFFFF0000;
        offColor = 0xFFFFFF00;
        strokeWidth = defaultStrokeWidth;
        // The stroke is truncated to an int before scaling; e.g. 3.5 dp at density 3 gives 11 px,
        // so the inner stroke is 7.7 px.
        innerStrokeWidth = 0.7f * (int) strokeWidth;
        // The switch starts on, which matches the arc colour set below.
        isOn = true;

        //the ring
        arcPaint = new Paint();
        arcPaint.setColor(onColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);

        //the circle
        circlePaint = new Paint();
        circlePaint.setColor(0xFFFF0000);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(innerStrokeWidth);

        arcRect = new RectF();
        radius = defaultRadius;
        centerPoint = defaultCenter;
    }

}
