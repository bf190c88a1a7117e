package com.appyet.activity.forum;

/**
 * Registers a new user (name, e-mail, password) on the forum of ARG_MODULE_ID, then signs in as
 * ForumSignInActivity does; a refused registration shows the server's message.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
	@Override
	protected boolean signsUp() {
		return true;
	}
}
