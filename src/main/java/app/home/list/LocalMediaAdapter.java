/*
 * Shows local media in a RecyclerView as header rows and media tiles, chosen from each item's
 * viewType; null entries count as tiles. Each tile loads its picture through a Fresco controller
 * that tries, in order, the file at the item's path, the item's thumbnail if it is non-empty, and
 * the URL returned by appContext.getFileIconUrl for the name. Video items also show their
 * formatted duration in the info area. Every request shares one fixed resize hint set in the
 * constructor.
 */
package app.home.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateFormatter;
import app.base.util.FileUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ohio.state.football.news.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<MediaStoreItem> items;
    public final ApplicationContext appContext;
    public final int layoutId;

    public final ResizeOptions imageSize;

    public LocalMediaAdapter(ApplicationContext appContext, List<MediaStoreItem> items, int layoutId) {
        this.appContext = appContext;
        this.items = items;
        this.layoutId = layoutId;
        // This is a fixed 200 by 200 pixel hint, not scaled by display density, unlike the
        // dp-based size in MediaFolderAdapter.
        this.imageSize = new ResizeOptions(200, 200);
    }

    public MediaStoreItem getItem(int location) {
        if (items == null) return null;
        return items.get(location);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaStoreItem item = items.get(position);
        // A null entry reports type 1 so that it gets a MediaItemHolder; any viewType other than 0
        // also gets one.
        return item == null ? 1 : item.viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            // A header entry must be non-null, since its name is read without a check.
            headerHolder.titleView.setText(items.get(position).name);
        } else {
            MediaItemHolder imgHolder = (MediaItemHolder) holder;
            MediaStoreItem item = items.get(position);
            if (item != null) {
                imgHolder.nameView.setText(item.name);
                // The name text is set, but the view is hidden on every bind, so a tile shows only
                // the image and the optional info area.
                imgHolder.nameView.setVisibility(View.GONE);
                // equals is called on mediaType, so a null mediaType throws here. Only
                // "Local.Video" shows DateFormatter.formatDuration of the duration; any other
                // value hides both info views.
                if(item.mediaType.equals("Local.Video")){
                    imgHolder.infoView.setText(DateFormatter.formatDuration(item.duration));
                    imgHolder.infoView.setVisibility(View.VISIBLE);
                    imgHolder.infoLayout.setVisibility(View.VISIBLE);
                }else{
                    imgHolder.infoView.setVisibility(View.GONE);
                    imgHolder.infoLayout.setVisibility(View.GONE);
                }
            } else {
                imgHolder.nameView.setVisibility(View.GONE);
                imgHolder.infoView.setVisibility(View.GONE);
                imgHolder.infoLayout.setVisibility(View.GONE);
                // A null item has no file to show either.
                imgHolder.imageView.setController(null);
                // Returning early skips building requests, which read the entry's path and name.
                return;
            }

            if (imgHolder.nameView != null) {
                if (appContext.themeManager.isDarkTheme()) {
                    imgHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                } else {
                    imgHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> urlImageList = new ArrayList<ImageRequest>();
            // This reads the same entry as item, so item is known to be non-null here. The file
            // request comes first in the list and therefore wins whenever it can be loaded.
            final Uri uri = Uri.fromFile(new File(items.get(position).path));
            urlImageList.add(ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(imageSize).build());

            if (!TextUtils.isEmpty(item.thumbnail)) {
                urlImageList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnail)).setResizeOptions(imageSize).build());
            }
            // The icon request is always added last as the final fallback, so the array holds 2 or
            // 3 requests depending on the thumbnail.
            urlImageList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(appContext.getFileIconUrl(item.name))).setResizeOptions(imageSize).build());
            ImageRequest[] urlImages = urlImageList.toArray(new ImageRequest[urlImageList.size()]);

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(urlImages, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(imgHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ui) {
                            // The listener runs whenever an image loads, whichever request
                            // supplied it and whether or not successful is true. If
                            // FileUtils.exists reports the file URI as absent, it calls
                            // FileUtils.store with the path derived from the URI string and the
                            // URI string itself.
                            if (!FileUtils.exists(uri)) {
                                FileUtils.store(FileUtils.getPath(uri.toString()), uri.toString());
                            }
                        }
                    }).build();

            imgHolder.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            HeaderHolder vh = new HeaderHolder(itemView);

            // The accent colour is set once at creation, so recycled headers keep the colour they
            // were made with.
            itemView.findViewById(R.id.group_bar_tag).setBackgroundColor(appContext.themeManager.getAccentColor());
            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            MediaItemHolder vh = new MediaItemHolder(itemView);
            return vh;
        }
    }

    /**
     * The layout passed as layoutId must provide these four ids with these view types, because the
     * casts run on every new holder.
     */
    public static class MediaItemHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView infoView;
        public LinearLayout infoLayout;

        public MediaItemHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.media_file_name);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.media_file_image);
            infoView = (TextView) itemView.findViewById(R.id.media_info_text);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.media_info);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.group_ba_title);
        }
    }

}
