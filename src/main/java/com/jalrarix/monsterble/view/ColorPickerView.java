/*
 * Draws a hue ring as a square custom view and lets the user pick a color by touching or dragging
 * on it, or by setting a color from code. Measuring sizes the ring, builds its sweep shader and
 * places the dot from the stored angle. Touches inside the ring band update that angle, move the
 * dot onto the ring's centerline and blend the color under it. A registered listener hears the
 * start, change and end of each pick, and setPointColor reports its color with fromOnTouch false.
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

public class ColorPickerView extends View {
    /**
     * The sweep gradient spreads these entries evenly around the ring and colorAt reads the same
     * array, so the drawn color and the reported color come from one source.
     */
    private final int[] hueColors={0xFF00FF00,0xFF00FFFF,0xFF0000FF,0xFFFF00FF,0xFFFF0000,0xFFFFFF00,0xFFFFFFFF};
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

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Turns an atan2 angle (-π to π) into a fraction of a full turn, folds negatives into the
     * range 0 to 1, and blends the two neighboring entries channel by channel. For π/2 the
     * fraction is 0.25; times 6 gives 1.5, so the result is halfway between the second and third
     * entries.
     */
    private int colorAt(float radian){
        float f=(float)(radian/(Math.PI*2));
        if(f<0){
            f+=1f;
        }
        if(f<=0){
            return hueColors[0];
        }
        if(f>=1){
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
        return Color.argb(a,r,g,b);
    }

    private int distanceFromCenter(float x,float y){
        return (int) Math.sqrt((x-centerPoint.x)*(x-centerPoint.x)+(y-centerPoint.y)*(y-centerPoint.y));
    }

    /**
     * The side is the smaller offered size when the width spec is AT_MOST or EXACTLY, and the
     * screen width otherwise. For a side of 500 the center is 250, the band is 100 wide on a
     * centerline radius of 150 (so it covers radii 100 to 200), and the dot radius is 10.
     */
    private int computeSize(int widthMeasureSpec, int heightMeasureSpec){
        int mode=MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth=MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight=MeasureSpec.getSize(heightMeasureSpec);

        int size= getResources().getDisplayMetrics().widthPixels;
        if(mode==MeasureSpec.AT_MOST||mode==MeasureSpec.EXACTLY){
            size=Math.min(measureHeight,measureWidth);
        }

        centerPoint.x=centerPoint.y=size/2;
        colorPanelWidth=(int) (size*0.2f);
        colorPanelRadius=(int) (size*0.4f-colorPanelWidth/2);

        updateShader();

        originPoint.set(centerPoint.x-colorPanelRadius,centerPoint.y-colorPanelRadius);

        // Every measure pass puts the dot back at the stored angle.
        dotRadius=colorPanelWidth / 10;
        dotPoint.x=(float)(centerPoint.x+colorPanelRadius*Math.cos(currentRadian));
        dotPoint.y=(float)(centerPoint.y+colorPanelRadius*Math.sin(currentRadian));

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
        dotPaint.setColor(Color.GRAY);
        showDot=true;
        ringPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Scales the direction from the center to (x,y) to lineLength and adds it back to the center,
     * projecting a touch onto that circle. The touch handler only passes points on or beyond the
     * band's inner edge, so the divisor is positive there.
     */
    public PointF pointAlongDirection(float centerX,float centerY,float lineLength,float x,float y){
        float ratioX=x-centerX;
        float ratioY=y-centerY;
        float ratioDistanceSquare=(float) Math.sqrt(ratioX*ratioX+ratioY*ratioY);
        float newX=ratioX/ratioDistanceSquare*lineLength+centerX;
        float newY=ratioY/ratioDistanceSquare*lineLength+centerY;
        return new PointF(newX,newY);
    }

    /**
     * Subtracts 120 degrees from the color's HSV hue to get the ring angle. Saturation below 0.1
     * sends the dot to -5 degrees, and Color.GREEN gets 5 added to its 0. A hue of 300 gives 180
     * degrees, left of the center. The color is stored as given, not recomputed through colorAt.
     * Before the first measure the center and radius are still zero, and computeSize places the
     * dot again from currentRadian.
     */
    public void setPointColor(int _color) {
        pointColor = _color;
        float[] hsv = new float[3];
        Color.colorToHSV(_color,hsv);
        float deg = hsv[0] - 120;
        if (hsv[1]<0.1f) deg = -5;

        currentRadian = (float) Math.toRadians(_color==Color.GREEN ? deg+5 : deg);
        dotPoint.x=(float)(centerPoint.x + colorPanelRadius * Math.cos(currentRadian));
        dotPoint.y=(float)(centerPoint.y + colorPanelRadius * Math.sin(currentRadian));
        if (colorChangedListener!=null){
            colorChangedListener.onColorChanged(this,_color,false);
        }
        invalidate();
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
     * Touches outside the band return false, so an outside ACTION_DOWN receives no further events
     * of that gesture. An outside UP or CANCEL still ends the pick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled())return false;
        float x=event.getX();
        float y=event.getY();
        int distance=distanceFromCenter(x,y);
        if(distance<colorPanelRadius-colorPanelWidth/2||distance>colorPanelRadius+colorPanelWidth/2){
            int action=event.getAction()& MotionEvent.ACTION_MASK;
            if((action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)&&colorChangedListener !=null){
                colorChangedListener.onColorPickEnd(this);
            }
            return false;
        }
        currentRadian=(float) Math.atan2(y-centerPoint.y,x-centerPoint.x);
        dotPoint=pointAlongDirection(centerPoint.x,centerPoint.y,colorPanelRadius,x,y);
        pointColor=colorAt(currentRadian);
        // MOVE reports the color, redraws and returns at once. DOWN and UP/CANCEL fire their
        // callback and fall through to the redraw below. Any other action, such as a second
        // pointer, returns without a redraw.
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
        void onColorPickStart(ColorPickerView colorPicker);
        void onColorChanged(ColorPickerView colorPicker, int color, boolean fromOnTouch);
        void onColorPickEnd(ColorPickerView colorPicker);
    }
}
