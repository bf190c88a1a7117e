/*
 * Each call builds a fresh XML-RPC client from the module's url and token, executes one API method
 * and passes the raw answer through a Parser into the requested type. call wraps every step, the
 * parse included, in one catch, so a missing key or a wrong cast also ends as success false with
 * the exception logged. action adds checked on top, turning a {result: false, result_text} answer
 * into a failure that carries result_text. The module is read on each call, so a new token or url
 * set on it applies to the next call.
 */
package app.core.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.model.forum.StatisticsResponse;
import app.core.util.ErrorLogger;
import app.model.forum.ConversationPage;
import app.model.forum.ForumConversation;
import app.model.forum.ForumMessage;

/**
 * The client of one forum's XML-RPC endpoint, speaking the mobile forum API. Every call sends the
 * module's token as the HTTP user name. Texts that users write (names, titles, contents) travel as
 * base64, that is byte[]. Lists are paged by the indexes of their first and last item. No call
 * throws: a failure comes back with success false and the server's or the exception's message.
 */
@SuppressWarnings("unchecked")
public class ForumService {
	/**
	 * Used for both the connection timeout and the reply timeout.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * data is set only when success is true, message only when it is false.
	 */
	public static class ApiResult<T> {
		public boolean success;
		public T data;
		public String message;
	}

	/**
	 * Carries the success flag and message of the underlying call; the answer map itself is
	 * dropped.
	 */
	public static class ActionResult {
		public boolean success;
		public String message;
	}

	/**
	 * Turns the raw result of client.execute into the result type; whatever it throws is caught by
	 * call.
	 */
	private interface Parser<T> {
		T parse(Object answer) throws Exception;
	}

	private final ForumModule module;

	public ForumService(ForumModule module) {
		this.module = module;
	}

	/**
	 * The topic's address on the forum's web site, the folder above the API's
	 * (http://host/mobiquo/mobiquo.php gives http://host/).
	 */
	public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
		String site = URI.create(module.url).resolve("..").toString();
		if (isAnnouncement) {
			// An announcement's address uses only the forum and announcement ids; the title is
			// ignored.
			return site + "announcement.php?f=" + forumId + "&a=" + topicId;
		}
		// After lowercasing, each run of characters outside a-z and 0-9 becomes one hyphen: "Game
		// Day: Recap!" gives "game-day-recap-", and non-ASCII letters become hyphens too.
		String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
		return site + "showthread.php?" + topicId + "-" + slug;
	}

	/** The server's config and the caller's token: the same one while it is valid, else a new guest one. */
	public ApiResult<Map<String, Object>> getConfig() {
		// The map is passed through as is, with no result check and no update of module.token or
		// module.config here.
		return call(answer -> (Map<String, Object>) answer, "get_config");
	}

	public ApiResult<ForumModule.UserInfo> login(String userName, String password) {
		return call(answer -> {
			// checked turns a false result, such as a wrong password, into success false carrying
			// result_text.
			Map<String, Object> map = checked(answer);
			ForumModule.UserInfo user = new ForumModule.UserInfo();
			user.userId = text(map, "user_id");
			user.userName = text(map, "username");
			user.avatarUrl = text(map, "icon_url");
			return user;
		}, "login", bytes(userName), bytes(password));
	}

	/**
	 * A null argument is sent as an empty base64 text through bytes.
	 */
	public ActionResult register(String userName, String password, String email) {
		return action("register", bytes(userName), bytes(password), bytes(email));
	}

	public ActionResult logout() {
		return action("logout_user");
	}

	/** The whole forum tree, flattened with parents before their children. */
	public ApiResult<List<ForumInfo>> getForums() {
		// The answer is an array of top-level forums; forums walks each one's child array into a
		// single list.
		return call(answer -> forums((Object[]) answer, new ArrayList<>()), "get_forum");
	}

	/** mode: "TOP" for stickies, "ANN" for announcements, "" for the other topics. */
	public ApiResult<List<TopicInfo>> getTopics(String forumId, int start, int last, String mode) {
		// start and last index the first and last topic of the page, so 0 and 19 ask for at most
		// twenty topics.
		return call(ForumService::topics, "get_topic", forumId, start, last, mode);
	}

	public ApiResult<List<TopicInfo>> getSubscribedTopics(int start, int last) {
		return call(ForumService::topics, "get_subscribed_topic", start, last);
	}

	public ApiResult<List<ForumInfo>> getSubscribedForums() {
		// This answer wraps the forum array in a map under "forums"; nested child arrays are
		// flattened as in getForums.
		return call(answer -> forums((Object[]) ((Map<?, ?>) answer).get("forums"), new ArrayList<>()), "get_subscribed_forum");
	}

	public ApiResult<List<TopicInfo>> getParticipatedTopics(String userName, String userId, int start, int last) {
		// The user name goes as base64, the id as plain text, with an empty string as the
		// positional argument between the page bounds and the id.
		return call(ForumService::topics, "get_participated_topic", bytes(userName), start, last, "", str(userId));
	}

	public ApiResult<List<TopicInfo>> getUnreadTopics(int start, int last) {
		return call(ForumService::topics, "get_unread_topic", start, last);
	}

	public ApiResult<List<TopicInfo>> getLatestTopics(int start, int last) {
		return call(ForumService::topics, "get_latest_topic", start, last);
	}

	public ApiResult<List<TopicInfo>> getUserTopics(String userName, String userId) {
		return call(ForumService::topics, "get_user_topic", bytes(userName), str(userId));
	}

	public ApiResult<List<TopicInfo>> getUserReplyPosts(String userName, String userId) {
		return call(ForumService::topics, "get_user_reply_post", bytes(userName), str(userId));
	}

	public ApiResult<List<TopicInfo>> searchTopics(String query, int start, int last) {
		return call(ForumService::topics, "search_topic", bytes(query), start, last);
	}

	public ActionResult subscribeTopic(String topicId) {
		return action("subscribe_topic", topicId);
	}

	public ActionResult unsubscribeTopic(String topicId) {
		return action("unsubscribe_topic", topicId);
	}

	public ApiResult<StatisticsResponse> getBoardStat() {
		return call(answer -> {
			Map<?, ?> map = (Map<?, ?>) answer;
			StatisticsResponse stats = new StatisticsResponse();
			// Each count is cast straight to Integer: a missing key stays null, while a value of
			// another type throws ClassCastException and fails the whole call.
			stats.totalThreads = (Integer) map.get("total_threads");
			stats.totalPosts = (Integer) map.get("total_posts");
			stats.totalMembers = (Integer) map.get("total_members");
			stats.activeMembers = (Integer) map.get("active_members");
			stats.totalOnline = (Integer) map.get("total_online");
			stats.guestOnline = (Integer) map.get("guest_online");
			return stats;
		}, "get_board_stat");
	}

	public ApiResult<ConversationPage> getConversations(int start, int last) {
		return call(answer -> {
			ConversationPage page = new ConversationPage();
			page.conversations = new ArrayList<>();
			// A missing "list" throws NullPointerException here, which call reports as a failure.
			for (Object item : (Object[]) ((Map<?, ?>) answer).get("list")) {
				Map<String, Object> map = (Map<String, Object>) item;
				ForumConversation conversation = new ForumConversation();
				conversation.id = text(map, "conv_id");
				conversation.title = text(map, "conv_subject");
				conversation.author = text(map, "conv_author");
				// XML-RPC dateTime values arrive as Date objects from the client.
				conversation.date = (Date) map.get("last_conv_time");
				// participants is kept as the raw map, keyed as the server sends it.
				conversation.users = (Map<String, Object>) map.get("participants");
				page.conversations.add(conversation);
			}
			return page;
		}, "get_conversations", start, last);
	}

	/** The messages of a conversation, the first written first. */
	public ApiResult<List<ForumMessage>> getConversation(String conversationId, int start, int last) {
		return call(ForumService::messages, "get_conversation", str(conversationId), start, last);
	}

	/** The messages sent to the user, the latest first. */
	public ApiResult<List<ForumMessage>> getInbox(int start, int last) {
		// The box is named by the literal "inbox"; the same messages parser serves
		// getConversation.
		return call(ForumService::messages, "get_box", "inbox", start, last);
	}

	public ActionResult newConversation(List<String> userNames, String subject, String body) {
		// Each recipient name becomes its own base64 value inside one array argument.
		Object[] users = new Object[userNames.size()];
		for (int i = 0; i < users.length; i++) {
			users[i] = bytes(userNames.get(i));
		}
		return action("new_conversation", users, bytes(subject), bytes(body));
	}

	public ActionResult newTopic(String forumId, String subject, String body) {
		return action("new_topic", str(forumId), bytes(subject), bytes(body));
	}

	public ApiResult<List<ForumModule.UserInfo>> getOnlineUsers() {
		return call(answer -> {
			List<ForumModule.UserInfo> users = new ArrayList<>();
			for (Object item : (Object[]) ((Map<?, ?>) answer).get("list")) {
				Map<String, Object> map = (Map<String, Object>) item;
				ForumModule.UserInfo user = new ForumModule.UserInfo();
				user.userId = text(map, "user_id");
				user.userName = text(map, "username");
				user.avatarUrl = text(map, "icon_url");
				users.add(user);
			}
			return users;
		}, "get_online_users");
	}

	/**
	 * The token goes as the HTTP basic user name, with no password set. Any exception, from URL
	 * parsing, transport, a server fault or the parser, is logged and its message becomes
	 * result.message, or toString when the message is null.
	 */
	private <T> ApiResult<T> call(Parser<T> parser, String method, Object... params) {
		ApiResult<T> result = new ApiResult<>();
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL(module.url));
			config.setBasicUserName(module.token);
			config.setConnectionTimeout(TIMEOUT_MS);
			config.setReplyTimeout(TIMEOUT_MS);
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);
			// success is set only after the parser returns, so a parse failure leaves success
			// false and data null.
			result.data = parser.parse(client.execute(method, params));
			result.success = true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			result.message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
		return result;
	}

	/** A call whose answer is {result, result_text}. */
	private ActionResult action(String method, Object... params) {
		// Only the flag and message survive; the parsed map is discarded.
		ApiResult<Map<String, Object>> answer = call(ForumService::checked, method, params);
		ActionResult result = new ActionResult();
		result.success = answer.success;
		result.message = answer.message;
		return result;
	}

	private static Map<String, Object> checked(Object answer) throws XmlRpcException {
		Map<String, Object> map = (Map<String, Object>) answer;
		// Anything but Boolean.TRUE, a missing result key included, counts as failure; a null
		// result_text makes call fall back to the exception's toString.
		if (!Boolean.TRUE.equals(map.get("result"))) {
			throw new XmlRpcException(text(map, "result_text"));
		}
		return map;
	}

	/**
	 * Depth-first, each forum before its children: A, then A's child A1, then A1's children, then
	 * B. A child value that is not an array is skipped.
	 */
	private static List<ForumInfo> forums(Object[] items, List<ForumInfo> forums) {
		for (Object item : items) {
			Map<String, Object> map = (Map<String, Object>) item;
			ForumInfo forum = new ForumInfo();
			forum.id = text(map, "forum_id");
			forum.parentId = text(map, "parent_id");
			forum.name = text(map, "forum_name");
			forum.description = text(map, "description");
			forum.logoUrl = text(map, "logo_url");
			forum.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
			forum.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
			forums.add(forum);
			if (map.get("child") instanceof Object[]) {
				forums((Object[]) map.get("child"), forums);
			}
		}
		return forums;
	}

	private static List<ForumMessage> messages(Object answer) {
		List<ForumMessage> messages = new ArrayList<>();
		for (Object item : (Object[]) ((Map<?, ?>) answer).get("list")) {
			Map<String, Object> map = (Map<String, Object>) item;
			ForumMessage message = new ForumMessage();
			message.author = text(map, "msg_from");
			message.subject = text(map, "msg_subject");
			message.content = text(map, "text_body");
			message.date = (Date) map.get("sent_date");
			messages.add(message);
		}
		return messages;
	}

	/** The topics of a list answer ({topics: [...]}) or of a plain array; the list accepts changes. */
	private static List<TopicInfo> topics(Object answer) {
		Object[] items = answer instanceof Object[] ? (Object[]) answer : (Object[]) ((Map<?, ?>) answer).get("topics");
		List<TopicInfo> topics = new ArrayList<>();
		for (Object item : items) {
			Map<String, Object> map = (Map<String, Object>) item;
			TopicInfo topic = new TopicInfo();
			topic.forumId = text(map, "forum_id");
			topic.topicId = text(map, "topic_id");
			topic.title = text(map, "topic_title");
			topic.authorName = text(map, "topic_author_name");
			topic.lastReplyAuthorName = text(map, "last_reply_author_name");
			topic.shortContent = text(map, "short_content");
			topic.iconUrl = text(map, "icon_url");
			topic.postTime = (Date) map.get("post_time");
			topic.lastReplyTime = (Date) map.get("last_reply_time");
			// Counts default to 0 when absent or not integers; flags are true only for exactly
			// Boolean.TRUE.
			topic.replyCount = map.get("reply_number") instanceof Integer ? (Integer) map.get("reply_number") : 0;
			topic.viewCount = map.get("view_number") instanceof Integer ? (Integer) map.get("view_number") : 0;
			topic.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
			topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
			topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
			topic.canSubscribe = Boolean.TRUE.equals(map.get("can_subscribe"));
			topic.canReply = Boolean.TRUE.equals(map.get("can_reply"));
			topics.add(topic);
		}
		return topics;
	}

	/** A text of the answer, whether it came as a string or as base64 bytes. */
	private static String text(Map<?, ?> map, String key) {
		Object value = map.get(key);
		// Bytes are decoded as UTF-8; anything else goes through toString, so an integer forum_id
		// 5 becomes "5".
		if (value instanceof byte[]) {
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value == null ? null : value.toString();
	}

	private static byte[] bytes(String text) {
		// Null becomes an empty byte array, by way of str.
		return str(text).getBytes(StandardCharsets.UTF_8);
	}

	private static String str(String text) {
		// Null becomes "", so these text parameters are never sent as null.
		return text == null ? "" : text;
	}
}
