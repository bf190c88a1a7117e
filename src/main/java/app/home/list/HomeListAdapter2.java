/*
 * Feeds a RecyclerView from a list of HomeModel2.HomeItem with two row kinds: header rows, chosen
 * by the item's header flag and left unbound, and item rows that show a title, a badge and a
 * thumbnail loaded through Fresco. The list object passed to the constructor is kept and changed
 * in place by setItems and removeItem. showTabBar chooses the header layout. The theme's thumbnail
 * style and dark setting decide how thumbnails are rounded when each item holder is created. Row
 * ids come from each item's id, with -1 and -2 returned for a first or last row that has none.
 */
package app.home.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.core.util.ErrorLogger;
import app.main.home.HomeModel2;
import app.core.util.DisplayUtils;
import app.base.util.FileUtils;

import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<HomeModel2.HomeItem> items;
    public int itemLayoutRes;
    public ApplicationContext context;
    /**
     * Chooses which of two header layouts onCreateViewHolder inflates.
     */
    public boolean showTabBar;
    public ResizeOptions imageSize;
    public int textSize;

    public HomeListAdapter2(final ApplicationContext context, List<HomeModel2.HomeItem> items, int itemLayoutRes, boolean showTabBar) {
        super();

        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.showTabBar = showTabBar;

        // Thumbnails are requested at 144 dp converted to whole pixels and used as a square.
        int imageSizeInt = DisplayUtils.dpToPx(context, 144);
        imageSize = new ResizeOptions(imageSizeInt, imageSizeInt);

        // The tablet scaling truncates: 13 * 1.2 = 15.6 becomes 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomeModel2.HomeItem getItem(int index) {
        return items.get(index);
    }

    /**
     * indexOf finds the first element equal to homeItem, and that element is removed from the
     * shared list. RecyclerView is told of the removal, then rows from that position on are marked
     * changed so they rebind with their new positions. A null item, a null list or an item not in
     * the list does nothing.
     */
    public void removeItem(HomeModel2.HomeItem homeItem) {
        if (items != null && homeItem != null) {
            int position = items.indexOf(homeItem);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, items.size());
            }
        }
    }

    /**
     * The diff against the current contents must run before clear and addAll, because clear
     * empties this.items. this.items must be non-null and mutable, and must not be the same object
     * as the argument. The list object itself stays the same.
     */
    public void setItems(List<HomeModel2.HomeItem> items) {
        DiffUtil.calculateDiff(new ListDiffCallback<>(items, this.items)).dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Rows normally use their own id. Only the first and last rows may lack one: a null id at
        // position 0 gives -1 and at the last position gives -2. Position 0 is checked first, so a
        // one-row list without an id gives -1. Every other row must carry an id, because it is
        // unboxed to long on return.
        if (position == 0 && items.get(position).id == null) {
            return -1;
        } else if (position == items.size() - 1 && items.get(position).id == null) {
            return -2;
        }

        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        HomeModel2.HomeItem item = items.get(position);
        // The header flag alone decides the row kind: 0 for headers and 1 for everything else.
        if (item.header) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        HomeModel2.HomeItem item = items.get(position);

        // Header rows have nothing to bind.
        if (item.header) {

        } else {
            final ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;

            itemHolder.titleView.setText(item.title);
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.theme_light_title));
            }
            // Applied in dp, so the system font scale does not change it.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null badgeText hides the badge; otherwise the item's own text is shown. This list
            // has no selected state that overrides it.
            if (item.badgeText == null) {
                itemHolder.badge.hide(false);
            } else {
                itemHolder.badge.setBadgeText(item.badgeText);
            }

            List<ImageRequest> localRequestList = new ArrayList<ImageRequest>();
            List<ImageRequest> requestList = new ArrayList<ImageRequest>();

            if (!item.header) {
                List<String> urls = item.imageUrls;
                if (urls != null && urls.size() > 0) {
                    // Each URL becomes one request at imageSize, with local thumbnail previews
                    // off. If parsing, building or the file check throws, the error is logged and
                    // that URL is skipped.
                    for (String iUrl : urls) {
                        try {
                            Uri uri = Uri.parse(iUrl);
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .setLocalThumbnailPreviewsEnabled(false)
                                    .setResizeOptions(imageSize)
                                    .build();
                            requestList.add(request);
                            if (FileUtils.exists(uri)) {
                                localRequestList.add(request);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

                ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
                if (requests.length > 0) {
                    // Fresco shows the first request in array order that can be loaded, and the
                    // old controller is handed over for reuse. With no requests the thumbnail is
                    // hidden, so a recycled row drops the previous item's image.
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
            } else {
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View view;
            // showTabBar is read each time a header holder is created, and it picks between the
            // two header layouts.
            if (showTabBar) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(com.ohio.state.football.news.app.R.layout.home_list_header_footer, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(com.ohio.state.football.news.app.R.layout.home_list_header_footer_notabbar, viewGroup, false);
            }
            HeaderViewHolder viewHolder = new HeaderViewHolder(view);
            return viewHolder;

        } else {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(itemLayoutRes, viewGroup, false);

            ItemViewHolder viewHolder = new ItemViewHolder(view);
            viewHolder.badge.setBadgeBackgroundColor(context.themeManager.getAccentColor());
            viewHolder.badge.setBadgeTextColor(context.themeManager.getAccentTextColor());

            // Rounding is set once per holder. Thumbnail style 1 makes the thumbnail a circle, and
            // any other style gives corners of 10 dp. Setting an overlay colour makes Fresco paint
            // the corners in that solid colour instead of clipping them. The colour therefore
            // follows the theme background so the corners blend into what sits behind the
            // thumbnail.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
            if (context.themeManager.getThumbnailStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10));
            }
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(com.ohio.state.football.news.app.R.color.card_background_light));
            }
            viewHolder.thumbView.getHierarchy().setRoundingParams(roundingParams);

            return viewHolder;
        }
    }

    /**
     * Finds the item row's views by id in the itemLayoutRes layout. The badge has no shadow and
     * zero offset, is bound to thumbWrap, and gets its accent colours afterwards in
     * onCreateViewHolder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public MaterialCardView cardView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemViewHolder(View view) {
            super(view);

            cardView = view.findViewById(com.ohio.state.football.news.app.R.id.card_view);
            titleView = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_title);
            subtitleView = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_subtitle);
            thumbView = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_thumb);
            thumbWrap = view.findViewById(com.ohio.state.football.news.app.R.id.home_item_thumb_wrap);
            badge = new QBadgeView(view.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0f, 0f, true)
                    .bindTarget(thumbWrap);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }
}
