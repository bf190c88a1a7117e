package app.home.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

import app.home.HomeModel;

@RunWith(RobolectricTestRunner.class)
public class HomeListAdapterTest {

	@Test
	public void bindsEveryRowKind() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		HomeModel model = new HomeModel(Arrays.asList(item("_HEADER", null, null), item("_SEARCH", null, null),
				item("_GROUP", "Community", null), item(null, "Fan Forum", "3 new topics"),
				item("_GROUP", "On this device", null), item(null, "Music", null)));
		model.adapter = new HomeListAdapter((ApplicationContext) activity.getApplication(), model,
				new ArrayList<>(model.items), R.layout.home_list_item, true, false);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(model.adapter);
		activity.setContentView(list);
		layout(list);

		assertTrue(list.findViewHolderForAdapterPosition(0) instanceof HomeListAdapter.HeaderViewHolder);
		HomeListAdapter.GroupViewHolder group = (HomeListAdapter.GroupViewHolder) list.findViewHolderForAdapterPosition(2);
		assertEquals("Community", group.titleView.getText().toString());
		HomeListAdapter.ItemViewHolder forum = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(3);
		assertEquals("Fan Forum", forum.titleView.getText().toString());
		assertEquals("3 new topics", forum.subtitleView.getText().toString());
		assertEquals(View.VISIBLE, forum.subtitleView.getVisibility());
		assertEquals(activity.getColor(R.color.theme_light_footer), forum.subtitleView.getCurrentTextColor());
		HomeListAdapter.ItemViewHolder music = (HomeListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(5);
		assertEquals(View.GONE, music.subtitleView.getVisibility());

	}

	private static HomeModel.HomeItem item(String type, String title, String subtitle) {
		HomeModel.HomeItem item = new HomeModel.HomeItem();
		item.type = type;
		item.title = title;
		item.subtitle = subtitle;
		return item;
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
	}
}
