package com.appyet.manager;

import app.core.data.forum.ForumItem;
import app.model.forum.ForumConversation;

/**
 * What the forum screens share while the app runs: the conversation and the topic list row that
 * were opened last.
 */
public class ForumState {
	public ForumConversation selectedConversation;
	public ForumItem currentItem;
}
