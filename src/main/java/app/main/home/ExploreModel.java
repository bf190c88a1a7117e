package app.main.home;

import java.util.List;

/**
 * The rows of the explore home list style (ExploreListAdapter).
 */
public class ExploreModel {

	public static class ExploreItem {
		/** "_HEADER", "_GROUP", "_SEARCH", or null for a module row. */
		public String type;
		public String title;
		public String badgeText;
		public boolean selected;
		public List<String> imageUrls;
	}
}
