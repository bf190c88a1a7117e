// Stands in for the forum's server: the mobile forum API over XML-RPC, answered from an in-memory forum.
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The forum's XML-RPC server on 127.0.0.1 (any path), seeded from forum-data.json. The caller's
 * token travels as the HTTP user name: get_config hands out a guest token, login binds it to a user,
 * logout_user drops it. Texts that users write travel as base64. What the calls change (tokens,
 * subscriptions, new users, topics and conversations) lives in memory only; one call is answered at
 * a time. Run: main([port]), port 8095 unless given; tests: start(0) returns the port.
 */
public class ForumServer {
	private final JSONObject data;
	/** token -> user name, "" for a guest. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** user name -> subscribed topic ids. */
	private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
	private WebServer web;

	public static void main(String[] args) throws Exception {
		int port = new ForumServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
		System.out.println("Forum server at http://127.0.0.1:" + port + "/mobiquo/mobiquo.php");
	}

	public ForumServer() throws Exception {
		try (InputStream in = ForumServer.class.getResourceAsStream("/forum-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONObject subscribed = data.optJSONObject("subscribed");
		for (Iterator<String> users = subscribed.keys(); users.hasNext(); ) {
			String user = users.next();
			subscriptions.put(user, ConcurrentHashMap.newKeySet());
			subscriptions.get(user).addAll(strings(subscribed.optJSONObject(user).optJSONArray("topics")));
		}
	}

	public int start(int port) throws Exception {
		web = new WebServer(port, InetAddress.getByName("127.0.0.1")) {
			@Override
			public synchronized void shutdown() {
				super.shutdown();
				// the listener may still wait in accept() until its timeout: close the socket so that calls are refused
				try {
					serverSocket.close();
				} catch (IOException ex) {
					log(ex);
				}
			}
		};
		web.getXmlRpcServer().setHandlerMapping(name -> this::answer);
		web.start();
		return web.getPort();
	}

	public void stop() {
		web.shutdown();
	}

	private synchronized Object answer(XmlRpcRequest request) throws XmlRpcException {
		String token = ((XmlRpcHttpRequestConfig) request.getConfig()).getBasicUserName();
		String user = token == null ? "" : tokens.getOrDefault(token, "");
		Object[] p = new Object[request.getParameterCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = request.getParameter(i);
		}
		try {
			switch (request.getMethodName()) {
			case "get_config":
				if (token == null || !tokens.containsKey(token)) {
					token = UUID.randomUUID().toString();
					tokens.put(token, "");
				}
				Map<String, Object> config = new HashMap<>();
				for (Iterator<String> keys = data.optJSONObject("config").keys(); keys.hasNext(); ) {
					String key = keys.next();
					config.put(key, data.optJSONObject("config").opt(key));
				}
				config.put("token", token);
				return config;
			case "login":
				JSONObject account = account(text(p[0]));
				if (account == null || !account.optString("password").equals(text(p[1]))) {
					return result(false, "Wrong user name or password");
				}
				if (token == null || !tokens.containsKey(token)) {
					return result(false, "Unknown token: load the config first");
				}
				tokens.put(token, account.optString("name"));
				Map<String, Object> login = result(true, "");
				login.put("user_id", account.optString("id"));
				login.put("username", bytes(account.optString("name")));
				login.put("icon_url", account.optString("avatar"));
				return login;
			case "logout_user":
				if (token != null) {
					tokens.remove(token);
				}
				return result(true, "");
			case "get_forum":
				return forums("-1", user);
			case "get_topic":
				return page(topics(t -> t.optString("forum").equals(p[0]) && t.optString("mode").equals(p[3])), p[1], p[2], user);
			case "get_subscribed_topic":
				signedIn(user);
				return page(topics(t -> subscribed(user).contains(t.optString("id"))), p[0], p[1], user);
			case "get_subscribed_forum":
				signedIn(user);
				JSONObject mine = data.optJSONObject("subscribed").optJSONObject(user);
				List<String> ids = mine == null ? List.of() : strings(mine.optJSONArray("forums"));
				List<Object> list = new ArrayList<>();
				for (JSONObject forum : each(data.optJSONArray("forums"))) {
					if (ids.contains(forum.optString("id"))) {
						list.add(forum(forum, user));
					}
				}
				return Map.of("total_forums_num", list.size(), "forums", list);
			case "get_participated_topic":
				String name = named(p[0], user);
				return page(topics(t -> posters(t).contains(name)), p[1], p[2], user);
			case "get_unread_topic":
				signedIn(user);
				return page(topics(t -> isNew(t, user)), p[0], p[1], user);
			case "get_latest_topic":
				return page(topics(t -> true), p[0], p[1], user);
			case "get_user_topic":
				String author = named(p[0], user);
				return page(topics(t -> t.optString("author").equals(author)), 0, 49, user).get("topics");
			case "get_user_reply_post":
				String replier = named(p[0], user);
				return page(topics(t -> posters(t).lastIndexOf(replier) > 0), 0, 49, user).get("topics");
			case "search_topic":
				if (user.isEmpty() && !data.optJSONObject("config").optBoolean("guest_search")) {
					throw new XmlRpcException("Sign in to search");
				}
				String query = text(p[0]).toLowerCase();
				return page(topics(t -> (t.optString("title") + " " + t.optString("content")).toLowerCase().contains(query)), p[1], p[2], user);
			case "subscribe_topic":
				signedIn(user);
				subscriptions.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add((String) p[0]);
				return result(true, "");
			case "unsubscribe_topic":
				signedIn(user);
				subscribed(user).remove(p[0]);
				return result(true, "");
			case "get_board_stat":
				Set<String> active = new HashSet<>();
				int posts = 0;
				for (JSONObject topic : each(data.optJSONArray("topics"))) {
					posts += posters(topic).size();
					active.addAll(posters(topic));
				}
				int guests = 0;
				for (String signedIn : tokens.values()) {
					guests += signedIn.isEmpty() ? 1 : 0;
				}
				return Map.of("total_threads", data.optJSONArray("topics").length(), "total_posts", posts,
						"total_members", data.optJSONArray("users").length(), "active_members", active.size(),
						"total_online", tokens.size(), "guest_online", guests);
			case "get_conversations":
				signedIn(user);
				List<Object> conversations = new ArrayList<>();
				for (JSONObject conversation : latest(data.optJSONArray("conversations"))) {
					List<String> users = strings(conversation.optJSONArray("users"));
					if (users.contains(user)) {
						Map<String, Object> participants = new HashMap<>();
						for (String participant : users) {
							participants.put(participant, Map.of("username", bytes(participant), "icon_url", account(participant).optString("avatar")));
						}
						conversations.add(Map.of("conv_id", conversation.optString("id"), "conv_subject", bytes(conversation.optString("title")),
								"conv_author", conversation.optString("author"), "last_conv_time", date(conversation.optString("time")),
								"participants", participants));
					}
				}
				return Map.of("conversation_count", conversations.size(), "list", slice(conversations, p[0], p[1]));
			case "register":
				String newName = text(p[0]).trim();
				if (!data.optJSONObject("config").optBoolean("sign_up")) {
					return result(false, "Sign-up is closed");
				}
				if (newName.isEmpty() || account(newName) != null) {
					return result(false, "That user name is taken");
				}
				if (text(p[1]).isEmpty() || !text(p[2]).matches("[^@\\s]+@[^@\\s]+")) {
					return result(false, "Give a password and a valid e-mail address");
				}
				data.optJSONArray("users").put(new JSONObject().put("id", nextId("users")).put("name", newName)
						.put("password", text(p[1])).put("email", text(p[2])).put("avatar", "").put("last_visit", now()));
				return result(true, "");
			case "new_topic":
				signedIn(user);
				JSONObject target = null;
				for (JSONObject forum : each(data.optJSONArray("forums"))) {
					target = forum.optString("id").equals(p[0]) ? forum : target;
				}
				if (target == null || target.optBoolean("sub_only")) {
					return result(false, "Topics can't be posted here");
				}
				if (text(p[1]).trim().isEmpty() || text(p[2]).trim().isEmpty()) {
					return result(false, "Write a subject and a message");
				}
				data.optJSONArray("topics").put(new JSONObject().put("id", nextId("topics")).put("forum", p[0]).put("title", text(p[1]))
						.put("author", user).put("time", now()).put("views", 0).put("content", text(p[2])).put("replies", new JSONArray()));
				return result(true, "");
			case "new_conversation":
				signedIn(user);
				JSONArray members = new JSONArray().put(user);
				for (Object recipient : (Object[]) p[0]) {
					if (account(text(recipient)) == null) {
						return result(false, "No user named " + text(recipient));
					}
					members.put(text(recipient));
				}
				if (members.length() < 2 || text(p[1]).trim().isEmpty() || text(p[2]).trim().isEmpty()) {
					return result(false, "Write to someone, with a subject and a message");
				}
				data.optJSONArray("conversations").put(new JSONObject().put("id", nextId("conversations")).put("title", text(p[1]))
						.put("author", user).put("time", now()).put("users", members)
						.put("messages", new JSONArray().put(new JSONObject().put("author", user).put("time", now()).put("text", text(p[2])))));
				return result(true, "");
			case "get_conversation":
				signedIn(user);
				for (JSONObject conversation : each(data.optJSONArray("conversations"))) {
					if (conversation.optString("id").equals(p[0]) && strings(conversation.optJSONArray("users")).contains(user)) {
						return Map.of("list", slice(messages(each(conversation.optJSONArray("messages"))), p[1], p[2]));
					}
				}
				throw new XmlRpcException("No such conversation");
			case "get_box":
				signedIn(user);
				List<JSONObject> inbox = new ArrayList<>();
				for (JSONObject message : latest(data.optJSONArray("messages"))) {
					if (message.optString("to").equals(user)) {
						inbox.add(message);
					}
				}
				return Map.of("list", slice(messages(inbox), p[1], p[2]));
			case "get_online_users":
				List<Object> online = new ArrayList<>();
				for (String member : new TreeSet<>(tokens.values())) {
					if (!member.isEmpty()) {
						online.add(Map.of("user_id", account(member).optString("id"), "username", bytes(member), "icon_url", account(member).optString("avatar")));
					}
				}
				return Map.of("list", online);
			// Methods of the real forum API that this server lacks, such as get_thread or
			// reply_post, end here as a fault.
			default:
				throw new XmlRpcException("Unknown method " + request.getMethodName());
			}
		} catch (XmlRpcException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new XmlRpcException("Bad request to " + request.getMethodName() + ": " + ex, ex);
		}
	}

	/** The forums under parentId, each with its children. */
	private List<Object> forums(String parentId, String user) {
		List<Object> forums = new ArrayList<>();
		for (JSONObject forum : each(data.optJSONArray("forums"))) {
			if (forum.optString("parent").equals(parentId)) {
				Map<String, Object> map = forum(forum, user);
				List<Object> children = forums(forum.optString("id"), user);
				if (!children.isEmpty()) {
					map.put("child", children);
				}
				forums.add(map);
			}
		}
		return forums;
	}

	private Map<String, Object> forum(JSONObject forum, String user) {
		Map<String, Object> map = new HashMap<>();
		map.put("forum_id", forum.optString("id"));
		map.put("parent_id", forum.optString("parent"));
		map.put("forum_name", bytes(forum.optString("name")));
		map.put("description", bytes(forum.optString("description")));
		map.put("logo_url", "");
		map.put("sub_only", forum.optBoolean("sub_only"));
		map.put("new_post", !topics(t -> t.optString("forum").equals(forum.optString("id")) && isNew(t, user)).isEmpty());
		return map;
	}

	/** The topics that match, the last active first. */
	private List<JSONObject> topics(Predicate<JSONObject> filter) {
		List<JSONObject> topics = new ArrayList<>();
		for (JSONObject topic : each(data.optJSONArray("topics"))) {
			if (filter.test(topic)) {
				topics.add(topic);
			}
		}
		topics.sort(Comparator.comparing((JSONObject t) -> lastReply(t).optString("time")).reversed());
		return topics;
	}

	/** Items start to last (both counted from 0) of the topics, with their total. */
	private Map<String, Object> page(List<JSONObject> topics, Object start, Object last, String user) throws Exception {
		List<Object> page = new ArrayList<>();
		for (Object topic : slice(topics, start, last)) {
			JSONObject t = (JSONObject) topic;
			JSONObject lastReply = lastReply(t);
			Map<String, Object> map = new HashMap<>();
			map.put("forum_id", t.optString("forum"));
			map.put("topic_id", t.optString("id"));
			map.put("topic_title", bytes(t.optString("title")));
			map.put("topic_author_name", bytes(t.optString("author")));
			map.put("short_content", bytes(t.optString("content")));
			map.put("icon_url", account(t.optString("author")).optString("avatar"));
			map.put("post_time", date(t.optString("time")));
			map.put("last_reply_time", date(lastReply.optString("time")));
			map.put("last_reply_author_name", bytes(lastReply.optString("author")));
			map.put("reply_number", t.optJSONArray("replies").length());
			map.put("view_number", t.optInt("views"));
			map.put("is_closed", t.optBoolean("closed"));
			map.put("new_post", isNew(t, user));
			map.put("is_subscribed", subscribed(user).contains(t.optString("id")));
			map.put("can_subscribe", !user.isEmpty());
			map.put("can_reply", !user.isEmpty() && !t.optBoolean("closed"));
			page.add(map);
		}
		return new HashMap<>(Map.of("total_topic_num", topics.size(), "topics", page));
	}

	/** Private messages as the API sends them. */
	private static List<Object> messages(List<JSONObject> messages) throws Exception {
		List<Object> list = new ArrayList<>();
		for (JSONObject message : messages) {
			list.add(Map.of("msg_from", bytes(message.optString("author")), "msg_subject", bytes(message.optString("subject")),
					"text_body", bytes(message.optString("text")), "sent_date", date(message.optString("time"))));
		}
		return list;
	}

	/** The items, the latest first. */
	private static List<JSONObject> latest(JSONArray array) {
		List<JSONObject> items = each(array);
		items.sort(Comparator.comparing((JSONObject item) -> item.optString("time")).reversed());
		return items;
	}

	/** One more than the highest id in the data's list. */
	private String nextId(String list) {
		int max = 0;
		for (JSONObject item : each(data.optJSONArray(list))) {
			max = Math.max(max, item.optInt("id"));
		}
		return String.valueOf(max + 1);
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static <T> List<T> slice(List<T> items, Object start, Object last) {
		int from = Math.min((Integer) start, items.size());
		return items.subList(from, Math.max(from, Math.min((Integer) last + 1, items.size())));
	}

	/** The topic's author, then whoever replied, in order. */
	private static List<String> posters(JSONObject topic) {
		List<String> posters = new ArrayList<>();
		posters.add(topic.optString("author"));
		for (JSONObject reply : each(topic.optJSONArray("replies"))) {
			posters.add(reply.optString("author"));
		}
		return posters;
	}

	/** The last reply, or the topic itself when nobody replied. */
	private static JSONObject lastReply(JSONObject topic) {
		JSONArray replies = topic.optJSONArray("replies");
		return replies.length() == 0 ? topic : replies.optJSONObject(replies.length() - 1);
	}

	/** New to the user: active since the user's last visit. */
	private boolean isNew(JSONObject topic, String user) {
		return !user.isEmpty() && lastReply(topic).optString("time").compareTo(account(user).optString("last_visit")) > 0;
	}

	private Set<String> subscribed(String user) {
		return subscriptions.getOrDefault(user, new HashSet<>());
	}

	private JSONObject account(String name) {
		for (JSONObject account : each(data.optJSONArray("users"))) {
			if (account.optString("name").equals(name)) {
				return account;
			}
		}
		return null;
	}

	/** The user named in the call, else the signed-in one. */
	private static String named(Object name, String user) throws XmlRpcException {
		String named = text(name);
		if (named.isEmpty()) {
			signedIn(user);
			return user;
		}
		return named;
	}

	private static void signedIn(String user) throws XmlRpcException {
		if (user.isEmpty()) {
			throw new XmlRpcException("Sign in first");
		}
	}

	private static Map<String, Object> result(boolean success, String text) {
		Map<String, Object> map = new HashMap<>();
		map.put("result", success);
		map.put("result_text", bytes(text));
		return map;
	}

	private static List<JSONObject> each(JSONArray array) {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.optJSONObject(i));
		}
		return items;
	}

	private static List<String> strings(JSONArray array) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.optString(i));
		}
		return items;
	}

	private static Date date(String time) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(time);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}
}
