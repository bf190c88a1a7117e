package app.main.home;

import java.util.List;

/**
 * The rows of the second home list style (HomeListAdapter2).
 */
public class HomeModel2 {

	public static class HomeItem {
		/** May be null only on the first and last rows. */
		public Long id;
		public boolean header;
		public String title;
		public String badgeText;
		public List<String> imageUrls;
	}
}
