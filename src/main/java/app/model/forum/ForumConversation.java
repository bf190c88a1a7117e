package app.model.forum;

import java.util.Date;
import java.util.Map;

/**
 * One private conversation. users is keyed by user name; each value is a HashMap with "username"
 * (base64 bytes) and "icon_url".
 */
public class ForumConversation {
	public String id;
	public String title;
	/** The user name of the one who started it, a key of users. */
	public String author;
	/** When its last message was written. */
	public Date date;
	public Map<String, Object> users;
}
