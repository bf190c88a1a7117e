package app.core.model.forum;

/**
 * The forum's board statistics; a count the server does not give stays null.
 */
public class StatisticsResponse {
	public Integer totalThreads;
	public Integer totalPosts;
	public Integer totalMembers;
	public Integer activeMembers;
	public Integer totalOnline;
	public Integer guestOnline;
}
