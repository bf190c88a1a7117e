/*
 * Shows StatisticsFragment with the intent's extras as arguments, on a first start only; a restore
 * brings the fragment back itself.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.ohio.state.football.news.app.R;

import app.forum.account.StatisticsFragment;

/**
 * The forum's statistics card for ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends ForumActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.statistics);
		if (savedInstanceState == null) {
			show(new StatisticsFragment(), null);
		}
	}
}
