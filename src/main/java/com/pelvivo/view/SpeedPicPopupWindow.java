/*
 * Inflates a content-sized popup wrapping a DragView and keeps that view so callers can reach it
 * through getDragview. No focus, background or outside-touch setting is made.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pelvivo.fastwheel.R;

/** The remote control's joystick, shown over the control screen. */
public class SpeedPicPopupWindow extends PopupWindow {
	private DragView dragview;

	public SpeedPicPopupWindow(Activity context) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_speed, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dragview = (DragView) getContentView().findViewById(R.id.dragview);
	}

	public DragView getDragview() {
		return dragview;
	}
}
