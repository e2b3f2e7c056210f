/*
 * Keeps the colour as hue, saturation, value and alpha fields and turns them into one ARGB int
 * only in getColor. layoutAreas divides the view into three rectangles on each size change or
 * alpha toggle, and onDraw paints gradients from the current fields. onTouchEvent chooses an area
 * on ACTION_DOWN, maps the touch to a 0..1 fraction of that area, redraws and tells the listener
 * after every event it handles.
 */
package com.meldenor.thanksgiving.turkeys;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a saturation/value square, a hue bar on its right and, when visible, an alpha bar
 * below; a touch that starts in one of them picks from it until the finger lifts.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Which area the current gesture edits. It is chosen only on ACTION_DOWN, so a drag that
	 * leaves the area keeps editing it, clamped to the area's edges.
	 */
	private static final int NONE = 0, SAT_VAL = 1, HUE = 2, ALPHA = 3;

	private final float mBar;
	private final float mGap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mSatValRect = new RectF();
	private final RectF mHueRect = new RectF();
	private final RectF mAlphaRect = new RectF();
	private final int[] mHues = new int[7];

	private float mHue;
	private float mSat;
	private float mVal;
	/**
	 * Fully opaque until setColor replaces it with the given colour's own alpha.
	 */
	private int mAlpha = 0xff;
	private boolean mShowAlpha;
	private int mTracking = NONE;
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mBar = 30 * density;
		mGap = 10 * density;
		mMarker.setStyle(Paint.Style.STROKE);
		mMarker.setStrokeWidth(2 * density);
		mMarker.setColor(Color.WHITE);
		// Stops run from hue 360 at i=0 down to 0 at i=6 in 60-degree steps, so the top of the bar
		// is hue 360 and the bottom is 0. This matches the marker in onDraw and the inverse
		// mapping in onTouchEvent.
		for (int i = 0; i < mHues.length; i++) {
			mHues[i] = Color.HSVToColor(new float[] { 360f - 60f * i, 1f, 1f });
		}
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		mAlpha = Color.alpha(color);
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(mAlpha, new float[] { mHue, mSat, mVal });
	}

	public void setAlphaSliderVisible(boolean visible) {
		mShowAlpha = visible;
		// A toggle does not trigger onSizeChanged, so the areas are rebuilt here from the current
		// size.
		layoutAreas(getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		layoutAreas(w, h);
	}

	private void layoutAreas(int w, int h) {
		// With the alpha bar shown, the square and the hue bar stop one bar plus one gap above the
		// bottom. Example at density 2 (bar 60 px, gap 20 px) with h 400: bottom is 320 and the
		// alpha bar spans 340..400.
		float bottom = mShowAlpha ? h - mBar - mGap : h;
		mSatValRect.set(0, 0, w - mBar - mGap, bottom);
		mHueRect.set(w - mBar, 0, w, bottom);
		// The alpha rect is set even when it is hidden; touches reach it only while mShowAlpha is
		// true.
		mAlphaRect.set(0, h - mBar, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = mSatValRect;
		int pureHue = Color.HSVToColor(new float[] { mHue, 1f, 1f });
		// The first layer blends white into the pure hue from left to right for saturation. The
		// second layer, drawn over it, fades from transparent to black from top to bottom for
		// value.
		mPaint.setShader(new LinearGradient(r.left, 0, r.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP));
		canvas.drawRect(r, mPaint);
		mPaint.setShader(new LinearGradient(0, r.top, 0, r.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(r, mPaint);
		// Value is inverted, so value 1 sits at the top. Example: sat 0.5 and val 0.25 in a 200 by
		// 200 square land at (100, 150).
		canvas.drawCircle(r.left + mSat * r.width(), r.top + (1 - mVal) * r.height(), mGap / 2, mMarker);

		r = mHueRect;
		mPaint.setShader(new LinearGradient(0, r.top, 0, r.bottom, mHues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(r, mPaint);
		// Example: hue 90 in a 200 px bar with top 0 gives y = 0.75 * 200 = 150.
		float y = r.top + (1 - mHue / 360f) * r.height();
		canvas.drawLine(r.left, y, r.right, y, mMarker);

		if (mShowAlpha) {
			r = mAlphaRect;
			// Alpha is forced to full, so the bar always runs from the same RGB at alpha 0 to
			// alpha 255, whatever the current alpha is.
			int opaque = getColor() | 0xff000000;
			mPaint.setShader(new LinearGradient(r.left, 0, r.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
			canvas.drawRect(r, mPaint);
			float x = r.left + mAlpha / 255f * r.width();
			canvas.drawLine(x, r.top, x, r.bottom, mMarker);
		}
		mPaint.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mSatValRect.contains(x, y)) mTracking = SAT_VAL;
			else if (mHueRect.contains(x, y)) mTracking = HUE;
			else if (mShowAlpha && mAlphaRect.contains(x, y)) mTracking = ALPHA;
			else mTracking = NONE;
		}
		switch (mTracking) {
		case SAT_VAL:
			mSat = fraction(x, mSatValRect.left, mSatValRect.width());
			mVal = 1 - fraction(y, mSatValRect.top, mSatValRect.height());
			break;
		case HUE:
			mHue = 360f * (1 - fraction(y, mHueRect.top, mHueRect.height()));
			break;
		case ALPHA:
			mAlpha = Math.round(255 * fraction(x, mAlphaRect.left, mAlphaRect.width()));
			break;
		default:
			// A gesture that starts outside every area is not consumed, so the view gets no
			// further events from it.
			return false;
		}
		// Tracking is cleared only after the lift point has been applied, so the last position
		// still counts.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mTracking = NONE;
		}
		invalidate();
		// Called for every handled event, ACTION_DOWN and ACTION_UP included, even when the colour
		// did not change.
		if (mListener != null) mListener.onColorChanged(getColor());
		return true;
	}

	private static float fraction(float position, float start, float length) {
		// Example: position 250 with start 0 and length 200 gives 1.25, which is clamped to 1.
		return Math.max(0f, Math.min(1f, (position - start) / length));
	}
}
