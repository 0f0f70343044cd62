/*
 * Inflates a content-sized popup holding a progress bar and a MylineSeekBar, and keeps both views
 * so callers can read and drive them through the getters. No focus, background or outside-touch
 * setting is made here, unlike the brightness popup.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.pelvivo.fastwheel.R;

/** The remote control's speed slider above its progress bar, shown over the control screen. */
public class PicPopupWindow2 extends PopupWindow {
	private ProgressBar progressBar;
	private MylineSeekBar seekBar;

	public PicPopupWindow2(Activity context) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_seek, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressBar = (ProgressBar) getContentView().findViewById(R.id.popup_progress);
		seekBar = (MylineSeekBar) getContentView().findViewById(R.id.popup_seekbar);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public MylineSeekBar getSeekBar() {
		return seekBar;
	}
}
