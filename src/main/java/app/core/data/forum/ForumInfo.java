package app.core.data.forum;

/**
 * One forum of a module's tree; parentId is "-1" at the top level.
 */
public class ForumInfo {
	public String id;
	public String parentId;
	public String name;
	public String description;
	public String logoUrl;
	public boolean hasNewPost;
	/** A category: it holds forums, not topics. */
	public boolean subOnly;
}
