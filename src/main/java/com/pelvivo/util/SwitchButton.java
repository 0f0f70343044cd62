/*
 * Draws an on/off switch as a rounded track with a round knob and flips its state on each click.
 * setChecked stores the state and requests a redraw. performClick toggles through setChecked, then
 * reports the new state to the listener, so calling setChecked directly never reaches the
 * listener.
 */
package com.pelvivo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** An on/off switch: a rounded track with a knob; a click flips it and tells the listener. */
public class SwitchButton extends View {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(SwitchButton switchButton, boolean isChecked);
	}

	private boolean checked;
	private OnCheckedChangeListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!checked);
		if (listener != null) {
			listener.onCheckedChanged(this, checked);
		}
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		rect.set(0, 0, w, h);
		paint.setColor(checked ? 0xFF1E90FF : Color.LTGRAY);
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob's radius is 2 less than half the height, leaving a 2-pixel margin. Its center
		// sits half a height from the right edge when checked: with w=100 and h=40 it is at x=80,
		// otherwise at x=20.
		canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, h / 2 - 2, paint);
	}
}
