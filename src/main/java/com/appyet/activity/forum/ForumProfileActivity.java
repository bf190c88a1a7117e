/*
 * Shows a user's topics under two tabs. Selecting a tab replaces the content with a new
 * ForumTopicHostFragment whose display mode is that tab's entry in MODES. The intent's extras,
 * including the user, become the fragment's arguments.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.ohio.state.football.news.app.R;

import app.core.config.types.DisplayMode;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ForumTopicHostFragment;

/**
 * The topics of the user of ARG_USER_NAME/ARG_USER_ID: a tab of those the user started and one of
 * those the user replied to.
 */
public class ForumProfileActivity extends ForumActivity implements ForumTopicFragment.OnTopicSelectedListener {
	/**
	 * Indexed by tab position, so this order must match the order the tabs are added below: 0
	 * started, 1 replied.
	 */
	private static final DisplayMode[] MODES = { DisplayMode.StartedBy, DisplayMode.RepliedBy };
	public TabLayout tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
		tabs = new TabLayout(this);
		tabs.addTab(tabs.newTab().setText(R.string.forum_profile_started));
		tabs.addTab(tabs.newTab().setText(R.string.forum_profile_replied));
		content.addView(tabs, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				show(new ForumTopicHostFragment(), MODES[tab.getPosition()]);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		// The first tab is selected while it is added, before the listener exists, so its list is
		// shown here. After a restore the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			show(new ForumTopicHostFragment(), MODES[0]);
		}
	}
}
