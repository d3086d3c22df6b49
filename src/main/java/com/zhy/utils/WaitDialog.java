/*
 * Untitled dialog with the dialog_wait layout, whose icon spins for as long as the dialog exists;
 * setContent replaces its text line.
 */
package com.zhy.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.xianrenzhang_daili.R;

/**
 * 加载框: a turning icon and a line of text.
 */
public class WaitDialog extends Dialog {
	private TextView content;

	public WaitDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_wait);
		content = (TextView) findViewById(R.id.dialog_wait_content);
		// Pivots at 0.5 of the icon's own width and height, its centre, with one turn per 1000 ms
		// repeated without end.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		// Linear timing keeps the speed even, so no slowdown shows where each turn repeats.
		rotate.setInterpolator(new LinearInterpolator());
		((ImageView) findViewById(R.id.dialog_wait_icon)).startAnimation(rotate);
	}

	public void setContent(String text) {
		content.setText(text);
	}
}
