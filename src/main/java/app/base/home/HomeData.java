package app.base.home;

import java.util.List;

/**
 * The rows of the third home list style (HomeListAdapter3).
 */
public class HomeData {

	public static class HomeItem {
		/** "_HEADER", "_GROUP", or null for a module row. */
		public String type;
		public String title;
		public boolean selected;
		public List<String> images;
	}
}
