/*
 * Binds rows of HomeListAdapter, ExploreListAdapter and HomeListAdapter3 in a plain
 * AppCompatActivity under Robolectric and checks the views of each row kind. Every test also
 * rebinds a row that showed a picture to an item without one, and expects the thumbnail to be
 * hidden. HomeListAdapter rows are laid out in a real RecyclerView. The other two adapters are
 * driven directly through createViewHolder and bindViewHolder.
 */
package app.home.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.ohio.state.football.news.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.base.home.HomeData;
import app.home.HomeModel;
import app.main.home.ExploreModel;

@RunWith(RobolectricTestRunner.class)
public class HomeListAdapterTest {
	private static final String ICON = "asset:///icons/forum.png";
	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
	 */
	private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	private final ApplicationContext app = (ApplicationContext) activity.getApplication();

	@Test
	public void bindsEveryRowKind() {
		HomeModel.HomeItem forumItem = item(null, "Fan Forum", "3 new topics");
		forumItem.badge = "3";
		forumItem.imageUrls = Collections.singletonList(ICON);
		// The type strings select the row kind, and a null type makes a module row. That places
		// header 0, search 1, group 2, forum 3, group 4 and Music 5.
		HomeModel model = new HomeModel(Arrays.asList(item("_HEADER", null, null), item("_SEARCH", null, null),
				item("_GROUP", "Community", null), forumItem,
				item("_GROUP", "On this device", null), item(null, "Music", null)));
		// The model holds its own adapter, which gets a copy of the items list.
		model.adapter = new HomeListAdapter(app, model, new ArrayList<>(model.items), R.layout.home_list_item, true, false);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(model.adapter);
		activity.setContentView(list);
		// Without a measure and layout pass the RecyclerView creates no view holders, and
		// findViewHolderForAdapterPosition returns null.
		layout(list);

		assertTrue(list.findViewHolderForAdapterPosition(0) instanceof HomeListAdapter.HeaderViewHolder);
		HomeListAdapter.GroupViewHolder group = (HomeListAdapter.GroupViewHolder) list.findViewHolderForAdapterPosition(2);
		assertEquals("Community", group.titleView.getText().toString());
		HomeListAdapter.ItemViewHolder forum = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(3);
		assertEquals("Fan Forum", forum.titleView.getText().toString());
		assertEquals("3 new topics", forum.subtitleView.getText().toString());
		assertEquals(View.VISIBLE, forum.subtitleView.getVisibility());
		assertEquals(activity.getColor(R.color.theme_light_footer), forum.subtitleView.getCurrentTextColor());
		assertEquals("3", forum.badgeView.getBadgeText());
		HomeListAdapter.ItemViewHolder music = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(5);
		// Music has no subtitle, so the subtitle view is hidden rather than left empty.
		assertEquals(View.GONE, music.subtitleView.getVisibility());

		// the forum's row recycled for Music, which has no picture, drops the forum's
		model.adapter.bindViewHolder(forum, 5);
		assertEquals(View.GONE, forum.thumbView.getVisibility());
	}

	@Test
	public void exploreAndThirdStyleRowsShowTheBadgeAndDropARecycledRowsPicture() {
		ExploreModel.ExploreItem forum = new ExploreModel.ExploreItem();
		forum.badgeText = "3";
		forum.imageUrls = Collections.singletonList(ICON);
		ExploreListAdapter explore = new ExploreListAdapter(app, new ExploreModel(),
				Arrays.asList(forum, new ExploreModel.ExploreItem()), R.layout.explore_list_item);
		// Item 0 has a picture, so bound checks that its thumbnail is visible before the rebinding
		// to item 1.
		ExploreListAdapter.ItemViewHolder row = (ExploreListAdapter.ItemViewHolder) bound(explore);
		assertEquals("3", row.badge.getBadgeText());
		explore.bindViewHolder(row, 1);
		assertEquals(View.GONE, row.thumbView.getVisibility());

		HomeData.HomeItem forum3 = new HomeData.HomeItem();
		forum3.images = Collections.singletonList(ICON);
		HomeListAdapter3 third = new HomeListAdapter3(app, Arrays.asList(forum3, new HomeData.HomeItem()), R.layout.home_list_item3);
		HomeListAdapter3.HomeItemHolder row3 = (HomeListAdapter3.HomeItemHolder) bound(third);
		third.bindViewHolder(row3, 1);
		assertEquals(View.GONE, row3.thumbView.getVisibility());
	}

	/** A module row made and bound to the first item, its picture shown. */
	private <T extends RecyclerView.ViewHolder> T bound(RecyclerView.Adapter<T> adapter) {
		// View type 1 is passed for every adapter here, with a bare FrameLayout as parent.
		T row = adapter.createViewHolder(new FrameLayout(activity), 1);
		adapter.bindViewHolder(row, 0);
		assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.home_item_thumb).getVisibility());
		return row;
	}

	private static HomeModel.HomeItem item(String type, String title, String subtitle) {
		HomeModel.HomeItem item = new HomeModel.HomeItem();
		item.type = type;
		item.title = title;
		item.subtitle = subtitle;
		return item;
	}

	/**
	 * Exact 480 by 1600 pixel specs give the list a fixed size, enough to lay out all six rows.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
	}
}
