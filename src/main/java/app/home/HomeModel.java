package app.home;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.home.list.HomeListAdapter;

/**
 * The rows of the home list (HomeListAdapter) and its search.
 */
public class HomeModel {
	/** Every row; the adapter shows these or the ones a search found. */
	public List<HomeItem> items;
	public HomeListAdapter adapter;

	public HomeModel(List<HomeItem> items) {
		this.items = items;
	}

	/**
	 * Hands the adapter the rows whose title contains the text, ignoring case, or every row for
	 * null. The header and search rows always stay, and a group stays when one of its rows does.
	 */
	public void search(String text) {
		if (text == null) {
			adapter.updateItems(new ArrayList<>(items));
			return;
		}
		String query = text.toLowerCase(Locale.ROOT);
		List<HomeItem> found = new ArrayList<>();
		HomeItem group = null;
		for (HomeItem item : items) {
			if ("_GROUP".equals(item.type)) {
				group = item;
			} else if ("_HEADER".equals(item.type) || "_SEARCH".equals(item.type)) {
				found.add(item);
			} else if (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(query)) {
				if (group != null) {
					found.add(group);
					group = null;
				}
				found.add(item);
			}
		}
		adapter.updateItems(found);
	}

	public static class HomeItem {
		/** "_HEADER", "_GROUP", "_SEARCH", or null for a module row. */
		public String type;
		public String title;
		public String subtitle;
		public String badge;
		public boolean selected;
		public List<String> imageUrls;
	}
}
