package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The app's own ImageView; it adds nothing. */
public class MyImageView extends ImageView {
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
