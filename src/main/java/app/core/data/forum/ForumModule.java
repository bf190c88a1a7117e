package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * One forum module's state: the forum's address, its API token, the signed-in user, the server's
 * config and the forum tree.
 */
public class ForumModule {
	public long id;
	/** The forum's XML-RPC address, the module's forumUrl in the settings file. */
	public String url;
	/** The API token from the server: sent with every call, bound to the user by sign-in. */
	public String token;
	/** The signed-in user; null for a guest. */
	public UserInfo userInfo;
	/** The server's get_config answer; null until loaded. */
	public Map<String, Object> config;
	/** Every forum of the tree, parents before their children; null until loaded. */
	public List<ForumInfo> forums;

	public static class UserInfo {
		public String userId;
		public String userName;
		public String avatarUrl;
	}

	public boolean isSignedIn() {
		return userInfo != null;
	}

	public boolean isGuestSearchAllowed() {
		return isEnabled("guest_search");
	}

	public boolean isSignUpEnabled() {
		return isEnabled("sign_up");
	}

	public boolean isMessageEnabled() {
		return isEnabled("message");
	}

	public boolean isConversationEnabled() {
		return isEnabled("conversation");
	}

	public boolean isPeopleEnabled() {
		return isEnabled("people");
	}

	public boolean isStatisticsEnabled() {
		return isEnabled("statistics");
	}

	public boolean isReadStatusEnabled() {
		return isEnabled("mark_read");
	}

	private boolean isEnabled(String key) {
		return config != null && Boolean.TRUE.equals(config.get(key));
	}
}
