/*
 * Drives the home screen list by mapping each HomeModel.HomeItem, through its type string, to one
 * of four row kinds: header, group title, search box, or a regular item with title, subtitle,
 * badge and thumbnails. getItemViewType and onCreateViewHolder share the numeric codes 0, 2, 3 and
 * 1, and onBindViewHolder repeats the same type test to pick the holder cast. Search submissions
 * and clears are forwarded to the HomeModel host. The items list is the caller's own object, and
 * updateItems changes it in place.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.core.util.ErrorLogger;
import app.home.HomeModel;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the home list: header, group, search and item rows.
 */
public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ApplicationContext context;
	/**
	 * The same list object the caller passed in. updateItems clears and refills it rather than
	 * replacing the reference.
	 */
	public List<HomeModel.HomeItem> items;
	public HomeModel host;
	public int layoutRes;
	public ResizeOptions imageSize;
	public boolean darkTheme;
	public boolean showTabBar;
	/**
	 * Title size in dp: 13 on phones and 15 on tablets.
	 */
	public int titleTextSize;

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout itemRoot;
		public MaterialCardView cardView;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		/**
		 * Badge drawn over thumbWrap. onCreateViewHolder replaces the resource colors set here
		 * with the theme manager's colors.
		 */
		public Badge badgeView;

		public ItemViewHolder(View v) {
			super(v);
			itemRoot =  v.findViewById(R.id.home_item_root);
			cardView =  v.findViewById(R.id.card_view);
			titleView =  v.findViewById(R.id.home_item_title);
			subtitleView =  v.findViewById(R.id.home_item_subtitle);
			thumbView =  v.findViewById(R.id.home_item_thumb);
			thumbWrap =  v.findViewById(R.id.home_item_thumb_wrap);
			badgeView = new QBadgeView(v.getContext())
					.setBadgePadding(0.0f, true)
					.setBadgeTextSize(17.0f, true)
					.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
					.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
					.setShowShadow(false)
					.setGravityOffset(0.0f, 0.0f, true)
					.bindTarget(thumbWrap);
			
		}

	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View v) {
			super(v);
		}
	}

	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchView;

		public SearchViewHolder(View v) {
			super(v);
			searchView = v.findViewById(R.id.search_edittext);
		}
	}

	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;

		public GroupViewHolder(View v) {
			super(v);
			titleView = v.findViewById(R.id.group_title);
		}
	}

	public HomeListAdapter(ApplicationContext context, HomeModel host,
			List<HomeModel.HomeItem> items, int layoutRes, boolean showTabBar, boolean darkTheme) {
		this.context = context;
		this.items = items;
		this.layoutRes = layoutRes;
		this.darkTheme = darkTheme;
		this.host = host;
		this.showTabBar = showTabBar;

		int imageSizePixels = DisplayUtils.dpToPx(context, 150.0f);
		imageSize = new ResizeOptions(imageSizePixels, imageSizePixels);
		
		titleTextSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			// The compound assignment narrows back to int, so 13 * 1.2 = 15.6 truncates to 15.
			titleTextSize *= 1.2f;
		} 
		
	}

	public HomeModel.HomeItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * The item is matched with equals(), and a null input or an item not in the list is ignored.
	 * The item is passed as a payload, but binding still goes through the full onBindViewHolder,
	 * because the payload overload is not overridden here.
	 */
	public void refreshItem(HomeModel.HomeItem refreshItem) {
		if (this.items == null || refreshItem == null) {
			return;
		}
		final int itemPosition = items.indexOf(refreshItem);
		if (itemPosition < 0)
			return;
		notifyItemChanged(itemPosition, refreshItem);
	}

	public void updateItems(List<HomeModel.HomeItem> newItems) {
		// The diff is computed against the current contents and dispatched first. Only then is the
		// list content swapped. ListDiffCallback receives the new list as its first argument and
		// the old list as its second.
		DiffUtil.calculateDiff(new ListDiffCallback<>(newItems, items)).dispatchUpdatesTo(this);
		items.clear();
		items.addAll(newItems);
	}

	@Override
	public int getItemCount() {
		if (items != null)
			return items.size();
		else
			return 0;
	}

	@Override
	public int getItemViewType(int position) {
		final HomeModel.HomeItem item = items.get(position);
		if (item.type != null && item.type.equals("_HEADER")) {
			return 0;
		} else if (item.type != null && item.type.equals("_GROUP")) {
			return 2;
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			return 3;
		}
		return 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final HomeModel.HomeItem item = items.get(position);
		// Header rows carry no per-item data, so nothing is bound.
		if (item.type != null && item.type.equals("_HEADER")) {
			return;
		} else if (item.type != null && item.type.equals("_GROUP")) {
			// Load group title
			final GroupViewHolder groupHolder = (GroupViewHolder) holder;

			groupHolder.titleView.setText(item.title);
			if (darkTheme) {
				groupHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			} else {

				groupHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			// Search box
			final SearchViewHolder searchHolder = (SearchViewHolder) holder;
			// The clear icon goes at the trailing edge of the text, which is the left side in
			// right-to-left layouts.
			if (context.isRightToLeft()) {
				searchHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}

			// Listeners are reassigned on every bind, replacing any left on a recycled search
			// holder.
			searchHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					// Only the search action submits, with surrounding whitespace trimmed.
					// Returning true consumes the event, while any other action returns false and
					// keeps the default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						host.search(view.getText().toString().trim());
						final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(searchHolder.searchView.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});

			searchHolder.searchView.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					// Clearing the box sends null to the host, not an empty string.
					host.search(null);
				}
			});

			if (darkTheme) {
				searchHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			} else {
				searchHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}

		} else {
			// Load item title
			final ItemViewHolder itemHolder = (ItemViewHolder) holder;

			itemHolder.titleView.setText(item.title);
			if (darkTheme) {
				itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				itemHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			} else {
				itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				itemHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
			}

			// The size is in density-independent pixels, so it scales with screen density.
			itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				itemHolder.titleView.setTypeface(null, Typeface.BOLD);
			}

			// Load item subtitle
			if (TextUtils.isEmpty(item.subtitle)) {
				itemHolder.subtitleView.setVisibility(View.GONE);
			} else {
				itemHolder.subtitleView.setVisibility(View.VISIBLE);
				itemHolder.subtitleView.setText(item.subtitle);
			}

			// Load thumbnail badge
			if (item.badge == null) {
				itemHolder.badgeView.hide(false);
			} else {
				itemHolder.badgeView.setBadgeText(item.badge);
			}

			// Check if the item check icon is displayed or not
			if (item.selected) {
				// This block runs after the badge block: a selected row shows the check mark in
				// place of its badge, an unselected row its own badge.
				itemHolder.badgeView.setBadgeText("\u221a");
				itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
			} else {
				itemHolder.badgeView.setBadgeText(item.badge);
				itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
			}

			// Load thumbnails
			List<ImageRequest> requests = new ArrayList<>();
			if (item.imageUrls != null && item.imageUrls.size() > 0) {
				for (String url : item.imageUrls) {
					try {
						// Each URL becomes a request resized to imageSize. A URL that throws while
						// building is logged and skipped, so the remaining URLs still load.
						ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
								.setLocalThumbnailPreviewsEnabled(false)
								.setResizeOptions(imageSize)
								.build();
						requests.add(imageRequest);
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}

			ImageRequest[] arrayRequest = requests.toArray(new ImageRequest[requests.size()]);
			// With no requests the thumbnail is hidden, so a recycled row does not show the image
			// of its previous item.
			if (arrayRequest.length > 0) {

				// Fresco tries the requests in list order and shows the first one it can load.
				// Passing the old controller lets a recycled row reuse it.
				final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
						.setFirstAvailableImageRequests(arrayRequest, false)
						.setAutoPlayAnimations(false)
						.setOldController(itemHolder.thumbView.getController())
						.build();
				itemHolder.thumbView.setController(controller);

				itemHolder.thumbView.setVisibility(View.VISIBLE);
			} else {
				itemHolder.thumbView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The header layout depends on showTabBar, which is fixed at construction.
		if (viewType == 0) {

			int layoutId;
			if (this.showTabBar) {
				layoutId = R.layout.home_list_header_footer;
			} else {
				layoutId = R.layout.home_list_header_footer_notabbar;
			}

			View view = LayoutInflater.from(parent.getContext())
					.inflate(layoutId, parent, false);
			return new HeaderViewHolder(view);
		} else if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.explore_home_list_group, parent, false);

			// The group tag color comes from the theme manager and not from the item, so it is set
			// once at inflation rather than on each bind.
			view.findViewById(R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getGroupTagColor());
			return new GroupViewHolder(view);
		} else if (viewType == 3) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.explore_home_list_search, parent, false);
			return new SearchViewHolder(view);
		} else {

			View view = LayoutInflater.from(parent.getContext())
					.inflate(layoutRes, parent, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			
			// These theme colors replace the resource colors set in the ItemViewHolder
			// constructor.
			holder.badgeView.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
			holder.badgeView.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
			
			return holder;
		}
	}

}
