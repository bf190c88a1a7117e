package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.appyet.manager.ForumManager;
import com.ohio.state.football.news.app.R;

import app.core.data.forum.ForumModule;
import app.core.service.ForumService.ActionResult;

/**
 * Signs in to the forum of ARG_MODULE_ID: on success the account is stored, the user's info is
 * loaded and the screen returns RESULT_OK; a refusal shows the server's message.
 */
public class ForumSignInActivity extends ForumActivity {
	public EditText userName;
	/** Only when signing up. */
	public EditText email;
	public EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int title = signsUp() ? R.string.forum_screen_sign_up : R.string.forum_screen_sign_in;
		setTitle(title);
		userName = addField(R.string.forum_field_user_name, InputType.TYPE_CLASS_TEXT);
		if (signsUp()) {
			email = addField(R.string.forum_field_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		password = addField(R.string.forum_field_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		addButton(title, v -> {
			String name = userName.getText().toString().trim();
			String address = email == null ? null : email.getText().toString().trim();
			String secret = password.getText().toString();
			submit(() -> signIn(name, address, secret), RESULT_OK);
		});
	}

	/** Whether this screen registers a new user before signing in. */
	protected boolean signsUp() {
		return false;
	}

	private ActionResult signIn(String name, String address, String secret) throws Exception {
		ForumManager forums = appContext.forumManager;
		ForumModule module = forums.getForumModule(moduleId);
		if (module.token == null) {
			forums.loadToken(moduleId);
		}
		if (signsUp()) {
			ActionResult registered = forums.signUp(moduleId, name, address, secret);
			if (!registered.success) {
				return registered;
			}
		}
		ActionResult result = forums.signIn(name, secret);
		if (result.success) {
			appContext.preferences.setForumUserName(module, name);
			appContext.preferences.setForumPassword(module, secret);
			forums.resetCache();
			forums.loadUserInfo(moduleId);
		}
		return result;
	}
}
