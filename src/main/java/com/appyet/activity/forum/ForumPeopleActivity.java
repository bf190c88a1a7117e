/*
 * Lists the online users of this module, one row per user name; the second line is null, so
 * showList hides it.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.ohio.state.football.news.app.R;

/**
 * The forum's users who are online now.
 */
public class ForumPeopleActivity extends ForumActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.forum_screen_people);
		showList(() -> appContext.forumManager.getOnlineUsers(moduleId), user -> new String[] {user.userName, null});
	}
}
