/*
 * Draws a horizontal slider: a white label box with a caption on the left, and a track to its
 * right along which a rectangular thumb moves between min and max, with optional even tick numbers
 * from -6 to 6. Attributes are read once at construction, which builds the paints and sizes the
 * label from the caption. Each size change then sets the track bounds, thumb rects and gradient
 * that onDraw and the touch code both read. Touch events map the x position on the track to an
 * integer progress, report it to the listener and redraw.
 */
package com.jalrarix.monsterble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.common.util.DensityUtil;

import com.jalrarix.monsterble.Styleable;

/**
 * PA-style slider view that combines a label, a draggable thumb, and optional tick labels.
 */
public class SliderPA extends View {

  /**
   * Callback for slider progress changes.
   */
  public interface OnSliderPAChangeListener {
    void onProgressChanged(SliderPA slider, int progress, boolean fromUser);
    void onStartTrackingTouch(SliderPA slider);
    void onStopTrackingTouch(SliderPA slider);
  }

  /**
   * True between notifyStartTracking and notifyStopTracking; move events only change progress
   * while it is set.
   */
  private boolean tracking;
  private int max;
  private int min;
  private int progress;
  private int textSize;
  private String text;
  private Drawable trackDrawable;
  private boolean solidTrack;
  private boolean showTicks;
  /**
   * Tick label text size, 10 dp converted to pixels once per instance.
   */
  private final int tickTextSize = DensityUtil.dp2px(getContext(), 10);
  /**
   * A positive value fixes the label width; 0 lets computeLabelRect derive it from the caption.
   */
  private int labelMinWidth;
  /**
   * Bounds of a single "6" in tickPaint, used as the width of one digit when placing tick labels.
   */
  private Rect digitBounds;
  /**
   * Six evenly spaced colour stops for the track gradient, used only when solidTrack is set.
   */
  private final int[] gradientColors = {-16776961, -16711681, -16711936, -256, -65281, -65536};
  private Paint fillPaint;
  private Paint strokePaint;
  private Paint tickPaint;

  private Rect labelRect;
  private RectF bodyRect;
  private RectF thumbRect;
  private RectF tailRect;
  private Paint textPaint;
  private Paint trackPaint;
  private LinearGradient gradient;
  private Paint greyPaint;

  private OnSliderPAChangeListener changeListener;

  public SliderPA(Context context) {
    super(context);
    readAttributes(context, null);
  }

  public SliderPA(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public SliderPA(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  public SliderPA(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    readAttributes(context, attrs);
  }

  public int getMax() {
    return max;
  }

  /**
   * Pulls progress down to the new max but does not notify the listener.
   */
  public void setMax(int max) {
    this.max = max;
    if (this.progress > max) {
      this.progress = max;
    }
    invalidate();
  }

  public int getMin() {
    return min;
  }

  /**
   * Raises progress to the new min if needed; as with setMax, the listener is not called.
   */
  public void setMin(int min) {
    this.min = min;
    if (this.progress < min) {
      this.progress = min;
    }
    invalidate();
  }

  public int getProgress() {
    return progress;
  }

  public void setOnSliderPAChangeListener(OnSliderPAChangeListener listener) {
    this.changeListener = listener;
  }

  public String getText() {
    return text;
  }

  /**
   * labelRect keeps the size computed from the caption at construction, so a longer caption is not
   * given a wider label box.
   */
  public void setText(String text) {
    this.text = text;
    invalidate();
  }

  /**
   * Updates cached layout rects and gradient for the current size.
   */
  private void updateLayout(int width, int height) {
    // The track takes all the width right of the label, and its height is the label height minus
    // the text height, which is about one text height because the label is twice the text height.
    int trackWidth = width - this.labelRect.width();
    int trackHeight = this.labelRect.height() - this.getTextRect().height();
    Drawable drawable = this.trackDrawable;
    if (drawable != null) {
      drawable.setBounds(0, 0, trackWidth, trackHeight);
    }

    // Thumb rects depend on the track height just set, so they must be recomputed after the bounds
    // change.
    this.computeThumbRects();
    // Gradient runs left to right across the track at its vertical centre; CLAMP repeats the end
    // colours outside that span.
    this.gradient = new LinearGradient(0.0F, (float) (this.trackDrawable.getBounds().height() / 2), (float) this.trackDrawable.getBounds().width(), (float) (this.trackDrawable.getBounds().height() / 2), this.gradientColors, (float[]) null, Shader.TileMode.CLAMP);
    this.trackPaint.setShader(this.gradient);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Centres the label box vertically in the view.
    canvas.translate(0.0F, (float) (this.getHeight() / 2 - this.labelRect.height() / 2));
    canvas.drawRect(this.labelRect, this.fillPaint);
    canvas.restore();
    canvas.save();
    // textPaint is centre-aligned, so translating by half the label width centres the caption
    // horizontally.
    canvas.translate((float) (this.labelRect.width() / 2), (float) ((this.getHeight() - this.getTextRect().height()) / 2));
    canvas.drawText(this.text, 0.0F, (float) (this.labelRect.height() - this.getTextRect().height()), this.textPaint);
    canvas.restore();
    canvas.save();
    // Moves the origin to the track's top-left, right after the label and centred vertically;
    // drawThumb draws in this frame.
    canvas.translate((float) this.labelRect.width(), (float) (this.getHeight() / 2 - this.trackDrawable.getBounds().height() / 2));
    if (this.solidTrack) {
      canvas.drawRect(this.trackDrawable.getBounds(), this.trackPaint);
    } else {
      this.trackDrawable.draw(canvas);
    }

    this.drawThumb(canvas);
    canvas.restore();
    int tickValue;
    if (this.showTicks) {
      canvas.save();
      // Tick text is drawn with baseline y = 0 at the top of the label box, so the numbers sit
      // just above it.
      canvas.translate((float) this.labelRect.width(), (float) (this.getHeight() / 2 - this.labelRect.height() / 2));
      // Each step closes the gap between labels by a sixth of a digit width.
      float digitStep = (float) this.digitBounds.width() * 1.0F / 6.0F;
      // Spacing is a sixth of the track width, but never less than one digit; with a 300 px track
      // that is 50 px.
      float tickSpacing = (float) this.trackDrawable.getBounds().width() * 1.0F / 6.0F;
      if (tickSpacing < (float) this.digitBounds.width()) {
        tickSpacing = (float) this.digitBounds.width();
      }

      int tickIndex = 0;

      // Labels for the even values from -6 to 6
      for (int step = 0; step <= 12; ++step) {
        tickValue = step - 6;
        if (tickValue % 2 == 0) {
          // Seven labels (-6, -4, -2, 0, 2, 4, 6) get indices 0 to 6, so the last one lands near
          // six spacings in.
          float x = (float) tickIndex * (tickSpacing - digitStep);
          String label = tickValue + "";
          if (tickValue > 0) {
            // Positive labels move left by one digit width so they do not run past the end of the
            // track.
            x -= (float) this.digitBounds.width();
          }

          canvas.drawText(label, x, 0.0F, this.tickPaint);
          ++tickIndex;
        }
      }

      canvas.restore();
    }

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightSize = View.getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
    int widthSize = View.getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int measuredHeight;
    // Integer.MIN_VALUE is AT_MOST and 0 is UNSPECIFIED; only an EXACTLY spec keeps the given
    // height, otherwise the view is as tall as the label box.
    if (heightSpecMode != Integer.MIN_VALUE && heightSpecMode != 0) {
      measuredHeight = heightSize;
    } else {
      measuredHeight = this.labelRect.height();
    }

    this.setMeasuredDimension(widthSize, measuredHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // All cached geometry comes from here, so onDraw and touch handling rely on a size change
    // having happened first.
    this.updateLayout(w, h);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled slider returns false so the event passes to other views.
    if (!this.isEnabled()) {
      return false;
    } else {
      switch (event.getAction()) {
        default:
          return true;
        // ACTION_DOWN presses the view, starts tracking and jumps the thumb to the touch point.
        case 0:
          this.handleTouchDown(event);
          return true;
        case 1:
          // An up with no tracking still gets a full start/update/stop sequence, so listeners
          // always see paired callbacks.
          if (!this.tracking) {
            this.notifyStartTracking();
            this.updateProgressFromTouch(event);
            this.notifyStopTracking();
          } else {
            this.updateProgressFromTouch(event);
            this.notifyStopTracking();
            this.setPressed(false);
          }
          // Up and cancel both fall out to the shared invalidate below.
          break;
        case MotionEvent.ACTION_MOVE: {
          if (this.tracking) {
            this.updateProgressFromTouch(event);
          }
          return true;
        }
        case MotionEvent.ACTION_CANCEL: {
          if (this.tracking) {
            this.notifyStopTracking();
            this.setPressed(false);
          }
        }
      }

      this.invalidate();
      return true;
    }
  }

  /**
   * Stores the value without clamping to min or max and reports it with fromUser false.
   */
  public void setProgress(int progress) {
    this.progress = progress;
    if (this.changeListener != null) {
      this.changeListener.onProgressChanged(this, this.getProgress(), false);
    }

    this.invalidate();
  }

  /**
   * Measures the current caption with textPaint into a new Rect on each call.
   */
  private Rect getTextRect() {
    Rect rect = new Rect();
    Paint p = this.textPaint;
    String k = this.text;
    p.getTextBounds(k, 0, k.length(), rect);
    return rect;
  }
  /**
   * Loads attributes and initializes paints and layout rects.
   */
  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a = this.getContext().obtainStyledAttributes(attrs, Styleable.SliderPA, -1, 0);
    String text = a.getString(4);
    // An empty or missing caption falls back to "Volume".
    this.text = TextUtils.isEmpty(text) ? "Volume" : text;
    this.textSize = a.getDimensionPixelSize(0, 20);
    this.trackDrawable = a.getDrawable(5);
    if (this.trackDrawable == null) {
      this.trackDrawable = new ColorDrawable(-12303292);
    }

    this.max = a.getInt(2, 13);
    this.min = a.getInt(7, 1);
    // A zero-width range would divide by zero in the touch and thumb maths, so equal bounds are
    // widened to 13 steps.
    if (this.max == this.min) {
      this.max = this.min + 13;
    }

    this.progress = a.getInt(3, 6);
    // Clamps the initial progress into the range; the default of 6 already lies inside 1..13.
    if (this.progress < this.min) {
      this.progress = this.min;
    }

    if (this.progress > this.max) {
      this.progress = this.max;
    }

    this.solidTrack = a.getBoolean(8, false);
    this.showTicks = a.getBoolean(9, false);
    this.labelMinWidth = a.getDimensionPixelSize(6, 0);
    a.recycle();
    // Must come last: initPaints and computeLabelRect read textSize, text and labelMinWidth set
    // above.
    this.initPaints();
  }

  void notifyStartTracking() {
    this.tracking = true;
    if (this.changeListener != null) {
      this.changeListener.onStartTrackingTouch(this);
    }

  }

  void notifyStopTracking() {
    this.tracking = false;
    if (this.changeListener != null) {
      this.changeListener.onStopTrackingTouch(this);
    }

  }

  private void handleTouchDown(MotionEvent event) {
    this.setPressed(true);
    this.notifyStartTracking();
    this.updateProgressFromTouch(event);
  }
  /**
   * Updates progress based on touch position and notifies listeners.
   */
  private void updateProgressFromTouch(MotionEvent event) {
    int x = Math.round(event.getX());
    int y = Math.round(event.getY());
    // A touch on the label sets progress to min only while tracking and skips the fromUser
    // callback below.
    if (x <= this.labelRect.width()) {
      if (this.tracking) {
        this.setProgress(this.getMin());
      }

      this.invalidate();
    } else {
      int realX = x - this.labelRect.width();
      // Thumb-edge zones of half a thumb width snap to min or max, so the end values can be
      // reached easily.
      int w = Math.round((float) this.trackDrawable.getBounds().width());
      int tw = Math.round((float) this.thumbRect.width());
      int tw2 = tw / 2;
      int actX;
      if (realX < tw2) {
        actX = this.getMin();
        this.setProgress(actX);
      } else if (realX > w - tw2) {
        actX = this.getMax();
        this.setProgress(actX);
      } else {
        // Linear map from the thumb centre's travel to progress, truncated by integer division; the
        // track must be wider than the thumb. Example: min 1, max 13, track 300, thumb 28, realX 150
        // gives (150 - 14) * 12 / 272 + 1 = 7.
        actX = (realX - tw2) * (this.getMax() - this.getMin()) / (w - tw) + this.getMin();
        this.setProgress(actX);
      }

      this.invalidate();
      // setProgress has already reported this value with fromUser false, so the listener hears
      // each update twice, the second time flagged as from the user.
      if (this.changeListener != null) {
        this.changeListener.onProgressChanged(this, this.getProgress(), true);
      }

    }
  }

  private void initPaints() {
    this.strokePaint = new Paint();
    this.strokePaint.setAntiAlias(true);
    this.strokePaint.setDither(true);
    this.strokePaint.setColor(-16777216);
    this.strokePaint.setStrokeWidth(1.4F);
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setStrokeJoin(Paint.Join.MITER);
    this.strokePaint.setStrokeCap(Paint.Cap.BUTT);
    this.fillPaint = new Paint();
    this.fillPaint.setAntiAlias(true);
    this.fillPaint.setDither(true);
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setColor(-1);
    this.greyPaint = new Paint();
    this.greyPaint.setAntiAlias(true);
    this.greyPaint.setDither(true);
    this.greyPaint.setStyle(Paint.Style.FILL);
    this.greyPaint.setColor(Color.rgb(204, 204, 204));
    this.textPaint = new Paint();
    this.textPaint.setTextAlign(Paint.Align.CENTER);
    this.textPaint.setTextSize((float) this.textSize);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setDither(true);
    this.textPaint.setColor(-16777216);
    this.tickPaint = new Paint();
    this.tickPaint.setTextSize((float) this.tickTextSize);
    this.tickPaint.setAntiAlias(true);
    this.tickPaint.setDither(true);
    this.tickPaint.setColor(-1);
    this.digitBounds = new Rect();
    // The end index of 1 measures only the first character, giving the width of one digit.
    this.tickPaint.getTextBounds("66", 0, 1, this.digitBounds);
    // Flag 1 turns on anti-aliasing; the shader is attached later in updateLayout.
    this.trackPaint = new Paint(1);
    this.trackPaint.setStyle(Paint.Style.FILL);
    this.computeLabelRect();
  }

  private void computeLabelRect() {
    Rect textRect = this.getTextRect();
    int labelWidth;
    if (this.labelMinWidth > 0) {
      labelWidth = this.labelMinWidth;
    } else {
      // Without a fixed width the label is the text width plus a quarter, e.g. 80 px of text gives
      // a 100 px label.
      labelWidth = textRect.width() + textRect.width() / 4;
    }

    // Label height is twice the text height, which also sets the track height in updateLayout.
    this.labelRect = new Rect(0, 0, labelWidth, textRect.height() * 2);
  }

  /**
   * Computes thumb, body, and tail rects based on track height.
   */
  private void computeThumbRects() {
    float h = (float) this.trackDrawable.getBounds().height() * 1.0F;
    // The thumb is as tall as the track and 1.4 times as wide, e.g. a 20 px track gives a 28 × 20
    // thumb.
    this.thumbRect = new RectF(0.0F, 0.0F, 1.4F * h, h);
    RectF thumb = this.thumbRect;
    // Body is inset by the stroke width, 1.4, on every side, so the 28 × 20 example becomes
    // 1.4..26.6 by 1.4..18.6.
    this.bodyRect = new RectF(this.strokePaint.getStrokeWidth(), this.strokePaint.getStrokeWidth(), thumb.width() - this.strokePaint.getStrokeWidth(), this.thumbRect.height() - this.strokePaint.getStrokeWidth());
    float tail_offset = h * 0.2F;
    RectF body = this.bodyRect;
    // Tail is a grey strip inside the body, from 0.2h past its left edge to h + 0.2h - stroke;
    // with h = 20 that is 5.4 to 22.6.
    this.tailRect = new RectF(body.left + tail_offset, (float) body.top, h + tail_offset - this.strokePaint.getStrokeWidth(), (float) this.bodyRect.bottom);
  }

  /**
   * Draws the slider thumb based on the current progress.
   */
  private void drawThumb(Canvas canvas) {
    // Travel is the track width minus the rounded thumb width, so at max the thumb ends flush with
    // the track.
    int canvasLength = this.trackDrawable.getBounds().width() - Math.round(this.thumbRect.width());
    if (this.progress == this.min) {
      canvasLength = 0;
    } else if (this.progress != this.max) {
      // Scales the travel by the progress fraction with integer maths; with a travel of 272, min
      // 1, max 13 and progress 7 the offset is 272 × 6 / 12 = 136.
      canvasLength = canvasLength * (this.progress - this.min) / (this.max - this.min);
    }

    canvas.save();
    // The extra stroke-width shift keeps the outline's left edge from being cut off at offset 0.
    canvas.translate((float) canvasLength + this.strokePaint.getStrokeWidth(), 0.0F);
    canvas.drawRect(this.thumbRect, this.strokePaint);
    canvas.drawRect(this.bodyRect, this.fillPaint);
    canvas.drawRect(this.tailRect, this.greyPaint);
    canvas.restore();
  }

}
