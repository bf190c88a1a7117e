/*
 * Runs the app's forum manager against a forum server started in this process on a free local
 * port, so each call travels as XML-RPC over real HTTP. A fresh server is started before each test
 * and stopped after it, so tokens and subscriptions changed on the server never carry over between
 * tests. The load helper fills the forum module step by step, and the tests check what the manager
 * returns for a guest, for a signed-in user and once the server stops answering.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.model.forum.StatisticsResponse;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.ApiResult;
import app.model.forum.ConversationPage;
import app.model.forum.ForumConversation;
import forumserver.ForumServer;

/** The forum manager against the forum server stand-in, called as the forum screens call it. */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
	private static final long FORUM = 1;
	private ForumServer server;
	private ApplicationContext app;
	private ForumManager forums;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer();
		// Port 0 lets the system pick any free port, and start returns the port actually bound, so
		// no fixed port has to be free.
		int port = server.start(0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// The server ignores the path, so only the host and port in this URL select it.
		app.moduleManager.getModule(FORUM).forumUrl = "http://127.0.0.1:" + port + "/mobiquo/mobiquo.php";
		forums = app.forumManager;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** As the account screen loads: a token, then a sign-in with the stored account, then the user. */
	private ForumModule load(String userName, String password) throws Exception {
		ForumModule module = forums.getForumModule(FORUM);
		app.preferences.setForumUserName(module, userName);
		app.preferences.setForumPassword(module, password);
		// Each step runs only while its result is missing, so a module that already has a user
		// keeps that user; a sign-out must clear userInfo first, as the first test does.
		if (module.token == null) {
			forums.loadToken(FORUM);
		}
		if (module.userInfo == null) {
			if (!forums.hasSession()) {
				forums.signIn(app.preferences.getForumUserName(module), app.preferences.getForumPassword(module));
			}
			forums.loadUserInfo(FORUM);
		}
		return module;
	}

	@Test
	public void signInChecksThePasswordAndSignOutLeavesAGuestToken() throws Exception {
		ForumModule module = load(null, null);
		assertFalse(module.isSignedIn());
		assertTrue(module.isSignUpEnabled());

		ActionResult wrong = forums.signIn("alice", "guess");
		assertFalse(wrong.success);
		assertEquals("Wrong user name or password", wrong.message);
		assertFalse(forums.hasSession());

		// The assertions below read the module object from the first load, so they hold only while
		// getForumModule returns that same instance.
		load("alice", "buckeye");
		assertTrue(module.isSignedIn() && forums.hasSession());
		assertEquals("alice", module.userInfo.userName);
		assertEquals("1", module.userInfo.userId);
		String signedInToken = module.token;

		// sign out as the account screen does
		module.userInfo = null;
		app.preferences.setForumUserName(module, null);
		app.preferences.setForumPassword(module, null);
		// The server issues a new token only when the token sent is missing or unknown, so the
		// differing token checked below shows that the signed-in token was not reused.
		assertTrue(forums.refreshToken(FORUM));
		forums.resetCache();
		assertEquals(null, app.preferences.getForumUserName(module));
		assertNotEquals(signedInToken, module.token);
		load(null, null);
		assertFalse(module.isSignedIn() || forums.hasSession());
		ApiResult<ConversationPage> conversations = forums.getConversations(FORUM, 0, 20);
		assertFalse(conversations.success);
		assertEquals("Sign in first", conversations.message);
	}

	@Test
	public void topicsArePagedAndSubscribingListsTheTopic() throws Exception {
		load(null, null);
		assertEquals("1", forums.getForum(FORUM, "11").parentId);
		assertTrue(forums.getForum(FORUM, "1").subOnly);
		// Pages of two, with the latest activity first: page 0 holds 105 and 104, page 1 holds the
		// remaining plain topic 103, and page 2 is empty; an empty mode keeps 102 and 101 out.
		assertEquals(List.of("105", "104"), ids(forums.getTopics(FORUM, "11", 0, 2, "")));
		assertEquals(List.of("103"), ids(forums.getTopics(FORUM, "11", 1, 2, "")));
		assertEquals(List.of(), ids(forums.getTopics(FORUM, "11", 2, 2, "")));
		assertEquals(List.of("102"), ids(forums.getTopics(FORUM, "11", 0, 2, "TOP")));
		List<TopicInfo> announcements = forums.getTopics(FORUM, "11", 0, 2, "ANN");
		assertEquals(List.of("101"), ids(announcements));
		assertEquals("Welcome to Game Day", announcements.get(0).title);
		// This proves the returned list can be changed; an unmodifiable list would throw here.
		announcements.add(0, new TopicInfo());

		ActionResult guest = forums.subscribeTopic(FORUM, "105");
		assertFalse(guest.success);
		assertEquals("Sign in first", guest.message);

		load("alice", "buckeye");
		// Alice is already subscribed to 103 from the seed data.
		assertEquals(List.of("103"), ids(forums.getSubscribedTopics(FORUM, 0, 20)));
		assertTrue(forums.subscribeTopic(FORUM, "105").success);
		// The order follows last activity, not the order of subscribing, so 105 comes ahead of
		// 103.
		assertEquals(List.of("105", "103"), ids(forums.getSubscribedTopics(FORUM, 0, 20)));
		assertTrue(forums.getTopics(FORUM, "11", 0, 2, "").get(0).isSubscribed);
		assertTrue(forums.unsubscribeTopic(FORUM, "103").success);
		assertEquals(List.of("105"), ids(forums.getSubscribedTopics(FORUM, 0, 20)));
		forums.refreshSubscribedForums(FORUM);
		assertEquals("Recruiting", forums.getSubscribedForums(FORUM).get(0).name);
	}

	@Test
	public void statisticsAndConversationsComeFromTheDataAndADownServerFails() throws Exception {
		load(null, null);
		ApiResult<StatisticsResponse> stats = forums.getStatistics(FORUM);
		assertTrue(stats.success);
		// Seed counts: 12 posts is each topic's author plus every reply; the one guest online is
		// the token that the guest load got.
		assertEquals(7, (int) stats.data.totalThreads);
		assertEquals(12, (int) stats.data.totalPosts);
		assertEquals(2, (int) stats.data.totalMembers);
		assertEquals(1, (int) stats.data.guestOnline);

		// A guest load leaves userInfo null, which is why this load goes on to sign bob in.
		load("bob", "scarlet");
		ApiResult<ConversationPage> page = forums.getConversations(FORUM, 0, 20);
		assertTrue(page.message, page.success);
		ForumConversation conversation = page.data.conversations.get(0);
		assertEquals("Tickets for Saturday", conversation.title);
		// Participants are keyed by user name, and the author field holds a name; texts arrive as
		// byte arrays because they travel base64-encoded.
		Map<?, ?> author = (Map<?, ?>) conversation.users.get(conversation.author);
		assertEquals("bob", new String((byte[]) author.get("username")));
		assertEquals("alice", new String((byte[]) ((Map<?, ?>) conversation.users.get("alice")).get("username")));

		server.stop();
		ApiResult<StatisticsResponse> down = forums.getStatistics(FORUM);
		assertFalse(down.success);
		assertTrue(down.message, down.message.contains("refused"));
		assertFalse(forums.signIn("bob", "scarlet").success);
		assertFalse(forums.refreshToken(FORUM));
		// Unlike the calls above, getTopics lets the refused connection escape as an exception
		// instead of returning a failed result.
		try {
			forums.getTopics(FORUM, "11", 0, 20, "");
			throw new AssertionError("no failure");
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("refused"));
		}
	}

	/**
	 * Keeps list order, so the assertions check order as well as content.
	 */
	private static List<String> ids(List<TopicInfo> topics) {
		List<String> ids = new ArrayList<>();
		for (TopicInfo topic : topics) {
			ids.add(topic.topicId);
		}
		return ids;
	}
}
