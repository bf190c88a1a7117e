package app.model.forum;

import java.util.Date;

/**
 * One private message: of a conversation, or of the user's inbox (which also has a subject).
 */
public class ForumMessage {
	public String author;
	public String subject;
	public String content;
	public Date date;
}
