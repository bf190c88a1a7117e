/*
 * The fields from forumId to hasNewPost describe a Forum row; those from topicId on repeat
 * TopicInfo's, so a Topic row carries the topic as the server described it.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * One row of a topic list: a forum or a topic. ItemType's ordinal is the row's view type.
 */
public class ForumItem {
	/**
	 * Forum is view type 0 and Topic is 1, so reordering these constants swaps the layouts the
	 * rows get.
	 */
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumId;
	public String forumName;
	public String forumDescription;
	public String forumLogoUrl;
	public boolean hasNewPost;

	public String topicId;
	public String title;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public String authorName;
	public String authorUserName;
	public String lastReplyAuthorName;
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
