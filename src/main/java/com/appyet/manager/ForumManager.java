package com.appyet.manager;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.model.forum.StatisticsResponse;
import app.core.service.ForumService;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.ApiResult;
import app.core.util.ErrorLogger;
import app.model.forum.ConversationPage;
import app.model.forum.ForumMessage;

/**
 * Keeps each forum module's state and answers the forum screens from the module's server. Pages
 * count from 0. Calls that load state or return a list throw when the server call fails, with the
 * server's or the transport's message; calls that return a result report the failure in it.
 */
public class ForumManager {
	private final ApplicationContext context;
	private final Map<Long, ForumModule> modules = new ConcurrentHashMap<>();
	/** The user that each module's token is signed in as. */
	private final Map<Long, ForumModule.UserInfo> sessions = new ConcurrentHashMap<>();
	/**
	 * Pages of subscribed topics by "moduleId:page:pageSize", kept until the subscriptions change. The
	 * methods that read or change them are synchronized, so a page fetched before a change isn't kept.
	 */
	private final Map<String, List<TopicInfo>> subscribedTopics = new ConcurrentHashMap<>();
	private final Map<Long, List<ForumInfo>> subscribedForums = new ConcurrentHashMap<>();
	/**
	 * The module that the last call named. hasSession and signIn take no module id: the screens call
	 * them right after loading their module.
	 */
	private volatile ForumModule current;

	public ForumManager(ApplicationContext context) {
		this.context = context;
	}

	/** The module's forum state, made on first use with the forum address from the settings file. */
	public ForumModule getForumModule(long moduleId) {
		ForumModule module = modules.get(moduleId);
		if (module == null) {
			Module settings = context.moduleManager.getModule(moduleId);
			if (settings == null) {
				return null;
			}
			module = new ForumModule();
			module.id = moduleId;
			module.url = settings.forumUrl;
			modules.put(moduleId, module);
		}
		current = module;
		return module;
	}

	public void loadToken(long moduleId) throws Exception {
		loadConfig(moduleId);
	}

	/**
	 * Loads the server's config, which carries the token: the same one while the server knows it,
	 * else a new guest one.
	 */
	public void loadConfig(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		Map<String, Object> config = data(new ForumService(module).getConfig());
		String token = (String) config.get("token");
		if (!token.equals(module.token)) {
			sessions.remove(moduleId);
		}
		module.token = token;
		module.config = config;
	}

	/** Whether the current module's token is signed in. */
	public boolean hasSession() {
		ForumModule module = current;
		return module != null && sessions.containsKey(module.id);
	}

	/** Binds the current module's token to the user; without a stored account it fails at once. */
	public ActionResult signIn(String userName, String password) {
		ForumModule module = current;
		ActionResult result = new ActionResult();
		if (module == null || TextUtils.isEmpty(userName)) {
			result.message = "No account to sign in with";
			return result;
		}
		ApiResult<ForumModule.UserInfo> login = new ForumService(module).login(userName, password);
		if (login.success) {
			sessions.put(module.id, login.data);
		}
		result.success = login.success;
		result.message = login.message;
		return result;
	}

	/** Registers a new user on the module's forum; signing in is a separate step. */
	public ActionResult signUp(long moduleId, String userName, String email, String password) {
		return service(moduleId).register(userName, password, email);
	}

	/** Sets the module's user to the one its token is signed in as, or null for a guest. */
	public void loadUserInfo(long moduleId) {
		getForumModule(moduleId).userInfo = sessions.get(moduleId);
	}

	/**
	 * Ends the module's session on the server and fetches a fresh guest token. The session is
	 * forgotten first, so a screen that loads meanwhile sees a guest.
	 */
	public boolean refreshToken(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		sessions.remove(moduleId);
		module.userInfo = null;
		if (module.token != null) {
			new ForumService(module).logout();
		}
		module.token = null;
		try {
			loadConfig(moduleId);
			return true;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	/** Forgets what depends on the user: forum trees and subscriptions. */
	public void resetCache() {
		subscribedTopics.clear();
		subscribedForums.clear();
		for (ForumModule module : modules.values()) {
			module.forums = null;
		}
	}

	/** The forum with that id, loading the module's forum tree if needed; null if there is none. */
	public ForumInfo getForum(long moduleId, String forumId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		if (module.forums == null) {
			module.forums = data(new ForumService(module).getForums());
		}
		for (ForumInfo forum : module.forums) {
			if (forum.id.equals(forumId)) {
				return forum;
			}
		}
		return null;
	}

	/** kind: "TOP" for stickies, "ANN" for announcements, "" for the forum's other topics. */
	public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String kind) throws Exception {
		return data(service(moduleId).getTopics(forumId, page * pageSize, last(page, pageSize), kind));
	}

	public synchronized List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		String key = moduleId + ":" + page + ":" + pageSize;
		List<TopicInfo> topics = subscribedTopics.get(key);
		if (topics == null) {
			topics = data(service(moduleId).getSubscribedTopics(page * pageSize, last(page, pageSize)));
			subscribedTopics.put(key, topics);
		}
		return new ArrayList<>(topics);
	}

	public synchronized void clearSubscribedTopics(long moduleId) {
		subscribedTopics.keySet().removeIf(key -> key.startsWith(moduleId + ":"));
	}

	public void refreshSubscribedForums(long moduleId) throws Exception {
		subscribedForums.put(moduleId, data(service(moduleId).getSubscribedForums()));
	}

	public List<ForumInfo> getSubscribedForums(long moduleId) {
		return subscribedForums.get(moduleId);
	}

	/** Topics the user started or replied to; with no user name, the signed-in user's. */
	public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
		return data(service(moduleId).getParticipatedTopics(userName, userId, page * pageSize, last(page, pageSize)));
	}

	public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return data(service(moduleId).getUnreadTopics(page * pageSize, last(page, pageSize)));
	}

	public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return data(service(moduleId).getLatestTopics(page * pageSize, last(page, pageSize)));
	}

	public ApiResult<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) {
		return service(moduleId).getUserTopics(userName, userId);
	}

	public ApiResult<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
		return service(moduleId).getUserReplyPosts(userName, userId);
	}

	public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return data(service(moduleId).searchTopics(query, page * pageSize, last(page, pageSize)));
	}

	public synchronized ActionResult subscribeTopic(long moduleId, String topicId) {
		ActionResult result = service(moduleId).subscribeTopic(topicId);
		clearSubscribedTopics(moduleId);
		return result;
	}

	public synchronized ActionResult unsubscribeTopic(long moduleId, String topicId) {
		ActionResult result = service(moduleId).unsubscribeTopic(topicId);
		clearSubscribedTopics(moduleId);
		return result;
	}

	public ApiResult<StatisticsResponse> getStatistics(long moduleId) {
		return service(moduleId).getBoardStat();
	}

	public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
		return service(moduleId).getConversations(page * pageSize, last(page, pageSize));
	}

	/** The messages of the conversation, or with no conversation id the user's inbox. */
	public ApiResult<List<ForumMessage>> getMessages(long moduleId, String conversationId, int page, int pageSize) {
		ForumService service = service(moduleId);
		return conversationId == null ? service.getInbox(page * pageSize, last(page, pageSize))
				: service.getConversation(conversationId, page * pageSize, last(page, pageSize));
	}

	public ActionResult newConversation(long moduleId, List<String> recipients, String subject, String body) {
		return service(moduleId).newConversation(recipients, subject, body);
	}

	public ActionResult newTopic(long moduleId, String forumId, String subject, String body) {
		return service(moduleId).newTopic(forumId, subject, body);
	}

	public ApiResult<List<ForumModule.UserInfo>> getOnlineUsers(long moduleId) {
		return service(moduleId).getOnlineUsers();
	}

	private ForumService service(long moduleId) {
		return new ForumService(getForumModule(moduleId));
	}

	private static int last(int page, int pageSize) {
		return (page + 1) * pageSize - 1;
	}

	private static <T> T data(ApiResult<T> result) throws Exception {
		if (!result.success) {
			throw new Exception(result.message);
		}
		return result.data;
	}
}
