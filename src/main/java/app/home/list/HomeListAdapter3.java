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

import androidx.recyclerview.widget.RecyclerView;

import app.base.common.ErrorLogger;
import app.base.home.HomeData.HomeItem;
import app.base.util.DisplayUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ohio.state.football.news.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Three view types: 0 for "_HEADER", 2 for "_GROUP", and 1 for anything else, including a null
 * type.
 */
public class HomeListAdapter3 extends RecyclerView.h_2<RecyclerView.d0> {

    public List<HomeItem> items;
    public ApplicationContext appContext;
    public int itemLayoutId;
    public f.g.e.d.e imageSize;
    public int textSize;

    public HomeListAdapter3(ApplicationContext appContext, List<HomeItem> items, int itemLayoutId) {
        this.appContext = appContext;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        int size = DisplayUtils.dpToPx(appContext, 150f);
        imageSize = new f.g.e.d.e(size, size);

        // 13 on phones. On tablets, 13 * 1.2f = 15.6, which the int cast truncates to 15. The
        // value is applied in dip at bind.
        textSize = 13;
        if (appContext.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomeItem getItem(int pos) {
        return items.get(pos);
    }

    public List<HomeItem> getItems() {
        return items;
    }

    public void updateItem(HomeItem item) {
        if (items == null || item == null) return;
        // indexOf matches by equals, so only the first equal item is refreshed, and an item not in
        // the list is ignored. The item itself is passed as the payload.
        int position = items.indexOf(item);
        if (position >= 0) {
            this.notifyItemChanged(position, item);
        }
    }

    public void setItems(List<HomeItem> homeItems) {
        // Both lists are handed over before items is cleared, so the old contents are still there
        // for the comparison with homeItems. items must be non-null. homeItems must not be the
        // same list object, because clear() would empty it before addAll runs.
        b.x.e.f_2.b(new ListDiffTask(homeItems, items)).c(this);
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
        // These type checks must match the ones in onBindViewHolder, since the holder casts there
        // depend on the same mapping.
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
    public void onBindViewHolder(RecyclerView.d0 holder, int position) {
        HomeItem currItem = items.get(position);
        if (currItem.type != null && currItem.type.equals("_HEADER")) {
            // Header rows have nothing to bind
        } else if (currItem.type != null && currItem.type.equals("_GROUP")) {
            GroupHolder groupHolder = (GroupHolder) holder;
            groupHolder.titleView.setText(currItem.title);
        } else {
            HomeItemHolder homeItemHolder = (HomeItemHolder) holder;
            homeItemHolder.titleView.setText(currItem.title);

            if (appContext.themeManager.isDarkTheme()) {
                homeItemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            } else {
                homeItemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
            }

            // Size and typeface are set on every bind, using the tablet flag already read in the
            // constructor.
            homeItemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (appContext.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                homeItemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // Both branches set the badge and the background, so a recycled holder never keeps the
            // other state.
            if (currItem.selected) {
                homeItemHolder.badge.c("√");
                homeItemHolder.rootView.setBackgroundColor(appContext.getResources().getColor(R.color.home_item_background_selected));
            } else {
                homeItemHolder.badge.e(false);
                homeItemHolder.rootView.setBackgroundColor(appContext.getResources().getColor(R.color.home_item_background));
            }

            List<f.g.e.q.a_2> urlImageList = new ArrayList<f.g.e.q.a_2>();
            if (currItem.images != null && currItem.images.size() > 0) {
                for (String imageUrl : currItem.images) {
                    // A URL that throws while its request is built is logged and skipped, and the
                    // remaining URLs are still added.
                    try {
                        urlImageList.add(ImageRequestBuilder.t(Uri.parse(imageUrl)).y(false).E(imageSize).a());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            f.g.e.q.a_2[] urlImages = urlImageList.toArray(new f.g.e.q.a_2[urlImageList.size()]);

            // Only set the controller when there is at least one image
            if (urlImages.length > 0) {
                com.facebook.drawee.d.a_2 controller = com.facebook.drawee.b.a.c_2.g().C(urlImages, false).y(false)
                        .b(homeItemHolder.thumbView.getController()).build();

                homeItemHolder.thumbView.setController(controller);
                homeItemHolder.thumbView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.d0 onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 rows use the header/footer layout with a FooterHolder, which holds no views to
        // bind.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);

            FooterHolder vh = new FooterHolder(itemView);
            return vh;
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);

            itemView.findViewById(R.id.group_title_tag).setBackgroundColor(appContext.themeManager.getAccentColor());

            GroupHolder vh = new GroupHolder(itemView);
            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);

            HomeItemHolder vh = new HomeItemHolder(itemView);

            // This runs after the HomeItemHolder constructor, so the theme colors passed here come
            // after the resource colors passed there.
            vh.badge.d(appContext.themeManager.getBadgeBackgroundColor());
            vh.badge.a(appContext.themeManager.getBadgeTextColor());

            return vh;
        }
    }

    public static class HomeItemHolder extends RecyclerView.d0 {
        public RelativeLayout rootView;
        public TextView titleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public s.a.a.a_2 badge;

        public HomeItemHolder(View itemView) {
            super(itemView);

            rootView = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // The badge is built once per holder, and onBindViewHolder only calls c and e on it.
            badge = new s.a.a.e(itemView.getContext())
                    .z(0f, true).h(17f, true)
                    .a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .g(false).f(0f, 0f, true)
                    .b(thumbWrap);
            badge.c("√");
            badge.a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class GroupHolder extends RecyclerView.d0 {
        public TextView titleView;

        public GroupHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class FooterHolder extends RecyclerView.d0 {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

}
