/*
 * Starts MainActivity under Robolectric with native graphics and a tall screen, and checks the
 * home page's group and module titles, search and clearing, each home style, and opening a module
 * and returning. The static helpers start, tap and rowTitles are shared with the module tests,
 * which reach each module through its row on this page. Titles are read only from rows currently
 * laid out in the home list.
 */
package com.appyet.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.ohio.state.football.news.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.home.HomeFragment;
import app.home.media.AudioFragment;
import forumserver.ForumServer;

/** The app's start and its home page, as a user sees them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {
	/**
	 * Group headings and module titles as the home page shows them from top to bottom.
	 */
	private static final List<String> HOME = Arrays.asList("Community", "Fan Forum", "On this device",
			"Photos and Videos", "Music", "Downloads");

	/** Also the README's start: the forum stand-in runs, and the start screen is saved to target/. */
	@Test
	public void startShowsTheModulesUnderTheirGroups() throws Exception {
		ForumServer server = new ForumServer();
		// Module 1 is pointed at the local server, and the server is stopped in finally even if an
		// assertion fails.
		app().moduleManager.getModule(1).forumUrl = "http://127.0.0.1:" + server.start(0) + "/mobiquo/mobiquo.php";
		try {
			MainActivity activity = start();
			View root = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// Fifty rounds of 20 ms real sleep plus 20 ms looper time give the icons time to load
			// and fade in before the final draw.
			for (int i = 0; i < 50; i++) { // the module icons load in the background, then fade in as frames are drawn
				Thread.sleep(20);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
				root.draw(new Canvas(picture));
			}
			// The path is relative to the working directory, so it lands in target/ under the
			// directory the tests run from.
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			assertEquals(HOME, rowTitles(activity));
		} finally {
			server.stop();
		}
	}

	@Test
	public void searchShowsTheMatchingModulesAndClearingShowsAll() {
		MainActivity activity = start();
		ClearableEditText search = activity.findViewById(R.id.search_edittext);
		search.setText("mus");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Searching "mus" keeps Music together with its group heading.
		assertEquals(Arrays.asList("On this device", "Music"), rowTitles(activity));

		long now = SystemClock.uptimeMillis();
		// A tap two pixels in from the field's right edge, at y 5, hits the clear icon and empties
		// the field.
		float iconX = search.getWidth() - 2;
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, iconX, 5, 0));
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, iconX, 5, 0));
		assertEquals("", search.getText().toString());
		assertEquals(HOME, rowTitles(activity));
	}

	@Test
	public void eachHomeStyleDrawsTheModules() {
		for (String style : new String[]{"HomeListAdapter2", "HomeListAdapter3", "ExploreListAdapter"}) {
			// The style is set on the application before each start, so every new activity is
			// built with it.
			app().uiConfig.homeStyle = style;
			List<String> titles = rowTitles(start());
			// Group headings are removed so that only module titles are compared across the three
			// styles.
			titles.removeAll(Arrays.asList("Community", "On this device"));
			assertEquals(style, Arrays.asList("Fan Forum", "Photos and Videos", "Music", "Downloads"), titles);
		}
	}

	@Test
	public void tappingAModuleOpensItAndBackReturnsHomeWithItSelected() {
		MainActivity activity = start();
		tap(activity, "Music");
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AudioFragment);
		assertEquals("Music", activity.getTitle().toString());

		activity.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(HOME, rowTitles(activity));
		assertEquals(activity.getTitle().toString(), activity.getString(R.string.app_name));
		View music = row(activity, "Music");
		// After returning, the module that was opened keeps the selected background color.
		assertEquals(activity.getColor(R.color.home_item_background_selected),
				((ColorDrawable) music.findViewById(R.id.home_item_root).getBackground()).getColor());
	}

	/** Taps the home page's row with the title, as a user opens a module. */
	public static void tap(MainActivity activity, String title) {
		// Idling after the click lets the fragment transaction run, so the module is shown when
		// tap returns.
		row(activity, title).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static View row(MainActivity activity, String title) {
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		for (int i = 0; i < home.list.getChildCount(); i++) {
			TextView text = home.list.getChildAt(i).findViewById(R.id.home_item_title);
			if (text != null && text.getText().toString().equals(title)) {
				return home.list.getChildAt(i);
			}
		}
		// Only rows currently laid out are searched, so an off-screen title fails here too.
		throw new AssertionError("no row " + title);
	}

	static ApplicationContext app() {
		return (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	public static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Marks the window as visible to the app, as a shown window would be, before the looper
		// runs pending work.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/** The group and module titles that the home page shows, top to bottom. */
	static List<String> rowTitles(MainActivity activity) {
		// Idles first so any pending list update or transaction is applied before the rows are
		// read.
		shadowOf(getMainLooper()).idle();
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < home.list.getChildCount(); i++) {
			View row = home.list.getChildAt(i);
			// A row holds either a group title or a module title, so both ids are tried and
			// whichever exists is added.
			for (int id : new int[]{R.id.group_title, R.id.home_item_title}) {
				TextView title = row.findViewById(id);
				if (title != null) {
					titles.add(title.getText().toString());
				}
			}
		}
		return titles;
	}
}
