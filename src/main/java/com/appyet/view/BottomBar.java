package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar of a module's views at the bottom of the main screen.
 */
public class BottomBar extends LinearLayout {
	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void hide() {
		animate().translationY(getHeight());
	}

	public void show() {
		animate().translationY(0);
	}
}
