/*
 * Lists one conversation's messages as two-line rows. The title comes from the conversation held
 * in forumState, and showList loads the messages off the main thread.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;

import com.ohio.state.football.news.app.R;

import app.core.util.DateFormatter;
import app.model.forum.ForumConversation;

/**
 * The messages of the conversation of ARG_CONVERSATION_ID, or without it the user's inbox.
 */
public class ForumMessageActivity extends ForumActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
		ForumConversation selected = appContext.forumState.selectedConversation;
		// Uses the stored title only when it belongs to this conversation; a stale selection or a
		// missing id falls back to the generic title.
		if (selected != null && conversationId != null && conversationId.equals(selected.id)) {
			setTitle(selected.title);
		} else {
			setTitle(R.string.forum_screen_messages);
		}
		// Each row's first line is subject, author and date joined by " · ", for example "Hello ·
		// ann · " and the date; without a subject it starts at the author. The content is the
		// second line, which is hidden when empty.
		showList(() -> appContext.forumManager.getMessages(moduleId, conversationId, 0, 50), message -> new String[] {
				(TextUtils.isEmpty(message.subject) ? "" : message.subject + " · ") + message.author + " · "
						+ DateFormatter.format(this, message.date, null), message.content});
	}
}
