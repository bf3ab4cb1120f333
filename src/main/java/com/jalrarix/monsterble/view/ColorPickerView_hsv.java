/*
 * Draws a hue ring as a square custom view whose color follows a touch or drag inside the ring
 * band. Measuring sizes the ring, rebuilds the sweep shader and parks the dot at angle zero.
 * Touches inside the band set the angle, project the dot onto the ring's centerline and blend the
 * color under it into pointColor. A registered listener hears the start, change and end of each
 * pick. The class has no setter for the color, so pointColor changes only through touches.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView_hsv extends View {
    /**
     * The first and last entries are equal, so the color at angle zero matches the color after a
     * full turn and the ring shows no seam.
     */
    private final int[] hueColors={0xFFFF0000,0xFFFF00FF,0xFF0000FF,0xFF00FFFF,0xFF00FF00,0xFFFFFF00,0xFFFF0000};
    private Paint ringPaint,dotPaint;
    private PointF centerPoint;
    private PointF dotPoint;
    private int colorPanelWidth;
    private int colorPanelRadius;
    private PointF originPoint=new PointF();
    private boolean showDot;
    private Shader sweepShader;
    private int pointColor;
    private float currentRadian;//当前选中点与视图横轴正方向的夹角
    private int dotRadius;//选择圆环的宽度的1/10

    private OnColorChangedListener colorChangedListener;

    public ColorPickerView_hsv(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Uses the same fraction-and-blend mapping, but also writes pointColor itself on every path.
     * For -π/2 the fraction is -0.25, folded to 0.75; times 6 gives 4.5, so the result is halfway
     * between the fifth and sixth entries.
     */
    private int colorAt(float radian){
        float f=(float)(radian/(Math.PI*2));
        if(f<0){
            f+=1f;
        }
        if(f<=0){
            pointColor = hueColors[0];
            return hueColors[0];
        }
        if(f>=1){
            pointColor = hueColors[hueColors.length-1];
            return hueColors[hueColors.length-1];
        }
        f*=hueColors.length-1;
        int index= (int) f;
        float t=f-index;
        int color0=hueColors[index];
        int color1=hueColors[index+1];
        int a=interpolate(Color.alpha(color0),Color.alpha(color1),t);
        int r=interpolate(Color.red(color0),Color.red(color1),t);
        int g=interpolate(Color.green(color0),Color.green(color1),t);
        int b=interpolate(Color.blue(color0),Color.blue(color1),t);
        pointColor = Color.argb(a,r,g,b);
        return Color.argb(a,r,g,b);
    }

    private int distanceFromCenter(float x,float y){
        return (int) Math.sqrt((x-centerPoint.x)*(x-centerPoint.x)+(y-centerPoint.y)*(y-centerPoint.y));
    }

    /**
     * With a width spec of AT_MOST or EXACTLY, the side is the smaller offered size, unless the
     * height spec is UNSPECIFIED; then the offered width alone is used. Otherwise the side is the
     * screen width. For a 600 width with an unspecified height, the side is 600, the band is 120
     * wide and the centerline radius is 180.
     */
    private int computeSize(int widthMeasureSpec, int heightMeasureSpec){
        int mode=MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth=MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight=MeasureSpec.getSize(heightMeasureSpec);

        int size= getResources().getDisplayMetrics().widthPixels;
        if(mode==MeasureSpec.AT_MOST||mode==MeasureSpec.EXACTLY){
            size=MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED?measureWidth:Math.min(measureHeight,measureWidth);
        }

        centerPoint.x=centerPoint.y=size/2;
        colorPanelWidth=(int) (size*0.2f);
        colorPanelRadius=(int) (size*0.4f-colorPanelWidth/2);

        updateShader();

        originPoint.set(centerPoint.x-colorPanelRadius,centerPoint.y-colorPanelRadius);

        // Every measure pass resets the dot to angle zero, right of the center, while
        // currentRadian and pointColor keep their last values.
        dotRadius=colorPanelWidth / 10;
        dotPoint.x=centerPoint.x+colorPanelRadius;
        dotPoint.y=centerPoint.y;

        return size;
    }

    private int interpolate(int a,int b,float t){
        return a+Math.round(t*(b-a));
    }

    private void updateShader(){
        sweepShader=new SweepGradient(centerPoint.x,centerPoint.y,hueColors,null);
        ringPaint.setShader(sweepShader);
        ringPaint.setStrokeWidth(colorPanelWidth);
    }

    private void init(){
        centerPoint=new PointF();
        dotPoint =new PointF();
        dotPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.WHITE);
        showDot=true;
        ringPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Normalizes the vector from the center to (x,y) and scales it to lineLength. The touch
     * handler only calls this for points in the band, so the length it divides by is positive.
     */
    public PointF pointAlongDirection(float centerX,float centerY,float lineLength,float x,float y){
        float ratioX=x-centerX;
        float ratioY=y-centerY;
        float ratioDistanceSquare=(float) Math.sqrt(ratioX*ratioX+ratioY*ratioY);
        float newX=ratioX/ratioDistanceSquare*lineLength+centerX;
        float newY=ratioY/ratioDistanceSquare*lineLength+centerY;
        return new PointF(newX,newY);
    }

    public PointF getCenterPoint() {
        return centerPoint;
    }

    public int getColorPanelRadius() {
        return colorPanelRadius;
    }

    public int getColorPanelWidth() {
        return colorPanelWidth;
    }

    public float getCurrentRadian() {
        return currentRadian;
    }

    /**
     * Radius of the band's inner edge, for example 120 for a side of 600.
     */
    public int getInnerWidth(){
        return colorPanelRadius - colorPanelWidth / 2;
    }

    public int getPointColor() {
        return pointColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerPoint.x,centerPoint.y,colorPanelRadius,ringPaint);
        if(showDot)canvas.drawCircle(dotPoint.x,dotPoint.y,dotRadius,dotPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size=computeSize(widthMeasureSpec,heightMeasureSpec);
        setMeasuredDimension(size,size);
    }

    /**
     * Returning false for a touch outside the band means an outside ACTION_DOWN gets no further
     * events of that gesture. An outside UP or CANCEL still calls onColorPickEnd.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled())return false;
        float x=event.getX();
        float y=event.getY();
        int distance=distanceFromCenter(x,y);
        if(distance<colorPanelRadius-colorPanelWidth/2||distance>colorPanelRadius+colorPanelWidth/2){
            int action=event.getActionMasked();
            if((action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)&&colorChangedListener!=null){
                colorChangedListener.onColorPickEnd(this);
            }
            return false;
        }
        currentRadian=(float) Math.atan2(y-centerPoint.y,x-centerPoint.x);
        dotPoint=pointAlongDirection(centerPoint.x,centerPoint.y,colorPanelRadius,x,y);
        pointColor=colorAt(currentRadian);
        // Only MOVE sends the new color to the listener, then returns early. DOWN and UP/CANCEL
        // fire their callbacks and reach the redraw below. Other actions return true without a
        // redraw.
        switch (event.getAction()& MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_MOVE:
                if(colorChangedListener !=null){
                    colorChangedListener.onColorChanged(this,pointColor,true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(colorChangedListener !=null){
                    colorChangedListener.onColorPickEnd(this);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if(colorChangedListener !=null){
                    colorChangedListener.onColorPickStart(this);
                }
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
        invalidate();
    }

    public interface OnColorChangedListener{
        void onColorPickStart(ColorPickerView_hsv colorPicker);
        void onColorChanged(ColorPickerView_hsv colorPicker, int color, boolean fromOnTouch);
        void onColorPickEnd(ColorPickerView_hsv colorPicker);
    }
}
