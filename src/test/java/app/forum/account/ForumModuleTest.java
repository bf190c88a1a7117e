/*
 * Drives the forum module of MainActivity under Robolectric against a ForumServer that is started
 * on a local port before each test and stopped after it. Each test opens the module from the home
 * page, moves through its bottom-bar tabs, browse screens and topic lists, and checks what the
 * fragments and views hold. Loads run on background threads, so waitFor alternates advancing the
 * main looper with short real sleeps until a condition holds. The helper find returns the newest
 * fragment of a type across nested fragment managers. open must run first, because tab, topicTab
 * and find all use the activity it sets.
 */
package app.forum.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.MainActivityTest;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.ohio.state.football.news.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.config.types.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import forumserver.ForumServer;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

/** The forum module of MainActivity against the forum server stand-in, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ForumModuleTest {
	/**
	 * Module id used both with moduleManager and with forumManager to reach the same forum module.
	 */
	private static final long FORUM = 1;
	/**
	 * Child indexes in app.bottomBar that tab clicks. topicTab pairs each one with the DisplayMode
	 * its topic list is expected to take.
	 */
	static final int SUBSCRIBED = 1, UNREAD = 2, TIMELINE = 3, PARTICIPATED = 4, ACCOUNT = 5;
	ForumServer server;
	ApplicationContext app;
	MainActivity activity;
	String site;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer();
		// The port returned by start(0) becomes part of site. Every expected topic link is then
		// built from this prefix.
		site = "http://127.0.0.1:" + server.start(0) + "/";
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Set on the module before open builds the activity, so the module's requests go to this
		// test's server.
		app.moduleManager.getModule(FORUM).forumUrl = site + "mobiquo/mobiquo.php";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void browsingOpensSubForumsThenTopicsWithAnnouncementsAndStickiesOnTopAndBackReturns() throws Exception {
		ForumTopicFragment topics = openGameDay(null);
		assertEquals(Arrays.asList("Welcome to Game Day", "Game thread rules", "Tailgate spots", "Week 2 preview",
				"Week 1 preview"), titles(topics));
		// getView with a null convertView builds a fresh row for the adapter position, whether or
		// not that row is on screen. Positions 0 and 1 are the first two titles asserted above.
		View announcement = topics.adapter.getView(0, null, topics.listView);
		assertEquals(View.VISIBLE, announcement.findViewById(R.id.topic_ann).getVisibility());
		View sticky = topics.adapter.getView(1, null, topics.listView);
		assertEquals(View.VISIBLE, sticky.findViewById(R.id.topic_sticky).getVisibility());

		// Each back press pops one level: first the topic list, then Football's sub-forums
		// (forumId "1"), leaving the top-level forums.
		activity.onBackPressed();
		idle();
		assertNull(find(ForumTopicFragment.class));
		assertEquals("1", find(ForumBrowseFragment.class).forumId);
		activity.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Football", "Off Topic"), forumNames(find(ForumBrowseFragment.class)));
		activity.onBackPressed();
		idle();
		// The third back press leaves the module, and the hidden bottom bar shows the app is back
		// outside it.
		assertEquals(View.GONE, app.bottomBar.getVisibility());
	}

	@Test
	public void scrollingUpSlidesTheBarsAwayOverTheListAndScrollingDownOrBackBringsThemBack() throws Exception {
		ForumTopicFragment topics = openGameDay(null);
		// the topic list lies under the toolbar, the forum list below it
		waitFor(() -> top(topics.listView) == top(activity.toolbar));
		// Called directly as the end of a scroll gesture. UP moves the toolbar up by its height
		// (-height) and the bottom bar down by its height.
		topics.onUpOrCancelMotionEvent(ScrollState.UP);
		waitFor(() -> activity.toolbar.getTranslationY() == -activity.toolbar.getHeight()
				&& app.bottomBar.getTranslationY() == app.bottomBar.getHeight());
		topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
		waitFor(() -> activity.isToolbarShown() && app.bottomBar.getTranslationY() == 0);
		topics.onUpOrCancelMotionEvent(ScrollState.UP);
		// Only a partial slide of the bottom bar is required here, so the back press below happens
		// while the bars are still hidden or moving.
		waitFor(() -> !activity.isToolbarShown() && app.bottomBar.getTranslationY() > 0);
		activity.onBackPressed();
		waitFor(() -> activity.isToolbarShown() && app.bottomBar.getTranslationY() == 0);
		// Once the bars are back, the browse list starts exactly at the toolbar's bottom edge.
		assertEquals(top(activity.toolbar) + activity.toolbar.getHeight(), top(find(ForumBrowseFragment.class).listView));
	}

	/**
	 * The view's y position in the window, which is the second element that getLocationInWindow
	 * fills.
	 */
	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	@Test
	public void openingATopicShowsItsPageOnTheForumSite() throws Exception {
		ForumTopicFragment topics = openGameDay(null);
		// List positions count the header rows, so headerCount + 4 is adapter item 4, "Week 1
		// preview" in the order asserted by the first test.
		topics.listView.performItemClick(null, topics.headerCount + 4, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Topic links take the form site + "showthread.php?" + topic id + "-" + slug. Here 103 is
		// the id of Week 1 preview.
		assertEquals(site + "showthread.php?103-week-1-preview", view.getDataString());
	}

	@Test
	public void topicListLoadsTheNextPageWhenScrolledToItsEndAndPagesAgainAfterARefresh() throws Exception {
		open(null, null);
		// pages of two topics, so the forum's seven topics take four pages
		pagesOf(2);
		tab(TIMELINE);
		ForumTopicFragment topics = find(ForumTopicFragment.class);
		// The second pass checks that paging starts over after onRefresh and reaches the same
		// final state.
		for (int load = 0; load < 2; load++) {
			waitFor(() -> {
				// Each poll scrolls near the current end, so every newly arrived page triggers the
				// next one until hasMore turns false.
				topics.listView.setSelection(topics.listView.getCount() - 2);
				return !topics.hasMore && !topics.loading;
			});
			assertEquals(Arrays.asList("Tailgate spots", "Week 2 preview", "Favourite stadium food", "Commit tracker",
					"Week 1 preview", "Game thread rules", "Welcome to Game Day"), titles(topics));
			// With seven topics at two per page the load takes four pages, and the fragment's page
			// counter ends at 3.
			assertEquals(3, topics.page);
			// The footer is the loading row. It is gone once no more pages remain, and onRefresh
			// puts it back at once, before any load completes.
			assertEquals(0, topics.listView.getFooterViewsCount());
			topics.onRefresh();
			assertEquals(1, topics.listView.getFooterViewsCount());
		}
	}

	@Test
	public void aLaterPageThatFailsLeavesTheTopicsShownAndTheLoadingRowTakesNoTap() throws Exception {
		open("alice", "buckeye");
		// pages of three, so the first fills the screen and the next waits for a scroll
		pagesOf(3);
		ForumTopicFragment topics = topicTab(UNREAD, DisplayMode.Unread);
		// Requests from now on carry a token that the server refuses, so the load of the second
		// page fails.
		app.forumManager.getForumModule(FORUM).token = "expired";
		waitFor(() -> {
			topics.listView.setSelection(topics.listView.getCount() - 2);
			return activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast());
		});
		// Only the first page of three topics remains after the failure, and the list stays
		// visible.
		assertEquals(Arrays.asList("Tailgate spots", "Week 2 preview", "Favourite stadium food"), titles(topics));
		assertEquals(View.VISIBLE, topics.listView.getVisibility());
		// The last position is the loading row. A real touch on it must not start any activity.
		tapRow(topics.listView, topics.listView.getCount() - 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pullingTheListDownReloadsIt() throws Exception {
		open("alice", "buckeye");
		ForumTopicFragment topics = topicTab(SUBSCRIBED, DisplayMode.Subscribed);
		assertEquals(Arrays.asList("Recruiting", "Week 1 preview"), titles(topics));
		// Subscribing through forumManager bypasses the UI, so the list shows the new topics only
		// after the reload below.
		assertTrue(app.forumManager.subscribeTopic(FORUM, "104").success);
		assertTrue(app.forumManager.subscribeTopic(FORUM, "105").success);
		// The layout's state during a pull is set by hand before onRefresh is called, as the
		// layout would call it.
		topics.swipeRefresh.setRefreshing(true);
		topics.onRefresh();
		waitFor(() -> titles(topics).contains("Tailgate spots"));
		assertEquals(Arrays.asList("Recruiting", "Tailgate spots", "Week 2 preview", "Week 1 preview"), titles(topics));

		// a pull is taken only while the list shows its top; the layout then calls onRefresh
		topics.listView.setSelection(topics.headerCount + 1);
		idle();
		assertTrue(topics.swipeRefresh.canChildScrollUp());
		topics.listView.setSelection(0);
		idle();
		assertFalse(topics.swipeRefresh.canChildScrollUp());
		// A further second of looper time shows that the earlier reload has ended and cleared the
		// spinner.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(topics.swipeRefresh.isRefreshing());
	}

	@Test
	public void subscribedUnreadTimelineAndParticipatedListTheSignedInUsersTopics() throws Exception {
		open("alice", "buckeye");
		assertEquals(Arrays.asList("Recruiting", "Week 1 preview"), titles(topicTab(SUBSCRIBED, DisplayMode.Subscribed)));
		assertEquals(Arrays.asList("Tailgate spots", "Week 2 preview", "Favourite stadium food", "Commit tracker"),
				titles(topicTab(UNREAD, DisplayMode.Unread)));
		// Timeline holds all seven topics of the forum, which the TIMELINE paging test lists by
		// title.
		assertEquals(7, titles(topicTab(TIMELINE, DisplayMode.Timeline)).size());
		assertEquals(Arrays.asList("Week 2 preview", "Favourite stadium food", "Commit tracker", "Week 1 preview",
				"Game thread rules", "Welcome to Game Day"), titles(topicTab(PARTICIPATED, DisplayMode.Participated)));
	}

	@Test
	public void contextMenuSubscribesAndSharesThePressedTopic() throws Exception {
		ForumTopicFragment topics = openGameDay("alice");
		// List position of adapter item 3, "Week 2 preview" (topic 104), counted past the header
		// rows.
		int week2 = topics.headerCount + 3;
		// Scrolls the row on screen so that getVisibleChildView below can return its view.
		topics.listView.setSelection(week2);
		idle();
		assertTrue(topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, week2)));
		// The subscription runs in the background. The server then lists 104 ahead of the already
		// subscribed 103.
		waitFor(() -> subscribedIds().equals(Arrays.asList("104", "103")));
		idle();
		assertEquals(View.VISIBLE, topics.getVisibleChildView(week2).findViewById(R.id.subscribe_icon).getVisibility());
		topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, week2));
		waitFor(() -> subscribedIds().equals(Arrays.asList("103")));

		topics.onContextItemSelected(contextItem(R.id.menu_share, week2));
		// Sharing goes through a chooser, and the actual share intent is carried in its
		// EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Week 2 preview", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Week 2 preview\n\n" + site + "showthread.php?104-week-2-preview", share.getStringExtra(Intent.EXTRA_TEXT));

		// a subscribe refused after the list was left leaves the topic as it was, and shows nothing
		ForumItem topic = topics.adapter.getItem(week2 - topics.headerCount);
		app.forumManager.getForumModule(FORUM).token = "expired";
		// While the test holds the server's monitor the request gets no answer, so back is pressed
		// before the refusal arrives. The loop waits up to 5 s for the toggle to mark the topic
		// subscribed first.
		synchronized (server) {
			topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, week2));
			activity.onBackPressed();
			idle();
			for (int i = 0; i < 500 && !topic.isSubscribed; i++) { // the request is on its way
				Thread.sleep(10);
			}
		}
		// After the lock is released the refused answer must put the flag back. Because the
		// fragment is no longer added, no error toast may appear.
		waitFor(() -> !topic.isSubscribed);
		assertFalse(topics.isAdded());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void accountCardShowsGuestRowsThenTheUsersRowsAfterRefresh() throws Exception {
		open(null, null);
		tab(ACCOUNT);
		ForumAccountFragment account = find(ForumAccountFragment.class);
		waitFor(() -> account.accountCard.getVisibility() == View.VISIBLE);
		assertEquals("Account", headerTitle(account.accountCard));
		assertEquals(Arrays.asList("Sign in", "Sign up"), rowLabels(account.accountCard));

		ForumModule module = app.forumManager.getForumModule(FORUM);
		// Credentials are stored directly in preferences. The toolbar refresh then reloads the
		// card as the signed-in user.
		app.preferences.setForumUserName(module, "alice");
		app.preferences.setForumPassword(module, "buckeye");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> "alice".equals(headerTitle(account.accountCard)));
		assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rowLabels(account.accountCard));
	}

	@Test
	public void forumCardRowsOpenPeopleAndStatistics() throws Exception {
		open(null, null);
		tab(ACCOUNT);
		ForumAccountFragment account = find(ForumAccountFragment.class);
		waitFor(() -> account.forumCard.getVisibility() == View.VISIBLE);
		assertEquals("Forum", headerTitle(account.forumCard));
		assertEquals(Arrays.asList("People", "Statistics"), rowLabels(account.forumCard));
		// Row 1 is Statistics. The activity is started from the application context, so the intent
		// is read from the application's shadow.
		rows(account.forumCard).getChildAt(1).performClick();
		Intent statistics = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
		assertEquals(FORUM, statistics.getLongExtra("ARG_MODULE_ID", 0));
	}

	/** Opens the forum module from the home page, with the given stored account (none when null). */
	void open(String userName, String password) throws Exception {
		ForumModule module = app.forumManager.getForumModule(FORUM);
		app.preferences.setForumUserName(module, userName);
		app.preferences.setForumPassword(module, password);
		activity = MainActivityTest.start();
		// frames only as the clock is advanced, so endless animations (the refresh spinner) can't hold idle()
		ShadowChoreographer.setPaused(true);
		MainActivityTest.tap(activity, "Fan Forum");
		// The module is ready once the bottom bar has one child per entry in
		// ForumModuleFragment.TABS.
		waitFor(() -> app.bottomBar.getChildCount() == ForumModuleFragment.TABS.length);
	}

	/** Browse: Football, then its sub-forum Game Day. */
	ForumTopicFragment openGameDay(String user) throws Exception {
		// A password is stored only when a user name is given.
		open(user, user == null ? null : "buckeye");
		waitFor(() -> find(ForumBrowseFragment.class).forums != null);
		ForumBrowseFragment top = find(ForumBrowseFragment.class);
		assertEquals(Arrays.asList("Football", "Off Topic"), forumNames(top));
		top.listView.performItemClick(null, 0, 0);
		// find returns the fragment added last, so the condition also waits for a new browse
		// fragment rather than accepting the old one.
		waitFor(() -> find(ForumBrowseFragment.class).forums != null && find(ForumBrowseFragment.class) != top);
		ForumBrowseFragment football = find(ForumBrowseFragment.class);
		assertEquals(Arrays.asList("Game Day", "Recruiting"), forumNames(football));
		football.listView.performItemClick(null, 0, 0);
		// A non-null adapter together with loading false means the first page of topics has
		// arrived.
		waitFor(() -> find(ForumTopicFragment.class).adapter != null && !find(ForumTopicFragment.class).loading);
		return find(ForumTopicFragment.class);
	}

	/** Topic lists opened from now on load pages of size topics. */
	void pagesOf(int size) {
		// Recursive registration (true) also reaches fragments in nested child managers. pageSize
		// is set as each topic fragment is created.
		activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
				if (f instanceof ForumTopicFragment) {
					((ForumTopicFragment) f).pageSize = size;
				}
			}
		}, true);
	}

	void tab(int index) {
		app.bottomBar.getChildAt(index).performClick();
		idle();
	}

	ForumTopicFragment topicTab(int index, DisplayMode mode) throws Exception {
		tab(index);
		// The previous tab's fragment may still be what find returns, so the condition also checks
		// the display mode.
		waitFor(() -> find(ForumTopicFragment.class).displayMode == mode && find(ForumTopicFragment.class).adapter != null
				&& !find(ForumTopicFragment.class).loading);
		return find(ForumTopicFragment.class);
	}

	/**
	 * Subscribed topic ids in server order. A failure adds the exception text instead, so the
	 * comparisons in waitFor stay false rather than throwing.
	 */
	private List<String> subscribedIds() {
		List<String> ids = new ArrayList<>();
		try {
			for (TopicInfo topic : app.forumManager.getSubscribedTopics(FORUM, 0, 20)) {
				ids.add(topic.topicId);
			}
		} catch (Exception ex) {
			ids.add(ex.toString());
		}
		return ids;
	}

	/**
	 * A menu item whose menu info carries the list position, which is what a long press on that
	 * row would supply to onContextItemSelected.
	 */
	private static MenuItem contextItem(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/**
	 * Forum-type items give their forumName, so sub-forum rows such as "Recruiting" appear among
	 * topic titles.
	 */
	static List<String> titles(ForumTopicFragment topics) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < topics.adapter.getCount(); i++) {
			ForumItem item = topics.adapter.getItem(i);
			titles.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.title);
		}
		return titles;
	}

	private static List<String> forumNames(ForumBrowseFragment browse) {
		List<String> names = new ArrayList<>();
		browse.forums.forEach(forum -> names.add(forum.name));
		return names;
	}

	/**
	 * The card's first child holds the row list as its second child.
	 */
	static LinearListView rows(CardViewNative card) {
		return (LinearListView) ((ViewGroup) card.getChildAt(0)).getChildAt(1);
	}

	static List<String> rowLabels(CardViewNative card) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < rows(card).getChildCount(); i++) {
			labels.add(((TextView) rows(card).getChildAt(i).findViewById(R.id.row_label)).getText().toString());
		}
		return labels;
	}

	static String headerTitle(CardViewNative card) {
		return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
	}

	/** The fragment of that type added last, searched through every nested fragment manager. */
	<T extends Fragment> T find(Class<T> type) {
		return find(activity.getSupportFragmentManager(), type);
	}

	/**
	 * Later matches replace earlier ones, and a match nested inside a fragment replaces that
	 * fragment. Child managers are searched only for added fragments.
	 */
	private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
		T found = null;
		for (Fragment fragment : manager.getFragments()) {
			if (type.isInstance(fragment)) {
				found = type.cast(fragment);
			}
			T inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
			if (inner != null) {
				found = inner;
			}
		}
		return found;
	}

	static void idle() {
		// Advances the main looper by 100 ms of its clock, running what falls due in that time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until a request has reached the stand-in, which answers none while the test holds it. */
	static void awaitHeldRequest() throws InterruptedException {
		// Polls every thread's stack for a frame in ForumServer.answer, up to 1000 times 10 ms,
		// and returns after that even if none is seen.
		for (int i = 0; i < 1000 && Thread.getAllStackTraces().values().stream()
				.noneMatch(trace -> Arrays.toString(trace).contains("ForumServer.answer")); i++) {
			Thread.sleep(10);
		}
	}

	/** Taps the list's row at position as a finger does. */
	static void tapRow(ListView list, int position) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same instant at the row's centre, followed by a second of looper time
		// so the posted click can run.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets the main thread and the background tasks run until done holds (at most 10 s). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms looper time plus 10 ms real sleep, which lets background
		// threads deliver results between rounds. The final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 500 && !holds(done); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(holds(done));
	}

	/**
	 * A RuntimeException counts as not yet, for example a null pointer while find still returns no
	 * fragment.
	 */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
