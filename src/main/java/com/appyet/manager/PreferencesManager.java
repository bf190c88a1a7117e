/*
 * Reads and writes each forum module's stored user name and password in a private
 * SharedPreferences file named "forum_accounts", one key per field with the module id appended.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

import app.core.data.forum.ForumModule;

/**
 * The app's stored settings: the account of each forum module. Storing null forgets the value.
 */
public class PreferencesManager {
	private final SharedPreferences forumAccounts;

	public PreferencesManager(ApplicationContext context) {
		forumAccounts = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
	}

	public String getForumUserName(ForumModule module) {
		// Keys join a prefix and the module id, so module 1 reads "user_name_1"; null comes back
		// when nothing is stored.
		return forumAccounts.getString("user_name_" + module.id, null);
	}

	public String getForumPassword(ForumModule module) {
		return forumAccounts.getString("password_" + module.id, null);
	}

	public void setForumUserName(ForumModule module, String userName) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after already sees the new value.
		forumAccounts.edit().putString("user_name_" + module.id, userName).apply();
	}

	public void setForumPassword(ForumModule module, String password) {
		forumAccounts.edit().putString("password_" + module.id, password).apply();
	}
}
