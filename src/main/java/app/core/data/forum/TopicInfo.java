/*
 * ForumService.topics fills one of these per item of a list answer. Ids and texts come through
 * text(), dates straight from the map, and absent counts become 0 and absent flags false. Fields
 * that parser does not set, such as isSticky, likeCount and the moderation flags, keep Java's
 * defaults.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * One topic of a topic list, as the server describes it.
 */
public class TopicInfo {
	public String forumId;
	public String topicId;
	public String title;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public int replyCount;
	public boolean hasNewPost;
	public int viewCount;
	public String authorName;
	public String authorUserName;
	public String lastReplyAuthorName;
	public int likeCount;
	public Date lastReplyTime;
	public Date postTime;
	public String shortContent;
	public String iconUrl;
	public boolean isSubscribed;
	public boolean canSubscribe;
	public boolean canReply;
	public boolean isApproved;
	public boolean canClose;
	public boolean canStick;
	public boolean canDelete;
	public boolean canMove;
	public boolean canApprove;
}
