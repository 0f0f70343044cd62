/*
 * Builds a dialog from a fixed layout and exposes setters for its title, body text and button
 * labels. The constructor looks up all four views once, so any setter works right after
 * construction. Callers attach click handling through the buttons returned by the getters.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivo.fastwheel.R;

/** The app's caution dialog: a title, a text, a left button and an optional right button. */
public class MyDialog extends Dialog {
	TextView tv_title, tv_content;
	Button btn_left, btn_right;

	public MyDialog(Context context) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.dialog_my);
		tv_title = (TextView) findViewById(R.id.dialog_title);
		tv_content = (TextView) findViewById(R.id.dialog_content);
		btn_left = (Button) findViewById(R.id.left_button);
		btn_right = (Button) findViewById(R.id.right_button);
	}

	@Override
	public void setTitle(int titleId) {
		tv_title.setText(titleId);
	}

	public void setContent(String content) {
		tv_content.setText(content);
	}

	public void setContent(int contentId) {
		tv_content.setText(contentId);
	}

	public void setLeftButtonText(CharSequence text) {
		btn_left.setText(text);
	}

	public void setLeftButtonText(int textId) {
		btn_left.setText(textId);
	}

	/**
	 * Setting the right button's text also makes it visible. The left-button setters never touch
	 * visibility.
	 */
	public void setRightButtonText(int textId) {
		btn_right.setText(textId);
		btn_right.setVisibility(View.VISIBLE);
	}

	public Button getLeftButton() {
		return btn_left;
	}

	public Button getRighrButton() {
		return btn_right;
	}
}
