/*
 * A form of recipients, subject and message with a send button. A click turns the recipients text
 * into a list of names and hands it, with subject and body, to submit. submit sends them off the
 * main thread and closes with result 1 on success.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.ohio.state.football.news.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a conversation: recipients (names separated by commas), subject and message; sending
 * returns result 1, so the conversation box reloads.
 */
public class ForumNewConversationActivity extends ForumActivity {
	public EditText recipients;
	public EditText subject;
	public EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.forum_screen_new_conversation);
		recipients = addField(R.string.forum_field_recipients, InputType.TYPE_CLASS_TEXT);
		subject = addField(R.string.forum_field_subject, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		message = addField(R.string.forum_field_message, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		addButton(R.string.forum_action_send, v -> {
			List<String> names = new ArrayList<>();
			// Each piece is trimmed and blank ones are dropped, so "ann, ,bob" gives [ann, bob],
			// and an empty field gives an empty list.
			for (String name : recipients.getText().toString().split(",")) {
				if (!name.trim().isEmpty()) {
					names.add(name.trim());
				}
			}
			// The texts are read here on the main thread, so the background action gets plain
			// strings and never touches the views.
			String title = subject.getText().toString();
			String body = message.getText().toString();
			submit(() -> appContext.forumManager.newConversation(moduleId, names, title, body), 1);
		});
	}
}
