/*
 * Shows the topics matching ARG_SEARCH_QUERY, whose text is also the title, in a
 * ForumTopicHostFragment in Search mode. The content starts under the toolbar because the list
 * adds its own spacer.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.core.config.types.DisplayMode;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ForumTopicHostFragment;

/**
 * The forum's topics that match ARG_SEARCH_QUERY; tapping one opens its page.
 */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.OnTopicSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayToolbar();
		setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
		if (savedInstanceState == null) {
			show(new ForumTopicHostFragment(), DisplayMode.Search);
		}
	}
}
