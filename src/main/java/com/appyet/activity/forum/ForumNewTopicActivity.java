/*
 * A form of subject and message with a post button. A click passes both texts, the module and the
 * forum id to submit, which posts off the main thread. On success the screen closes with result 1;
 * on failure it shows the error and enables the button again.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.ohio.state.football.news.app.R;

/**
 * Posts a new topic (subject and message) in the forum of ARG_FORUM_ID; posting returns result 1,
 * so the topic list reloads.
 */
public class ForumNewTopicActivity extends ForumActivity {
	public EditText subject;
	public EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.forum_screen_new_topic);
		// Read once and captured by the click handler; a missing extra is passed on as null.
		String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
		subject = addField(R.string.forum_field_subject, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		message = addField(R.string.forum_field_message, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		addButton(R.string.forum_action_post, v -> {
			String title = subject.getText().toString();
			String body = message.getText().toString();
			submit(() -> appContext.forumManager.newTopic(moduleId, forumId, title, body), 1);
		});
	}
}
