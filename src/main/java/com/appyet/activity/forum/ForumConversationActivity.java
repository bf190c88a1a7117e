package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import com.ohio.state.football.news.app.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * The user's conversations; tapping one opens its messages.
 */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayToolbar();
		setTitle(R.string.conversations);
		if (savedInstanceState == null) {
			show(new ForumConversationBoxFragment(), null);
		}
	}

	/** The box starts a new conversation from this activity (request code 8): its result goes back to the box. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8) {
			getSupportFragmentManager().findFragmentById(R.id.forum_activity_content).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		Intent intent = new Intent(this, ForumMessageActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId.longValue());
		intent.putExtra("ARG_CONVERSATION_ID", conversationId);
		startActivity(intent);
	}
}
