/*
 * Shows home entries in a RecyclerView as three row kinds, picked from each item's type string:
 * header rows with nothing bound, group rows with a title, and regular rows with a title, a
 * selection badge and an optional thumbnail. onCreateViewHolder and onBindViewHolder both depend
 * on the codes from getItemViewType (0 header, 2 group, 1 everything else), so the holder cast
 * while binding matches the layout inflated for that code. The constructor fixes the thumbnail
 * resize hint and the title text size once, and every bind reuses them. setItems dispatches diff
 * notifications and then replaces the contents of the same list object in place.
 */
package app.home.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.core.util.ErrorLogger;
import app.base.home.HomeData.HomeItem;
import app.core.util.DisplayUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ohio.state.football.news.app.R;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores the caller's list reference and setItems clears and refills that same
     * object, so it must be mutable and the caller sees every change. getItemCount and updateItem
     * tolerate null here, but getItem, getItemViewType, onBindViewHolder and setItems read it
     * directly.
     */
    public List<HomeItem> items;
    public ApplicationContext appContext;
    public int itemLayoutId;
    public ResizeOptions imageSize;
    public int textSize;

    public HomeListAdapter3(ApplicationContext appContext, List<HomeItem> items, int itemLayoutId) {
        this.appContext = appContext;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        // The DisplayUtils.dpToPx result for 150f is used as both width and height of the resize
        // hint that every thumbnail request below is given.
        int size = DisplayUtils.dpToPx(appContext, 150f);
        imageSize = new ResizeOptions(size, size);

        // Base title size, applied as dp by setTextSize with COMPLEX_UNIT_DIP during binding; on
        // tablets 13 * 1.2f is 15.6, which the int cast truncates to 15.
        textSize = 13;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomeItem getItem(int pos) {
        return items.get(pos);
    }

    public List<HomeItem> getItems() {
        return items;
    }

    /**
     * indexOf finds the first equal entry, and only that position is notified, with the item as
     * payload. Null inputs and items not in the list are ignored. This class binds only through
     * the two-argument onBindViewHolder, so the row is rebound in full.
     */
    public void updateItem(HomeItem item) {
        if (items == null || item == null) return;
        int position = items.indexOf(item);
        if (position >= 0) {
            this.notifyItemChanged(position, item);
        }
    }

    public void setItems(List<HomeItem> homeItems) {
        // The diff is built by ListDiffCallback from homeItems and the current items, and its
        // notifications are dispatched before the contents change. If homeItems is the very same
        // object as items, clear empties both and addAll then adds nothing.
        DiffUtil.calculateDiff(new ListDiffCallback<>(homeItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(homeItems);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // "_HEADER" maps to 0, "_GROUP" maps to 1's neighbour 2, and a null or any other type maps
        // to 1. For example, an item with type null gets a HomeItemHolder.
        HomeItem currItem = items.get(position);
        if (currItem.type != null && currItem.type.equals("_HEADER")) {
            return 0;
        } else if (currItem.type != null && currItem.type.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // These checks repeat the ones in getItemViewType; the casts below are valid only while
        // both methods agree.
        HomeItem currItem = items.get(position);
        if (currItem.type != null && currItem.type.equals("_HEADER")) {
            // Header rows have nothing to bind
        } else if (currItem.type != null && currItem.type.equals("_GROUP")) {
            GroupHolder groupHolder = (GroupHolder) holder;
            groupHolder.titleView.setText(currItem.title);
        } else {
            HomeItemHolder homeItemHolder = (HomeItemHolder) holder;
            homeItemHolder.titleView.setText(currItem.title);

            // The colour is set on every bind instead of once at creation, so a recycled holder
            // picks up the theme that is current now.
            if (appContext.themeManager.isDarkTheme()) {
                homeItemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            } else {
                homeItemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
            }

            homeItemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // Only the tablet case sets a typeface, and nothing resets it, so bold stays on the
            // holder once applied.
            if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
                homeItemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // Each branch sets both the badge and the background, so a recycled holder never keeps
            // the previous item's selection look.
            if (currItem.selected) {
                homeItemHolder.badge.setBadgeText("√");
                homeItemHolder.rootView.setBackgroundColor(appContext.getResources().getColor(R.color.home_item_background_selected));
            } else {
                homeItemHolder.badge.hide(false);
                homeItemHolder.rootView.setBackgroundColor(appContext.getResources().getColor(R.color.home_item_background));
            }

            // Each URL becomes a request with the shared resize hint. A URL whose request throws
            // is logged and skipped rather than failing the row, so this list can be shorter than
            // images.
            List<ImageRequest> urlImageList = new ArrayList<ImageRequest>();
            if (currItem.images != null && currItem.images.size() > 0) {
                for (String imageUrl : currItem.images) {
                    try {
                        urlImageList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(imageSize).build());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] urlImages = urlImageList.toArray(new ImageRequest[urlImageList.size()]);

            // Only set the controller when there is at least one image, else hide the thumbnail
            if (urlImages.length > 0) {
                // setFirstAvailableImageRequests shows the first request, in list order, that can
                // be loaded. Passing the old controller lets Fresco reuse it for the recycled
                // view.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(urlImages, false).setAutoPlayAnimations(false)
                        .setOldController(homeItemHolder.thumbView.getController()).build();

                homeItemHolder.thumbView.setController(controller);
                homeItemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // With no usable request, the thumbnail is hidden rather than cleared; any earlier
                // controller stays attached but is not visible.
                homeItemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Code 0 inflates the header layout into FooterHolder, which keeps no view references.
        // Code 2 is the group layout, and every other code uses itemLayoutId.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);

            FooterHolder vh = new FooterHolder(itemView);
            return vh;
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);

            // The accent colour is applied once when the row is created, so a recycled group row
            // keeps the colour it was created with.
            itemView.findViewById(R.id.group_title_tag).setBackgroundColor(appContext.themeManager.getAccentColor());

            GroupHolder vh = new GroupHolder(itemView);
            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);

            HomeItemHolder vh = new HomeItemHolder(itemView);

            // These theme colours override the resource colours that the HomeItemHolder
            // constructor applied.
            vh.badge.setBadgeBackgroundColor(appContext.themeManager.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(appContext.themeManager.getBadgeTextColor());

            return vh;
        }
    }

    /**
     * The casts mean the layout passed as itemLayoutId must give home_item_root as a
     * RelativeLayout and home_item_thumb_wrap as a LinearLayout, or construction throws
     * ClassCastException.
     */
    public static class HomeItemHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView titleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public HomeItemHolder(View itemView) {
            super(itemView);

            rootView = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // The badge is built once per holder, and onBindViewHolder only calls setBadgeText and hide on it.
            badge = new QBadgeView(itemView.getContext())
                    .setBadgePadding(0f, true).setBadgeTextSize(17f, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false).setGravityOffset(0f, 0f, true)
                    .bindTarget(thumbWrap);
            badge.setBadgeText("√");
            badge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

}
