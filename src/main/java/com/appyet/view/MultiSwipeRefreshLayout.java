package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout over several children (e.g. a list and its empty view): a pull refreshes only
 * when none of the shown swipeable children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	private int[] swipeableChildren;

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		if (swipeableChildren == null) {
			return super.canChildScrollUp();
		}
		for (int id : swipeableChildren) {
			View child = findViewById(id);
			if (child != null && child.isShown() && child.canScrollVertically(-1)) {
				return true;
			}
		}
		return false;
	}
}
