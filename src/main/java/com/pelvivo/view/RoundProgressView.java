/*
 * Draws a progress ring: a full dark gray circle with a blue arc over it. setProgress stores the
 * value and redraws, and the stroke is 8 density-independent pixels wide.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring filled clockwise to the given share (0..100). */
public class RoundProgressView extends View {
	private int progress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public RoundProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = paint.getStrokeWidth() / 2;
		// A stroke is centered on its path, so insetting by half its width keeps the ring inside
		// the view.
		rect.set(half, half, getWidth() - half, getHeight() - half);
		paint.setColor(Color.DKGRAY);
		canvas.drawArc(rect, 0, 360, false, paint);
		paint.setColor(0xFF1E90FF);
		// -90 degrees is twelve o'clock. Progress 25 sweeps 90 degrees clockwise, and values
		// outside 0..100 are not clamped.
		canvas.drawArc(rect, -90, 360 * progress / 100f, false, paint);
	}
}
