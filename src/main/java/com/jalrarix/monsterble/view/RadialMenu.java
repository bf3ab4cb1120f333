package com.jalrarix.monsterble.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalrarix.monsterble.Styleables;

import java.util.ArrayList;
import java.util.List;

public class RadialMenu extends View {

	/**
	 * Declared above minIconSize, maxIconSize and textSize on purpose: field initializers run in
	 * text order, and dpToPx would see a density of 0 if this came later, making those sizes 0.
	 */
	private final float density = getResources().getDisplayMetrics().density;

	// = Constants ====================================
	private final int baseColor = Color.rgb(56, 51, 48);
	private final int darkColor = Color.rgb(31, 26, 23);
	private final int defaultCenterColor = baseColor;
	private final int defaultRingColor = darkColor;
	private final int defaultClickColor = baseColor;

	// = Interfaces ===================================
	/**
	 * The interface to be implemented to respond to a click on a wedge item
	 * 
	 */
	public interface RadialMenuItem {
		public int getIcon();

		public String getText();

		public void onClick();
	}

	/**
	 * A Path subclass that can be bound to a particular RadialMenuItem and
	 * draws that element. Used internally to track what is what.
	 * 
	 */
	public class Wedge extends Path {

		private int centerX;

		private int centerY;

		private int outerRadius;

		private int innerRadius;

		private float startAngle;

		private float sweepAngle;

		/**
		 * A method to bind an instance of the RadialMenuItem used by this
		 * particular Wedge; in the subclass must be used in order to
		 * distinguish between wedges
		 * 
		 * @param item
		 *            The RadialMenuItem to be bound
		 */
		public void bindItem(RadialMenuItem item) {
		}

		/**
		 * @param centerX
		 * @param centerY
		 * @param outerRadius
		 * @param innerRadius
		 * @param startAngle
		 * @param sweepAngle
		 */
		private Wedge(int centerX, int centerY, int outerRadius, int innerRadius, float startAngle, float sweepAngle) {
			super();
			float tempStartAngle;

			// The largest start is (n-1)*segment + 270 - segment/2, which is below 630. One
			// subtraction therefore always brings the angle under 360.
			if (startAngle >= 360) {
				tempStartAngle = startAngle - 360;
			} else
				tempStartAngle = startAngle;

			this.centerX = centerX;
			this.centerY = centerY;
			this.outerRadius = outerRadius;
			this.innerRadius = innerRadius;
			this.startAngle = tempStartAngle;
			this.sweepAngle = sweepAngle;

			buildPath();
		}

		/**
		 * Construct the representation of the pie wedge from two arcs
		 */
		private void buildPath() {
			RectF outerBox = new RectF();
			RectF innerBox = new RectF();

			outerBox.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
			innerBox.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);

			this.reset();
			this.arcTo(innerBox, this.startAngle, this.sweepAngle);
			this.arcTo(outerBox, startAngle + sweepAngle, -sweepAngle);
			this.close();
		}
	}

	// = Private Data =================================
	// Items to be arranged
	private List<RadialMenuItem> items = new ArrayList<RadialMenuItem>();

	// Painting objects
	private Paint wedgePaint;
	private Paint centerPaint;
	private Paint centerRingPaint;
	private Paint textPaint;
	private Paint dividerPaint;

	// Wedges
	private Wedge[] wedges;
	private int itemCount;

	// Center circle
	private RadialMenuItem centerItem = null;
	private int wedgeColor = baseColor;
	private int centerColor = defaultCenterColor;
	private int dividerColor = darkColor;
	private int ringColor = defaultRingColor;
	private int clickColor = defaultClickColor;
	/**
	 * 范围：0-255
	 */
	private int clickAlpha = 200;
	private int textColor = Color.WHITE;

	// Geometry and tracking
	/**
	 * 中心点X
	 */
	private int centerX;
	/**
	 * 中心点Y
	 */
	private int centerY;
	/**
	 * 分隔线外端半径
	 */
	private int outerRadius;
	/**
	 * 分隔线内端半径
	 */
	private int innerRadius;
	/**
	 * 中心圆的半径
	 */
	private float centerRadius;
	/**
	 * 正中间圆的边环宽度
	 */
	private float ringWidth;
	/**
	 * 分隔线的宽度
	 */
	private float dividerWidth;
	/**
	 * 分隔线的形状
	 */
	private Path dividerPath = new Path();
	private boolean pressed = false;
	private Wedge pressedWedge = null;
	private RadialMenuItem pressedItem = null;
	private Rect[] wedgeBounds;
	private int minIconSize = dpToPx(15);
	private int maxIconSize = dpToPx(35);
	private int textSize = dpToPx(15);

	// Allocate once for draw-time work
	private Rect iconRect = new Rect();
	private Rect textBounds = new Rect();

	// ================================================
	// Construction and Inflation
	// ================================================

	/**
	 * Just a straight up constructor, no inflation
	 * 
	 * @param context
	 */
	public RadialMenu(Context context) {
		super(context);
		// Init paints, called last
		loadStyle(null, 0);
	}

	/**
	 * Constructor for an inflated view, read attributes and continue
	 * 
	 * @param context
	 * @param attrs
	 */
	public RadialMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadStyle(attrs, 0);
	}

	/**
	 * Constructor for an inflated view, read attributes and continue
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public RadialMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadStyle(attrs, defStyle);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @param defStyleRes
	 */
	public RadialMenu(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		loadStyle(attrs, defStyle);
	}

	private int dpToPx(float dp) {
		// Rounds to nearest. For example, 15 dp at density 2.75 gives 41.25 + 0.5, which truncates
		// to 41.
		return (int) (dp * density + 0.5f);
	}

	protected void loadStyle(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.RadialMenu, defStyle, 0);
		readAttributes(a);
		// The typed array must not be used after recycle. initPaints reads only the fields copied
		// out here.
		a.recycle();

		// Draw
		initPaints();
	}

	protected void readAttributes(TypedArray a) {

		// 中间圆的半径
		this.centerRadius = a.getDimension(0, dpToPx(0));
		// 中间的圆
		this.centerColor = a.getColor(1, defaultCenterColor);
		// 边环
		this.ringColor = a.getColor(5, defaultRingColor);
		this.ringWidth = a.getDimension(7, dpToPx(5));
		// Wedge 与分隔线
		this.wedgeColor = a.getColor(8, baseColor);
		this.dividerColor = a.getColor(4, darkColor);
		this.dividerWidth = a.getDimension(6, dpToPx(3));
		// 点击效果
		this.clickColor = a.getColor(3, defaultClickColor);
		this.clickAlpha = a.getInt(2, 200);
	}

	/**
	 * Called during construction to instantiate paints.
	 */
	protected void initPaints() {
		// 边界线
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setDither(true);
		dividerPaint.setColor(dividerColor);
		dividerPaint.setStrokeWidth(dividerWidth);
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeJoin(Paint.Join.MITER);
		dividerPaint.setStrokeCap(Paint.Cap.BUTT);

		// 边环
		centerRingPaint = new Paint();
		centerRingPaint.setAntiAlias(true);
		centerRingPaint.setDither(true);
		centerRingPaint.setColor(ringColor);
		centerRingPaint.setStrokeWidth(ringWidth);
		centerRingPaint.setStyle(Paint.Style.STROKE);
		centerRingPaint.setStrokeJoin(Paint.Join.ROUND);
		centerRingPaint.setStrokeCap(Paint.Cap.ROUND);

		// 中间的圆
		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);
		centerPaint.setDither(true);
		centerPaint.setStyle(Paint.Style.FILL);
		centerPaint.setColor(centerColor);

		// Wedge 的背景颜色
		wedgePaint = new Paint();
		wedgePaint.setAntiAlias(true);
		wedgePaint.setDither(true);
		wedgePaint.setStyle(Paint.Style.FILL);
		wedgePaint.setColor(wedgeColor);

		// 字体
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
	}

	/**
	 * 需要实现RadialMenuItem接口
	 */
	public void addItem(RadialMenuItem item) {
		items.add(item);
		layoutWedges();
	}

	/**
	 * The layout works by drawing evenly spaced dividing lines around the outer
	 * circumference out from the inner radius, calculating a rect at the centre
	 * of the resulting arc segment and then drawing the icon
	 * 
	 */
	private void layoutWedges() {

		// Allocate wedges
		itemCount = items.size();

		if (itemCount <= 0)
			return;

		float segment = 360f / itemCount;
		// 270 degrees points straight up on a canvas where y grows downward. Subtracting half a
		// segment centres the first wedge on that direction. With 4 items, segment is 90 and the
		// first wedge spans 225 to 315 degrees; later wedges follow clockwise.
		float rotateAngle = 270f - (segment / 2); // Rotate clockwise

		// Same layout in radians, used for the divider lines and icon positions
		double tempSegment = 2 * Math.PI / itemCount;
		double tempRotateAngle = 3 * Math.PI / 2 - (tempSegment / 2);
		// Init arrays
		wedges = new Wedge[itemCount];
		wedgeBounds = new Rect[itemCount];

		// 分隔线
		dividerPath.reset();

		// Calculate size and then attach and position
		for (int i = 0; i < wedges.length; i++) {

			// Calculate
			wedges[i] = new Wedge(centerX, centerY, innerRadius, outerRadius, (i * segment) + rotateAngle, segment);
			wedges[i].bindItem(items.get(i));

			// Each divider lies along a wedge's start edge, in the same radian layout as the
			// degree values above. n wedges give n lines.
			float startX = (float) (Math.cos(tempRotateAngle + i * tempSegment) * innerRadius) + centerX;
			float startY = (float) (Math.sin(tempRotateAngle + i * tempSegment) * innerRadius) + centerY;
			float stopX = (float) (Math.cos(tempRotateAngle + i * tempSegment) * outerRadius) + centerX;
			float stopY = (float) (Math.sin(tempRotateAngle + i * tempSegment) * outerRadius) + centerY;
			dividerPath.moveTo(startX, startY);
			dividerPath.lineTo(stopX, stopY);

			// Move into position for the icon
			float a = (float) (Math.cos(i * tempSegment + 0.5 * tempSegment + tempRotateAngle) * (outerRadius + innerRadius) / 2.0) + centerX;
			float b = (float) (Math.sin(i * tempSegment + 0.5 * tempSegment + tempRotateAngle) * (outerRadius + innerRadius) / 2.0) + centerY;

			int n, m;
			if (items.get(i).getIcon() != 0) {
				Drawable icon = getResources().getDrawable(items.get(i).getIcon());
				n = clamp(icon.getIntrinsicHeight(), minIconSize, maxIconSize);
				m = clamp(icon.getIntrinsicWidth(), minIconSize, maxIconSize);
			} else {
				n = m = maxIconSize;
			}

			// m / 2 and n / 2 are integer halves, so an odd size loses a pixel: 35 becomes 17 on
			// each side, 34 in total.
			wedgeBounds[i] = new Rect((int) a - m / 2, (int) b - n / 2, (int) a + m / 2, (int) b + n / 2);
		}
		invalidate();
	}

	/**
	 * An input at or below min returns min. This covers the -1 a Drawable reports when it has no
	 * intrinsic size.
	 */
	private int clamp(int value, final int min, final int max) {
		if (value <= min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	// ================================================
	// Drawing
	// ================================================

	private void drawWedges(Canvas canvas) {

		// Nothing to do if there are no wedges
		if (wedges == null || wedges.length <= 0)
			return;

		// Paint each wedge
		for (int i = 0; i < wedges.length; i++) {
			Wedge wedge = wedges[i];

			// The paint is shared by all wedges, so colour and alpha are reset each pass.
			// Otherwise the pressed highlight would spill onto the following wedges.
			wedgePaint.setColor(wedgeColor);
			wedgePaint.setAlpha(255);

			if (pressedWedge == wedge) {
				wedgePaint.setColor(clickColor);
				// setAlpha must come after setColor, because setColor also replaces the alpha with
				// the colour's own.
				wedgePaint.setAlpha(clickAlpha);
			}

			// draw the wedge
			canvas.drawPath(wedge, wedgePaint);

			Rect iconBounds = wedgeBounds[i];

			int k = items.get(i).getIcon();
			if (k != 0 && items.get(i).getText() != null) {

				String[] all = items.get(i).getText().split("\n");
				float k2 = 0;
				for (int j = 0; j < all.length; j++) {
					textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
					k2 += textBounds.height() + 3;
				}
				// The icon is raised by half the total text height, so that the icon plus the text
				// lines below it stay centred on the wedge's icon box.
				iconRect.set(iconBounds.left, iconBounds.top - (int) k2 / 2, iconBounds.right, iconBounds.bottom - (int) k2 / 2);
				// 画图
				Drawable icon = getResources().getDrawable(items.get(i).getIcon());
				icon.setBounds(iconRect);
				icon.setAlpha(pressedWedge == wedge ? clickAlpha : 255);
				icon.draw(canvas);
				// 画字
				textPaint.setAlpha(pressedWedge == wedge ? clickAlpha : 255);
				float l = iconRect.bottom;
				for (int j = 0; j < all.length; j++) {

					textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
					float m = iconBounds.centerX() - textBounds.width() / 2;

					l += textBounds.height() + 3;
					// Subtracting bounds.left and bounds.bottom aligns each line's drawn glyphs,
					// rather than its origin, so that the line is centred horizontally and its
					// bottom lands on l. Each line adds its height plus a 3 px gap.
					canvas.drawText(all[j], m - textBounds.left, l - textBounds.bottom, textPaint);
				}


			} else if (items.get(i).getIcon() != 0) {
				// 画图
				Drawable icon = getResources().getDrawable(items.get(i).getIcon());
				icon.setBounds(iconBounds);
				icon.setAlpha(pressedWedge == wedge ? clickAlpha : 255);
				icon.draw(canvas);

			} else{
				// 画字
				textPaint.setAlpha(pressedWedge == wedge ? clickAlpha : 255);

				// An item with no icon must return non-null text, because split is called on it
				// directly.
				String[] all = items.get(i).getText().split("\n");
				float k2 = 0;
				for (int j = 0; j < all.length; j++) {
					textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
					k2 += textBounds.height() + 3;
				}
				float l = iconBounds.centerY() - k2 / 2;
				for (int j = 0; j < all.length; j++) {
					textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
					float m = iconBounds.centerX() - textBounds.width() / 2;

					l += textBounds.height() + 3;
					canvas.drawText(all[j], m - textBounds.left, l - textBounds.bottom, textPaint);
				}
			}
		}

		// Add on the dividing lines after
		canvas.drawPath(dividerPath, dividerPaint);
	}

	private void drawCenter(Canvas canvas) {
		if (centerItem == null)
			return;

		if (pressed) {
			centerPaint.setColor(clickColor);
			centerPaint.setAlpha(clickAlpha);
		} else {
			centerPaint.setColor(centerColor);
			centerPaint.setAlpha(255);
		}

		// 中间的圆&边环
		canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);
		// The stroke is centred on its radius. At centerRadius + ringWidth/2 with width ringWidth,
		// it covers centerRadius to centerRadius + ringWidth, ending exactly at innerRadius where
		// the wedges begin.
		canvas.drawCircle(centerX, centerY, centerRadius + ringWidth / 2, centerRingPaint);

		// 图片&字
		int k = centerItem.getIcon();
		Rect iconBounds;

		if ( k != 0 && centerItem.getText() != null) {

			String[] all = centerItem.getText().split("\n");
			// 图片
			Drawable icon = getResources().getDrawable(centerItem.getIcon());
			int n = clamp(icon.getIntrinsicHeight(), minIconSize, maxIconSize);
			int m = clamp(icon.getIntrinsicWidth(), minIconSize, maxIconSize);

			iconBounds = new Rect(centerX - m / 2, centerY - n / 2, centerX + m / 2, centerY + n / 2);

			float k2 = 0;
			for (int j = 0; j < all.length; j++) {
				textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
				k2 += textBounds.height() + 3;
			}
			iconRect.set(iconBounds.left, iconBounds.top - (int) k2 / 2, iconBounds.right, iconBounds.bottom - (int) k2 / 2);
			icon.setBounds(iconRect);
			icon.setAlpha(pressed ? clickAlpha : 255);
			icon.draw(canvas);
			// 字
			textPaint.setAlpha(pressed ? clickAlpha : 255);
			float l = iconRect.bottom;
			for (int j = 0; j < all.length; j++) {

				textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
				float m2 = centerX - textBounds.width() / 2;
			

				l += textBounds.height() + 3;
				canvas.drawText(all[j], m2 - textBounds.left, l - textBounds.bottom, textPaint);
			}



		} else if (k != 0) {
			// 只是图片
			Drawable icon = getResources().getDrawable(centerItem.getIcon());
			// 限制在[minIconSize, maxIconSize]大小之间
			int n = clamp(icon.getIntrinsicHeight(), minIconSize, maxIconSize);
			int m = clamp(icon.getIntrinsicWidth(), minIconSize, maxIconSize);

			iconBounds = new Rect(centerX - m / 2, centerY - n / 2, centerX + m / 2, centerY + n / 2);
			icon.setBounds(iconBounds);
			icon.setAlpha(pressed ? clickAlpha : 255);
			icon.draw(canvas);

		} else {
			// 只是字
			iconBounds = new Rect(centerX - maxIconSize / 2, centerY - maxIconSize / 2, centerX + maxIconSize / 2, centerY + maxIconSize / 2);

			textPaint.setAlpha(pressed ? clickAlpha : 255);

			String[] all = centerItem.getText().split("\n");
			float k2 = 0;
			for (int j = 0; j < all.length; j++) {
				textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
				k2 += textBounds.height() + 3;
			}
			float l = iconBounds.centerY() - k2 / 2;
			for (int j = 0; j < all.length; j++) {
				textPaint.getTextBounds(all[j], 0, all[j].length(), textBounds);
				float m = iconBounds.centerX() - textBounds.width() / 2;
				l += textBounds.height() + 3;
				canvas.drawText(all[j], m - textBounds.left, l - textBounds.bottom, textPaint);
			}

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Center first, then the wedges
		drawCenter(canvas);
		drawWedges(canvas);
	}

	// ================================================
	// Sizing
	// ================================================

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Log.e("RadialMenu", "changed = "+changed+", l = "+l+", t = "+t+", r = "+r+", b = "+b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		// Square view: use the smaller of width and height
		int w = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), measuredHeight);

		setMeasuredDimension(w, w);

		centerX = w / 2;
		centerY = w / 2;

		// 中间的圆
		// radius 的默认值放在这里
		if(centerItem == null){
			centerRadius = 0;
			ringWidth = 0;
		}else if(centerRadius <= 0){
			centerRadius = w / 4;
		}

		// wedge
		outerRadius = w / 2;
		innerRadius = (int) (centerRadius + ringWidth);

		// Position stuff
		layoutWedges();
	}

	// ================================================
	// Touch
	// ================================================

	/**
	 * Test to see if coordinates are inside circle with specified parameters
	 * 
	 */
	private boolean isInsideCircle(double px, double py, double cx, double cy, double radius) {

		// Return true if the point (px, py) is with the circle centered at
		// (cx, cy) with radius 'radius'
		if ((px = px - cx) * px + (py = py - cy) * py < radius * radius) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test to see if a point px, py is within the wedge of a circle centered at
	 * cx, cy with radius 'radius' that spans from angle start to angle start +
	 * sweep. Start and sweep in radians.
	 * 
	 * Logic: if the angle to the point is within the wedge and the distance is
	 * within outer but not inner radius then the point is within the wedge.
	 * 
	 */
	private boolean isInsideWedge(double px, double py, double cx, double cy, int r1, int r2, double start, double sweep) {

		double angle = 0;
		double dist = 0;

		// Calculate angle and modify to match the Path.arcTo coordinates
		angle = Math.atan2(py - cy, px - cx);
		if (angle < 0) {
			angle += 2 * Math.PI;
		}

		// Modify start to be positive
		if (start >= 2 * Math.PI) {
			start = start - 2 * Math.PI;
		}

		// Check if the point is within angle for the wedge. Check for angle + 2Pi in case of wrap
		if ((angle >= start && angle <= start + sweep) || ((angle + 2 * Math.PI >= start && angle + 2 * Math.PI <= start + sweep))) {
			dist = (px - cx) * (px - cx) + (py - cy) * (py - cy);
			// Both bounds are strict. A touch exactly on either radius selects nothing, and so
			// does a touch on the centre ring, because it lies inside innerRadius.
			if (dist < r2 * r2 && dist > r1 * r1) {
				// Within angle and within range
				return true;
			} else {
				// Within angle but not range
				return false;
			}
		} else {
			// Outside angle
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Set tracking vars
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		float x = event.getX();
		float y = event.getY();

		// Test for intersection and change color
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 是不是在正中间点击事件了
			if (centerItem != null && isInsideCircle(x, y, centerX, centerY, centerRadius)) {
				pressedItem = centerItem;
				pressed = true;
			} else {

				// Work out which wedge with geometry
				double start, sweep;
				sweep = 2 * Math.PI / itemCount;
				start = (3 * Math.PI / 2 - sweep / 2);

				// Loop on number of items
				for (int i = 0; i < items.size(); i++) {
					// Guards against items outnumbering the wedges built by the last layoutWedges
					// call.
					if (i >= wedges.length) {
						break;
					}
					// The loop does not break on a match. A point on the shared edge of two wedges
					// ends up with the higher index.
					if (isInsideWedge(x, y, this.centerX, this.centerY, innerRadius, outerRadius, start + (i * sweep), sweep)) {
						pressedItem = items.get(i);
						pressedWedge = wedges[i];
					}
				}
			}
			break;

		// onClick runs before the press state is cleared. A cancel clears it with no click; a move
		// keeps the current press until the next up.
		case MotionEvent.ACTION_CANCEL:
			pressedItem = null;
			pressed = false;
			pressedWedge = null;
			break;

		case MotionEvent.ACTION_UP:
			if (pressedItem != null) {
				pressedItem.onClick();
			}
			pressedItem = null;
			pressed = false;
			pressedWedge = null;
			performClick();
			break;

		default:
		}
		invalidate();
		// Returning true for every event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	// ================================================
	// Styling Setters
	// ================================================

	/**
	 * 
	 *说明：</br>
	 *中间圆的内容
	 * @param item
	 */
	public void setCenterCircle(RadialMenuItem item) {
		this.centerItem = item;
		requestLayout();
		invalidate();
	}

	/**
	 * 
	 *参数：中间圆的颜色</br>
	 * @param color
	 */
	public void setCenterCircleColor(int color) {
		// drawCenter sets the paint colour from this field on every draw, so the change shows at
		// the next redraw.
		this.centerColor = color;
	}
	/**
	 * 
	 *参数：中间圆的半径，单位是DP</br>
	 * @param radius
	 */
	public void setCenterCircleRadius(int radius) {
		this.centerRadius = dpToPx(radius);
		innerRadius = (int) (centerRadius + ringWidth);
		layoutWedges();
	}

	/**
	 * 
	 *参数：点中时的渲染色</br>
	 * @param color
	 */
	public void setClickColor(int color) {
		this.clickColor = color;
		invalidate();
	}

	/**
	 * 
	 *参数：icon的尺寸范围，单位是DP</br>
	 * @param min
	 * @param max
	 */
	public void setIconSize(int min, int max) {
		// Sizes are in dp. Wedge icon boxes are recomputed here; the centre icon is clamped again
		// on each draw.
		this.minIconSize = dpToPx(min);
		this.maxIconSize = dpToPx(max);
		layoutWedges();
	}

	/**
	 * 
	 *参数：字体尺寸，单位是DP</br>
	 * @param size
	 */
	public void setTextSize(int size) {
		this.textSize = dpToPx(size);
		// The paint reads textSize only in initPaints, so it is updated here directly.
		textPaint.setTextSize(textSize);
		invalidate();
	}

	/**
	 * 
	 *参数：Wedge 的颜色</br>
	 * @param color
	 */
	public void setWedgesColor(int color) {
		this.wedgeColor = color;
		invalidate();
	}
}
