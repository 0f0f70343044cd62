/*
 * Inflates a full-width popup with one seek bar, seeds it with the given progress and passes
 * slider events to the caller's listener.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.pelvivo.fastwheel.R;

/** The light's brightness slider (0..100); a touch outside closes it. */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, int progress,
			SeekBar.OnSeekBarChangeListener listener) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_light, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		SeekBar seekBar = (SeekBar) getContentView().findViewById(R.id.seekbar_light);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(listener);
		setOutsideTouchable(true);
		// A background drawable, here a transparent one, is set so the popup receives outside
		// touches and closes on them.
		setBackgroundDrawable(new ColorDrawable(0));
	}
}
