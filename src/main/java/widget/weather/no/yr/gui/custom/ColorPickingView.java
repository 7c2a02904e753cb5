/*
 * Draws an HSV color picker: a hue ring on the left, saturation and value sliders, and a swatch
 * filled with the current color. The picked color lives in the hsv array, and updateColor derives
 * color from it after every change. onSizeChanged runs initElements, which lays out the geometry
 * and builds the ring and slider bitmaps. onDraw and onTouchEvent both read that geometry, so they
 * depend on a size pass having happened first. A touch picks one element on ACTION_DOWN, and the
 * following events edit that element's hsv component and redraw.
 */
package widget.weather.no.yr.gui.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickingView extends View {

	private Paint paint;

	/**
	 * Hue is in degrees from 0 to 360, while saturation and value run from 0 to 1.
	 */
	private float[] hsv = new float[3];

	private int color;

	private Bitmap circle;

	private Bitmap value;

	private Bitmap saturation;

	private float valueXCenter;

	private int sliderWidth;

	private float saturationXCenter;

	/**
	 * Half-width in pixels around each slider's center X within which ACTION_DOWN selects that
	 * slider.
	 */
	private float sliderSensitivityRange;

	/**
	 * Pixel Y bounds shared by both sliders; sliderBottom maps to 0 and sliderTop maps to 1.
	 */
	private float sliderBottom;

	private float sliderTop;

	private float sampleAreaWidth;

	private float border;

	/**
	 * [0] - radius
	 * <p>
	 * [1] { [0] - circle center X, [1] - circle center Y }
	 */
	private Pair<Float, Pair<Float, Float>> circleInfo;

	private static final int ELEM_NONE = -1;

	private static final int ELEM_HUE = 0;

	private static final int ELEM_SATURATION = 1;

	private static final int ELEM_VALUE = 2;

	/**
	 * Set only on ACTION_DOWN and cleared on UP or CANCEL, so a drag keeps editing the same
	 * element even after the finger leaves it.
	 */
	private int touchingElement = ELEM_NONE;

	/**
	 * Makes the hue indicator reach 5% past the ring radius so it crosses the ring.
	 */
	private float hueLineOverdraw = 1.05F;

	private float density;


	public ColorPickingView(Context context, int initColor) {
		super(context);

		// Converts dp to pixels; with density 2 the default size becomes 640 x 294 px.
		density = getResources().getDisplayMetrics().density;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			defaultWidth = (int) (320 * density);
			defaultHeight = (int) (147 * density);
		}
		else {
			defaultWidth = (int) (320 * density);
			defaultHeight = (int) (147 * density);
		}

		border = 5 * density;

		sampleAreaWidth = 30 * density;

		sliderSensitivityRange = 15 * density;

		paint = new Paint();
		paint.setAntiAlias(true);

		Color.colorToHSV(initColor, hsv);

		updateColor();
	}

	int defaultWidth;
	int defaultHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// Measure Width
		if (widthMode != MeasureSpec.EXACTLY) {
			// AT_MOST caps the default at the offered size; for example, a default of 640 with
			// AT_MOST 500 gives 500.
			if (widthMode == MeasureSpec.AT_MOST) {
				// Child can be as large as it wants up to the specified size.
				width = Math.min(defaultWidth, widthSize);
			}
			else if (widthMode == MeasureSpec.UNSPECIFIED) {
				// Child can be whatever size it wants.
				width = defaultWidth;
			}
			else {
				width = 0;
			}
		}
		else {
			// Must be this size.
			width = widthSize;
		}

		// Measure Height
		if (heightMode != MeasureSpec.EXACTLY) {
			if (heightMode == MeasureSpec.AT_MOST) {
				// Child can be as large as it wants up to the specified size.
				height = Math.min(defaultHeight, heightSize);
			}
			else if (heightMode == MeasureSpec.UNSPECIFIED) {
				// Child can be whatever size it wants.
				height = defaultHeight;
			}
			else {
				height = 0;
			}
		}
		else {
			// Must be this size.
			height = heightSize;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		initElements();

	}

	private void initElements() {

		// The ring takes the left quarter of the width and sits on the bottom edge. For a 640 x
		// 294 view, radius = min(160, 147) = 147 and center = (160, 147); with a 10 px border the
		// stored radius is 137.
		float radius = Math.min(getWidth() / 4F, getHeight() / 2);
		Pair<Float, Float> center = new Pair<>(getWidth() / 4F, getHeight() - radius);

		circleInfo = new Pair<>(radius - border, center);

		// The bitmap side is twice the full radius (294 px in the example), so the ring is
		// centered in it.
		circle = Bitmap.createBitmap((int) ((circleInfo.first + border) * 2), (int) ((circleInfo.first + border) * 2), Bitmap.Config.ARGB_8888);
		Canvas side = new Canvas(circle);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(20 * density);

		SweepGradient shader = new SweepGradient(side.getWidth() / 2, side.getHeight() / 2,
												 new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 },
												 new float[] { 0.000f, 0.1667f, 0.3333f, 0.5000f, 0.6667f, 0.8333f, 1.000f });

		paint.setShader(shader);

		// The ring is drawn 11 dp inside the stored radius with a 20 dp stroke, so its outer edge
		// stays about 1 dp inside that radius.
		side.drawCircle(side.getWidth() / 2, side.getHeight() / 2, circleInfo.first - 11 * density, paint);


		// The gap from the ring bitmap's right edge to the swatch is split into thirds. Example:
		// 640 - 10 - 60 = 570 minus 307 gives 263, so the margin is about 87.7, saturation sits
		// near 394.7 and value near 482.3.
		float centerTillColorPickElem = (getWidth() - border - sampleAreaWidth) - (circleInfo.second.first + circle.getWidth() / 2);

		float centerMargin = centerTillColorPickElem / 3F;

		float firstCenter = circleInfo.second.first + circle.getWidth() / 2 + centerMargin;
		float secondCenter = circleInfo.second.first + circle.getWidth() / 2 + (centerMargin * 2F);

		// MID
		valueXCenter = secondCenter;
		// LEFT
		saturationXCenter = firstCenter;

		// Sliders are as tall as the stored ring diameter and end one border above the bottom.
		sliderTop = (getHeight() - border) - circleInfo.first * 2;
		sliderBottom = getHeight() - border;

		sliderWidth = (int) (10 * density);

		refreshSliderBitmaps();
	}

	/**
	 * Both gradients start at the fully saturated, full-value hue, so they must be rebuilt
	 * whenever the hue changes.
	 */
	private void refreshSliderBitmaps() {

		resetPaint();
		value = Bitmap.createBitmap(sliderWidth, (int) (circleInfo.first * 2), Bitmap.Config.ARGB_8888);
		Canvas valueCanvas = new Canvas(value);

		paint.setShader(new LinearGradient(0, 0, value.getWidth(), value.getHeight(),
										   Color.HSVToColor(new float[] { hsv[0], 1f, 1f }), Color.BLACK, Shader.TileMode.CLAMP));

		valueCanvas.drawRect(0, 0, valueCanvas.getWidth(), valueCanvas.getHeight(), paint);

		saturation = Bitmap.createBitmap(sliderWidth, (int) (circleInfo.first * 2), Bitmap.Config.ARGB_8888);
		Canvas saturationCanvas = new Canvas(saturation);

		paint.setShader(new LinearGradient(0, 0, value.getWidth(), value.getHeight(),
										   Color.HSVToColor(new float[] { hsv[0], 1f, 1f }), Color.GRAY, Shader.TileMode.CLAMP));

		saturationCanvas.drawRect(0, 0, saturationCanvas.getWidth(), saturationCanvas.getHeight(), paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		resetPaint();
		canvas.drawBitmap(circle, circleInfo.second.first - circle.getWidth() / 2, circleInfo.second.second - (circle.getHeight() / 2), paint);

		resetPaint();
		paint.setColor(color);
		// The swatch starts one margin to the right of the value slider and runs to the right
		// border.
		canvas.drawRect(valueXCenter + (valueXCenter - saturationXCenter), sliderTop, canvas.getWidth() - border, sliderBottom, paint);

		resetPaint();

		canvas.drawBitmap(value, valueXCenter - sliderWidth / 2, sliderTop, paint);

		canvas.drawBitmap(saturation, saturationXCenter - sliderWidth / 2, sliderTop, paint);

		resetPaint();

		// Hue 0 points right, and the Y terms are subtracted, so the hue grows counterclockwise on
		// screen, matching the angle computed in onTouchEvent.
		float sin = (float) Math.sin(Math.toRadians(hsv[0]));
		float cos = (float) Math.cos(Math.toRadians(hsv[0]));

		paint.setColor(Color.argb(100, 0, 0, 0));
		paint.setStrokeWidth(5 * density);

		// The indicator runs from a quarter of the radius out to hueLineOverdraw times the radius.
		canvas.drawLine(circleInfo.second.first + (circleInfo.first * 0.25F) * cos,
						circleInfo.second.second - (circleInfo.first * 0.25F) * sin, circleInfo.second.first + (circleInfo.first * hueLineOverdraw) * cos,
						circleInfo.second.second - (circleInfo.first * hueLineOverdraw) * sin, paint);


		// Value 1 puts the marker at sliderTop and value 0 at sliderBottom.
		float markerY = sliderBottom - ((sliderBottom - sliderTop) * hsv[2]);

		canvas.drawLine(valueXCenter - 10 * density, markerY, valueXCenter + 10 * density, markerY, paint);

		markerY = sliderBottom - ((sliderBottom - sliderTop) * hsv[1]);

		canvas.drawLine(saturationXCenter - 10 * density, markerY, saturationXCenter + 10 * density, markerY, paint);
	}

	public int getColor() {
		return color;
	}

	private void updateColor() {
		color = Color.HSVToColor(hsv);
	}

	private void resetPaint() {
		paint.reset();
		paint.setAntiAlias(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float pressedXPos = event.getX(0);
		float pressedYPos = event.getY(0);

		// Distance from the ring center to the first pointer, used both to hit-test the ring and
		// to normalize the hue angle.
		double circlePressedDist = Math.sqrt(Math.pow(circleInfo.second.first - pressedXPos, 2) + Math.pow(circleInfo.second.second - pressedYPos, 2));

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The ring is tested first and covers the whole disc including its center; sliders
				// are tested only by X, so any Y inside their band selects them.
				if (circlePressedDist <= circleInfo.first + border) {
					touchingElement = ELEM_HUE;
				}
				else if (pressedXPos > valueXCenter - sliderSensitivityRange && pressedXPos < valueXCenter + sliderSensitivityRange) {
					touchingElement = ELEM_VALUE;
				}
				else if (pressedXPos > saturationXCenter - sliderSensitivityRange && pressedXPos < saturationXCenter + sliderSensitivityRange) {
					touchingElement = ELEM_SATURATION;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchingElement = ELEM_NONE;
				break;
		}

		// UP and CANCEL clear touchingElement before this point, so the release position never
		// changes the color.
		if (touchingElement == ELEM_HUE) {
			// acos gives 0 to 180 degrees, and a negative sine mirrors it. Example: a touch
			// straight below the center gives cos 0, sin -1, so rad = 2π - π/2, which is 270
			// degrees.
			double cos = (pressedXPos - circleInfo.second.first) / circlePressedDist;
			double sin = (circleInfo.second.second - pressedYPos) / circlePressedDist;

			double rad = Math.acos(cos);

			if (sin < 0) {
				rad = (2 * Math.PI) - rad;

				hsv[0] = (float) Math.toDegrees(rad);
			}
			else {
				hsv[0] = (float) Math.toDegrees(rad);
			}

			updateColor();

			refreshSliderBitmaps();

			invalidate();
		}
		else if (touchingElement == ELEM_VALUE) {

			if (pressedYPos <= sliderTop) {
				hsv[2] = 1F;
			}
			else if (pressedYPos >= sliderBottom) {
				hsv[2] = 0F;
			}
			else {
				// Linear map from Y to 1..0. With top 10 and bottom 284, y = 147 gives (274 - 137)
				// / 274 = 0.5.
				hsv[2] = ((sliderBottom - sliderTop) - (pressedYPos - sliderTop)) / (sliderBottom - sliderTop);
			}

			updateColor();

			invalidate();
		}
		else if (touchingElement == ELEM_SATURATION) {
			if (pressedYPos <= sliderTop) {
				hsv[1] = 1F;
			}
			else if (pressedYPos >= sliderBottom) {
				hsv[1] = 0F;
			}
			else {
				hsv[1] = ((sliderBottom - sliderTop) - (pressedYPos - sliderTop)) / (sliderBottom - sliderTop);
			}

			updateColor();

			invalidate();
		}

		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
