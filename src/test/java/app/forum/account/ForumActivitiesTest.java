/*
 * Drives the forum screens under Robolectric as a user would: each test opens the forum through
 * the shared ForumModuleTest helper, taps a card row, menu item or list item, starts the Activity
 * that the tap asked for, and checks the texts, toasts, stored account and results it produces. A
 * local forum server runs around every test. The private helpers chain together: accountRow opens
 * the forum, finds a row by its label and starts the requested screen, and returnResult then feeds
 * a form's result back to the screen that started it. Checks that depend on a load poll with
 * waitFor.
 */
package app.forum.account;

import static app.forum.account.ForumModuleTest.rowLabels;
import static app.forum.account.ForumModuleTest.rows;
import static app.forum.account.ForumModuleTest.titles;
import static app.forum.account.ForumModuleTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.forum.ForumActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.ohio.state.football.news.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import app.core.config.types.DisplayMode;
import app.core.data.forum.ForumModule;
import it.gmariotti.cardslib.library.view.CardViewNative;

/** The forum's screens, opened from the account card or the topic list as a user does, against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumActivitiesTest {
	/**
	 * JUnit makes a new instance for every test method, so each test gets its own helper, server
	 * and activity.
	 */
	private final ForumModuleTest forum = new ForumModuleTest();

	/**
	 * Every test below loads the forum from this server, so it has to be up before the test body
	 * runs.
	 */
	@Before
	public void startServer() throws Exception {
		forum.startServer();
	}

	@After
	public void stopServer() {
		forum.stopServer();
	}

	/**
	 * A wrong password must keep the form open and show the server's message; the right one
	 * finishes with RESULT_OK, stores the password and swaps the card to its signed-in rows.
	 */
	@Test
	public void signInRefusesAWrongPasswordThenTheCardShowsTheUser() throws Exception {
		// A null user opens the forum as a guest; the Sign in row starts its form for a result
		// with request code 3.
		ForumSignInActivity signIn = accountRow(null, "Sign in", 3, ForumSignInActivity.class);
		signIn.userName.setText("alice");
		signIn.password.setText("wrong");
		signIn.button.performClick();
		// The button re-enables once the failed call returns, which marks when the toast can be
		// checked.
		waitFor(() -> signIn.button.isEnabled());
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());
		signIn.password.setText("buckeye");
		signIn.button.performClick();
		// Waits for the form to finish with RESULT_OK, then delivers that result to the main
		// activity, which reloads the account card.
		returnResult(signIn, Activity.RESULT_OK, forum.activity);
		assertEquals("buckeye", forum.app.preferences.getForumPassword(module()));
		assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), accountRows("alice"));
		// back leaves the reloaded forum for the home page alone
		forum.activity.getOnBackPressedDispatcher().onBackPressed();
		// Lets the back press's work run before the fragments are counted.
		ForumModuleTest.idle();
		assertEquals(1, forum.activity.getSupportFragmentManager().getFragments().size());
	}

	/**
	 * A taken name shows the server's toast and keeps the form open; a free name registers, signs
	 * in and returns RESULT_OK, which the new user's rows confirm.
	 */
	@Test
	public void signUpRefusesATakenNameThenRegistersAndSignsIn() throws Exception {
		ForumSignUpActivity signUp = accountRow(null, "Sign up", 7, ForumSignUpActivity.class);
		signUp.userName.setText("bob");
		signUp.email.setText("carol@example.com");
		signUp.password.setText("secret");
		signUp.button.performClick();
		waitFor(() -> signUp.button.isEnabled());
		assertEquals("That user name is taken", ShadowToast.getTextOfLatestToast());
		// Only the name changes here; the email and password stay filled in from the first
		// attempt.
		signUp.userName.setText("carol");
		signUp.button.performClick();
		returnResult(signUp, Activity.RESULT_OK, forum.activity);
		assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), accountRows("carol"));
	}

	@Test
	public void signOutAsksFirstAndNoKeepsTheUser() throws Exception {
		// Opens the forum already signed in, so the card starts with the four signed-in rows.
		forum.open("alice", "buckeye");
		forum.tab(ForumModuleTest.ACCOUNT);
		// Choosing No must change nothing: the stored user name and the rows both stay.
		signOutDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ForumModuleTest.idle();
		assertEquals("alice", forum.app.preferences.getForumUserName(module()));
		assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), accountRows("alice"));

		// Confirming drops the card back to the guest rows and clears the stored user name.
		signOutDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Sign in", "Sign up"), accountRows("Account"));
		assertNull(forum.app.preferences.getForumUserName(module()));
	}

	@Test
	public void searchFromTheTopicListShowsTheMatchingTopicsAndOpensOne() throws Exception {
		forum.open(null, null);
		ForumTopicFragment topics = forum.topicTab(ForumModuleTest.TIMELINE, DisplayMode.Timeline);
		// Passing true submits the query, which starts ForumSearchActivity rather than filtering
		// the list in place.
		topics.searchView.setQuery("preview", true);
		ForumSearchActivity search = start(shadowOf(forum.app).getNextStartedActivity(), ForumSearchActivity.class);
		ForumTopicFragment results = topicsOf(search);
		assertEquals(Arrays.asList("Week 2 preview", "Week 1 preview"), titles(results));
		// List positions count the header rows first, so headerCount + 1 is the second result, the
		// Week 1 topic.
		results.listView.performItemClick(null, results.headerCount + 1, 0);
		// A topic opens as an intent carrying its thread's address on the forum site, not as an
		// in-app screen.
		assertEquals(forum.site + "showthread.php?103-week-1-preview", shadowOf(search).getNextStartedActivity().getDataString());
	}

	@Test
	public void statisticsShowTheForumsCounts() throws Exception {
		forum.open(null, null);
		ForumStatisticsActivity statistics = forumRow("Statistics", ForumStatisticsActivity.class);
		CardViewNative card = statistics.findViewById(R.id.card_statistics_stats);
		// The card stays hidden until the statistics load, so its visibility marks that the rows
		// are filled.
		waitFor(() -> card.getVisibility() == View.VISIBLE);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < rows(card).getChildCount(); i++) {
			View row = rows(card).getChildAt(i);
			rows.add(text(row, R.id.row_label) + " " + text(row, R.id.row_value));
		}
		// One guest is online because the browse tab took a guest token before this screen opened
		// (see forumRow).
		assertEquals(Arrays.asList("Topics 7", "Posts 12", "Members 2", "Active members 2", "Online 1", "Guests online 1"), rows);
		// on the theme's dark red bar the refresh icon is white; the toolbar takes its menu on a frame
		ShadowChoreographer.setPaused(false);
		// With the choreographer running again, idling lets the frame that builds the toolbar menu
		// run.
		ForumModuleTest.idle();
		ColorStateList tint = ReflectionHelpers.getField(((Toolbar) statistics.findViewById(R.id.toolbar)).getMenu()
				.findItem(R.id.menu_refresh).getIcon().getConstantState(), "mTint");
		assertEquals(Color.WHITE, tint.getDefaultColor());
	}

	@Test
	public void conversationsListTheUsersAndOpenOneWithItsMessages() throws Exception {
		ForumConversationActivity conversations = conversations();
		((ListView) conversations.findViewById(R.id.list)).performItemClick(null, 1, 0);
		// The tap at list position 1 opens adapter item 0, "Tickets for Saturday", so the list
		// carries one header row ahead of the conversations.
		ForumMessageActivity messages = start(shadowOf(conversations).getNextStartedActivity(), ForumMessageActivity.class);
		assertEquals("Tickets for Saturday", messages.getTitle().toString());
		// text2 of each row holds a message body, in conversation order.
		assertEquals(Arrays.asList("I have two spare tickets.", "I'll take them!"), lines(messages, android.R.id.text2));
	}

	@Test
	public void messagesRowOpensTheUsersInbox() throws Exception {
		// The Messages row opens the same message screen used for a conversation, here titled
		// Messages and showing the inbox.
		ForumMessageActivity inbox = accountRow("alice", "Messages", -1, ForumMessageActivity.class);
		assertEquals("Messages", inbox.getTitle().toString());
		assertEquals(Arrays.asList("Bring the grill."), lines(inbox, android.R.id.text2));
	}

	@Test
	public void conversationsLoadTheNextPageAtTheEndOfTheListAndAgainAfterARefresh() throws Exception {
		// Only the intent is kept from this first screen; the screen under test is built afresh
		// below.
		Intent intent = conversations().getIntent();
		// A second conversation makes two pages at one row per page; it lands first, which pushes
		// "Tickets for Saturday" to item 1.
		assertTrue(forum.app.forumManager.newConversation(1, Arrays.asList("bob"), "Parking", "Where do we meet?").success);
		ActivityController<ForumConversationActivity> controller = Robolectric.buildActivity(ForumConversationActivity.class, intent);
		// The page size is set as the fragment is created, ahead of setup() starting its first
		// load, so every page holds one conversation.
		controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
				((ForumConversationBoxFragment) f).pageSize = 1;
			}
		}, false);
		// Kept so the session can be restored after the expired-token phase.
		String token = module().token;
		synchronized (forum.server) { // the stand-in answers the first page only once the session is gone
			controller.setup();
			// Waits for the first page's request to arrive before the token is swapped, so only
			// the later page requests carry the expired token.
			ForumModuleTest.awaitHeldRequest();
			module().token = "expired";
		}
		ForumConversationActivity conversations = controller.get();
		ListView list = conversations.findViewById(R.id.list);
		// Selecting the last row asks for the next page; the poll repeats until that load fails
		// with the sign-in message.
		waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return "Sign in first".equals(ShadowToast.getTextOfLatestToast());
		});
		// the failed page leaves the first on screen, and the loading row takes no tap
		assertEquals(View.VISIBLE, list.getVisibility());
		// Only the first page's single conversation reached the adapter; the last list row is the
		// loading row.
		assertEquals(1, box(conversations).adapter.getCount());
		ForumModuleTest.tapRow(list, list.getCount() - 1);

		// With the working token back, paging can run to the end.
		module().token = token;
		// Two passes: the first pages on from the failure, the second pages again after a menu
		// refresh, so both paths must reach the last page.
		for (int load = 0; load < 2; load++) {
			waitFor(() -> {
				// Two conversations at one per page make two pages, so hasMore turns false only
				// after the second page loads.
				list.setSelection(list.getCount() - 2);
				return !box(conversations).hasMore;
			});
			// Item 1 is the older conversation, behind the one created above.
			assertEquals("Tickets for Saturday", box(conversations).adapter.getItem(1).title);
			// Refresh reloads the list from its first page, ready for the second pass.
			shadowOf(conversations).clickMenuItem(R.id.menu_refresh);
		}
	}

	@Test
	public void aNewConversationAppearsInTheListAfterSending() throws Exception {
		ForumConversationActivity conversations = conversations();
		shadowOf(conversations).clickMenuItem(R.id.menu_new_conversation);
		// The menu item starts the compose form for a result with request code 8.
		IntentForResult request = shadowOf(conversations).getNextStartedActivityForResult();
		assertEquals(8, request.requestCode);
		ForumNewConversationActivity write = start(request.intent, ForumNewConversationActivity.class);
		write.recipients.setText("bob");
		write.subject.setText("Parking");
		write.message.setText("Where do we meet?");
		write.button.performClick();
		// The form finishes with result code 1 rather than RESULT_OK (-1), and the list reloads
		// when it receives that code.
		returnResult(write, 1, conversations);
		// The new conversation lands at item 0, ahead of the one already listed.
		waitFor(() -> box(conversations).adapter.getCount() == 2 && box(conversations).adapter.getItem(0).title.equals("Parking"));
	}

	@Test
	public void aNewTopicAppearsInTheForumAfterPosting() throws Exception {
		// Opens the Game Day forum's topic list while signed in; its floating button starts the
		// new-topic form.
		ForumTopicFragment topics = forum.openGameDay("alice");
		topics.fab.performClick();
		IntentForResult request = shadowOf(forum.activity).getNextStartedActivityForResult();
		ForumNewTopicActivity write = start(request.intent, ForumNewTopicActivity.class);
		write.subject.setText("Bowl game travel");
		write.message.setText("Who is flying out?");
		write.button.performClick();
		// Again result code 1; the check waits until loading ends with the new title in the list.
		returnResult(write, 1, forum.activity);
		waitFor(() -> !topics.loading && titles(topics).contains("Bowl game travel"));
	}

	@Test
	public void profileListsTheTopicsTheUserStartedAndRepliedTo() throws Exception {
		ForumProfileActivity profile = accountRow("alice", "Profile", -1, ForumProfileActivity.class);
		assertEquals("alice", profile.getTitle().toString());
		// The first tab lists the topics the user started, in the order the server returns them.
		assertEquals(Arrays.asList("Week 2 preview", "Favourite stadium food", "Game thread rules", "Welcome to Game Day"),
				titles(topicsOf(profile)));
		// Tab 1 lists the topics the user replied to; idling lets the tab switch load its list.
		profile.tabs.getTabAt(1).select();
		ForumModuleTest.idle();
		assertEquals(Arrays.asList("Week 2 preview", "Commit tracker", "Week 1 preview"), titles(topicsOf(profile)));
	}

	@Test
	public void peopleListsTheUsersOnlineNow() throws Exception {
		forum.open("alice", "buckeye");
		// text1 of each row is a user name; the one signed-in user is the only one online.
		assertEquals(Arrays.asList("alice"), lines(forumRow("People", ForumPeopleActivity.class), android.R.id.text1));
	}

	/** Signs in as alice, taps the account card's Conversations row and waits for the list. */
	private ForumConversationActivity conversations() throws Exception {
		ForumConversationActivity conversations = accountRow("alice", "Conversations", -1, ForumConversationActivity.class);
		// A non-null adapter with loading false together mean the first page has arrived.
		waitFor(() -> box(conversations).adapter != null && !box(conversations).loading);
		assertEquals("Tickets for Saturday", box(conversations).adapter.getItem(0).title);
		return conversations;
	}

	private static ForumConversationBoxFragment box(FragmentActivity activity) {
		// The box fragment sits in the activity's content container.
		return (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.forum_activity_content);
	}

	/** Taps the account card's Sign out row. */
	private AlertDialog signOutDialog() throws Exception {
		// Waits for the signed-in rows before tapping by index.
		accountRows("alice");
		// Index 3 is Sign out among the four signed-in rows: Messages, Conversations, Profile,
		// Sign out.
		rows(forum.find(ForumAccountFragment.class).accountCard).getChildAt(3).performClick();
		ForumModuleTest.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens the forum as user (a guest when null), taps the account card's row and starts the screen
	 * the row asks for, checking the request code when the row waits for a result (else -1).
	 */
	private <T extends Activity> T accountRow(String user, String label, int requestCode, Class<T> type) throws Exception {
		// A guest passes null for both; a named user signs in with the shared test password.
		forum.open(user, user == null ? null : "buckeye");
		forum.tab(ForumModuleTest.ACCOUNT);
		CardViewNative card = forum.find(ForumAccountFragment.class).accountCard;
		// The wait needs the label among the rows, not just a visible card, because the row is
		// then tapped by its index.
		waitFor(() -> card.getVisibility() == View.VISIBLE && rowLabels(card).contains(label));
		rows(card).getChildAt(rowLabels(card).indexOf(label)).performClick();
		// Screens that return no result are started through the application; form rows start for a
		// result from the main activity.
		if (requestCode < 0) {
			return start(shadowOf(forum.app).getNextStartedActivity(), type);
		}
		IntentForResult request = shadowOf(forum.activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		return start(request.intent, type);
	}

	/** Taps the forum card's row in the account tab. */
	private <T extends Activity> T forumRow(String label, Class<T> type) throws Exception {
		// the browse tab has its guest token by now, so the forum counts one guest online
		waitFor(() -> forum.find(ForumBrowseFragment.class).forums != null);
		forum.tab(ForumModuleTest.ACCOUNT);
		CardViewNative card = forum.find(ForumAccountFragment.class).forumCard;
		waitFor(() -> card.getVisibility() == View.VISIBLE);
		// The row's index comes from its label, so the order of the card's rows does not matter
		// here.
		rows(card).getChildAt(rowLabels(card).indexOf(label)).performClick();
		return start(shadowOf(forum.app).getNextStartedActivity(), type);
	}

	private static <T extends Activity> T start(Intent intent, Class<T> type) {
		// Fails at once if the tap started a different screen than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, resume and makes the activity visible; idling then lets
		// posted work run.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ForumModuleTest.idle();
		return activity;
	}

	/** Waits for the form to close with resultCode and hands its result to the activity that started it. */
	private void returnResult(ForumActivity form, int resultCode, Activity caller) throws Exception {
		// A form finishes itself once its server call succeeds, so waiting on isFinishing waits
		// for that call.
		waitFor(form::isFinishing);
		assertEquals(resultCode, shadowOf(form).getResultCode());
		// The form's own intent lets the caller match the result to the request it made; no data
		// intent is passed.
		shadowOf(caller).receiveResult(form.getIntent(), resultCode, null);
	}

	/** The account card's rows once its header shows the title. */
	private List<String> accountRows(String title) throws Exception {
		// The header shows the user name when signed in and "Account" for a guest.
		waitFor(() -> title.equals(ForumModuleTest.headerTitle(forum.find(ForumAccountFragment.class).accountCard)));
		return rowLabels(forum.find(ForumAccountFragment.class).accountCard);
	}

	private ForumModule module() {
		// Module id 1 is the forum module these tests open.
		return forum.app.forumManager.getForumModule(1);
	}

	/** The topic list in the screen's ForumTopicHostFragment, once loaded. */
	private static ForumTopicFragment topicsOf(FragmentActivity activity) throws Exception {
		// The lookup runs on every poll, so a list fragment added or replaced after the first try
		// is still found.
		Supplier<ForumTopicFragment> topics = () -> (ForumTopicFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.forum_activity_content).getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
		waitFor(() -> topics.get().adapter != null && !topics.get().loading);
		return topics.get();
	}

	/** The list screen's rows, each row's text of that id, once loaded. */
	private static List<String> lines(ForumActivity screen, int id) throws Exception {
		// getView with a null convertView builds a fresh row for each position, so the texts read
		// do not depend on which rows are on screen.
		waitFor(() -> screen.list.getAdapter() != null);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < screen.list.getAdapter().getCount(); i++) {
			lines.add(text(screen.list.getAdapter().getView(i, null, screen.list), id));
		}
		return lines;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
