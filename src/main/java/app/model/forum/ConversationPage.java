package app.model.forum;

import java.util.List;

/**
 * One page of a user's conversations.
 */
public class ConversationPage {
	public List<ForumConversation> conversations;
}
