package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import com.ohio.state.football.news.app.R;

/**
 * The forum's settings screen; no row of the account card leads here yet, and the forum has no
 * setting to change.
 */
public class ForumSettingsActivity extends ForumActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.forum_screen_settings);
		TextView text = new TextView(this);
		text.setText(R.string.forum_screen_no_settings);
		int padding = getResources().getDimensionPixelSize(R.dimen.forum_activity_padding);
		text.setPadding(padding, padding, padding, padding);
		content.addView(text);
	}
}
