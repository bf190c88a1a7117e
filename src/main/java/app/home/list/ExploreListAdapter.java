/*
 * Feeds a RecyclerView from a list of ExploreModel.ExploreItem and turns each item's type string
 * into one of four row kinds: a header with nothing bound, a group title, a search box, or, for
 * any other type, an image row. The adapter keeps the list object passed to its constructor and
 * changes it in place, through setItems for whole-list swaps and refreshItem for a single row.
 * onCreateViewHolder applies colours that stay fixed for a holder's life. onBindViewHolder fills
 * in everything else from the item at each bind, loading thumbnails through Fresco at one size
 * worked out in the constructor.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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

import app.core.util.ErrorLogger;
import app.main.home.ExploreModel;
import app.core.util.DisplayUtils;

import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller. It may be null, which getItemCount and refreshItem handle, but
     * getItem, getItemViewType and binding read it without a check.
     */
    public List<ExploreModel.ExploreItem> items;
    /**
     * Layout inflated for plain item rows. It must contain the root, title, thumbnail and
     * thumbnail-wrapper ids that ItemViewHolder looks up, because bind uses all four.
     */
    public int itemLayoutRes;
    public ApplicationContext context;
    public ExploreModel presenter;
    public ResizeOptions imageSize;
    /**
     * Title size in dp for item rows, computed once in the constructor.
     */
    public int textSize;

    public ExploreListAdapter(ApplicationContext context, ExploreModel presenter, List<ExploreModel.ExploreItem> items, int itemLayoutRes) {
        super();

        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.presenter = presenter;

        // Thumbnails are requested at 150 dp (10 + 140), converted to whole pixels. One square size
        // is shared by every request this adapter builds.
        int imageSizeInt = DisplayUtils.dpToPx(context, 10f + 140);
        imageSize = new ResizeOptions(imageSizeInt, imageSizeInt);

        // On tablets the base 13 is scaled by 1.2 and truncated by the cast: 13 * 1.2 = 15.6
        // becomes 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int)(textSize * 1.2f);
        }
    }

    /**
     * Reads straight from the shared list, so an index outside 0..size-1 throws from List.get, as
     * does a null list.
     */
    public ExploreModel.ExploreItem getItem(int index) {
        return items.get(index);
    }

    public List<ExploreModel.ExploreItem> getItems() {
        return items;
    }

    /**
     * indexOf finds the first element that equals item, and only that row is rebound, with item as
     * the payload. Only the two-argument onBindViewHolder is overridden, so RecyclerView's default
     * payload path does a full rebind. A null item, a null list or an item not in the list does
     * nothing.
     */
    public void refreshItem(ExploreModel.ExploreItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * ListDiffCallback is given the new list and the current contents before they are replaced,
     * so it has to run before clear(). this.items must be non-null and mutable. The argument must
     * not be the same list object as this.items, because clear() would empty it before addAll
     * copies from it. The list object is kept and only its contents change.
     */
    public void setItems(List<ExploreModel.ExploreItem> items) {
        DiffUtil.calculateDiff(new ListDiffCallback<>(items, this.items)).dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty one.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the type string: _HEADER gives 0, _GROUP gives 2, _SEARCH gives
        // 3, and any other value, including null, gives 1. onBindViewHolder repeats the same
        // checks and casts the holder on that basis, so the two must stay in step.
        ExploreModel.ExploreItem item = items.get(position);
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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ExploreModel.ExploreItem item = items.get(position);

        // A header row has no item data to bind; its content is fixed by the layout.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupHolder = (GroupViewHolder) viewHolder;
            groupHolder.groupTitle.setText(item.title);

        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchHolder = (SearchViewHolder) viewHolder;
            // The clear icon sits where a line of text ends: on the left in right-to-left layouts
            // and on the right otherwise.
            if (context.isRightToLeft()) {
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // Both listeners are set again on every bind, which replaces any left on a recycled
            // search holder.
            searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = true;
                    // Only the search action is consumed: it hides the soft keyboard and returns
                    // true. Any other action returns false, which leaves the editor's default
                    // handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);
                    } else {
                        handled = false;
                    }

                    return handled;
                }
            });
            searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {

                }
            });

        } else {
            // Every type not matched above lands here and is cast to ItemViewHolder, which matches
            // the default branch of onCreateViewHolder.
            final ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;

            itemHolder.titleView.setText(item.title);
            // The title colour is read from the current theme at each bind, so a reused holder
            // takes the theme in force when it is rebound.
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.theme_light_title));
            }
            // textSize is applied as dp, not sp, so the system font scale does not enlarge it.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            if (item.badgeText == null) {
                itemHolder.badge.hide(false);
            } else {
                itemHolder.badge.setBadgeText(item.badgeText);
            }

            // This runs after the badgeText branch: a selected row shows a check mark in place of
            // its badge text, an unselected row its own. The background is set in both branches
            // so a recycled row never keeps the selected colour.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.home_item_background_selected));
            } else {
                itemHolder.badge.setBadgeText(item.badgeText);
                itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.home_item_background));
            }

            // load thumbs
            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            // Each URL becomes one request at the shared imageSize, with local thumbnail previews
            // off. If parsing or building a URL throws, the error is logged and that URL is
            // skipped, so the remaining URLs still get requests.
            List<String> urls = item.imageUrls;
            if (urls != null && urls.size() > 0) {
                for (String iUrl : urls) {
                    try {
                        requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iUrl))
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(imageSize)
                                .build());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            // A controller is built only when at least one request was made; otherwise the
            // thumbnail is hidden, so a recycled row does not show its previous item's image.
            if (requests.length > 0) {
                // Fresco shows the first request in array order that can be loaded, so the order
                // of imageUrls sets the priority. The holder's current controller is handed over
                // so Fresco can reuse it for the recycled view, and animated images do not start
                // on their own.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The viewType values match getItemViewType: 0 is the header, 2 the group, 3 the search
        // box, and anything else an item row inflated from itemLayoutRes.
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(com.ohio.state.football.news.app.R.layout.home_list_header_footer, viewGroup, false);

            HeaderViewHolder viewHolder = new HeaderViewHolder(view);
            return viewHolder;

        } else if (viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(com.ohio.state.football.news.app.R.layout.explore_home_list_group, viewGroup, false);

           // The group tag gets the theme's primary colour once, at creation. Bind never touches
           // it, so an existing holder keeps the colour it was created with.
           view.findViewById(com.ohio.state.football.news.app.R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());

            GroupViewHolder viewHolder = new GroupViewHolder(view);
            return viewHolder;

        } else if (viewType == 3) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(com.ohio.state.football.news.app.R.layout.explore_home_list_search, viewGroup, false);

            SearchViewHolder viewHolder = new SearchViewHolder(view);
            return viewHolder;

        } else {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(itemLayoutRes, viewGroup, false);

            ItemViewHolder viewHolder = new ItemViewHolder(view);
            // These accent colours are set after the ItemViewHolder constructor has applied its
            // own badge colours, so rows show the accent colours.
            viewHolder.badge.setBadgeBackgroundColor(context.themeManager.getAccentColor());
            viewHolder.badge.setBadgeTextColor(context.themeManager.getAccentTextColor());

            return viewHolder;
        }
    }

    /**
     * Finds the item row's views by id and attaches a badge to the thumbnail wrapper. findViewById
     * gives null for any id that the inflated layout lacks.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public MaterialCardView cardView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemViewHolder(View view) {
            super(view);

            cardView = view.findViewById(com.ohio.state.football.news.app.R.id.card_view);
            itemRoot = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_root);
            titleView = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_title);
            subtitleView = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_subtitle);
            thumbView = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_thumb);

            thumbWrap = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_thumb_wrap);
            badge = new QBadgeView(view.getContext())
                    .setBadgePadding(0f, true)
                    .setBadgeTextSize(17f, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(com.ohio.state.football.news.app.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(com.ohio.state.football.news.app.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0f, 0f, true)
                    .bindTarget(thumbWrap);
            badge.setBadgeTextColor(view.getContext().getResources().getColor(com.ohio.state.football.news.app.R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(com.ohio.state.football.news.app.R.color.explore_badge_bg_color));
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the title view that bind fills for group rows.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public GroupViewHolder(View view) {
            super(view);
            groupTitle = view.findViewById(com.ohio.state.football.news.app.R.id.group_title);
        }
    }

    /**
     * Holds the search field. Its listeners are attached at bind time, not here.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View view) {
            super(view);

            searchEdit = view.findViewById(com.ohio.state.football.news.app.R.id.search_edittext);
        }
    }
}
