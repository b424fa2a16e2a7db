/*
 * Paints a hue strip from left to right and darkens it towards black from top to bottom, then
 * turns each touch into the HSV colour at that point, at full saturation, and passes it to the one
 * registered listener.
 */
package dev.islam.salatwidget.ui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field for ColorPickerPreference: the hue runs from left to right and the brightness
 * from top to bottom; a touch picks the colour under it.
 */
public class ColorPickerView extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Red sits at both ends so the strip runs the full hue circle; with null positions the seven
	 * colours are spaced evenly.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };
	private final Paint mPaint = new Paint();
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawPaint(mPaint);
		// Drawn over the hue strip: transparent at the top keeps full brightness, black at the
		// bottom.
		mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawPaint(mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Clamped so a drag outside the view gives edge colours; x equal to the width gives hue
		// 360, the same red as hue 0.
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		float y = Math.max(0, Math.min(event.getY(), getHeight()));
		// Example: a touch at half the width and a quarter of the height gives hue 180 (cyan) with
		// value 0.75.
		int color = Color.HSVToColor(new float[] { 360f * x / getWidth(), 1f, 1f - y / getHeight() });
		if (mListener != null) {
			mListener.onColorChanged(color);
		}
		// Returning true keeps the view receiving the rest of the gesture, so a drag updates the
		// colour continuously.
		return true;
	}
}
