/*
 * Shows media folders in a RecyclerView as header rows and folder tiles, chosen from each entry's
 * viewType. A tile shows the folder name and count and loads a cover through a Fresco controller
 * that tries the file at the entry's path, then its thumbnail if it is non-empty, then the icon
 * URL from appContext.getFileIconUrl. Tiles get rounded corners whose overlay colour follows the
 * theme at the time the holder is created. Thumbnail and icon requests use one resize hint derived
 * from 200 dp in the constructor.
 */
package app.home.list;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DisplayUtils;
import app.base.util.FileUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ohio.state.football.news.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<MediaStoreItem> items;
    public final ApplicationContext appContext;
    public final int layoutId;

    public final ResizeOptions imageSize;
    public final Size thumbSize;

    public MediaFolderAdapter(ApplicationContext appContext, List<MediaStoreItem> items, int layoutId) {
        this.appContext = appContext;
        this.items = items;
        this.layoutId = layoutId;

        // The DisplayUtils.dpToPx result for 200f is used as both the width and the height of the
        // resize hint.
        int size = DisplayUtils.dpToPx(appContext, 200f);
        imageSize = new ResizeOptions(size, size);
        thumbSize = new Size(size, size);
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
        // viewType is read without a null check, so every entry must be non-null; onBindViewHolder
        // calls this method first.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            FolderHeaderHolder folderHeaderHolder = (FolderHeaderHolder) holder;
            folderHeaderHolder.titleView.setText(items.get(position).name);
        } else {
            MediaStoreItem item = items.get(position);
            FolderItemHolder folderItemHolder = (FolderItemHolder) holder;

            if (item != null) {
                folderItemHolder.nameView.setText(item.name);
                folderItemHolder.nameView.setVisibility(View.VISIBLE);
                // String.valueOf is needed because TextView.setText with an int looks up a string
                // resource id instead of showing the number.
                folderItemHolder.countView.setText(String.valueOf(item.count));
                folderItemHolder.countView.setVisibility(View.VISIBLE);
            } else {
                folderItemHolder.nameView.setVisibility(View.GONE);
                folderItemHolder.countView.setVisibility(View.GONE);
            }

            // Both text views are recoloured on every bind, so recycled holders follow the current
            // theme.
            if (folderItemHolder.nameView != null) {
                if (appContext.themeManager.isDarkTheme()) {
                    folderItemHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    folderItemHolder.countView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                } else {
                    folderItemHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    folderItemHolder.countView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> urlImageList = new ArrayList<ImageRequest>();
            final Uri uri = Uri.fromFile(new File(this.items.get(position).path));
            // Unlike the thumbnail and icon requests, this first request has no resize hint, so
            // the file is decoded at its own dimensions.
            urlImageList.add(ImageRequestBuilder.newBuilderWithSource(uri).build());


            if (!TextUtils.isEmpty(item.thumbnail)) {
                urlImageList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnail)).setResizeOptions(imageSize).build());
            }
            // The icon request is always appended last as the final fallback, giving 2 or 3
            // requests depending on whether a thumbnail exists.
            urlImageList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(appContext.getFileIconUrl(item.name))).setResizeOptions(imageSize).build());
            ImageRequest[] urlImages = urlImageList.toArray(new ImageRequest[urlImageList.size()]);



            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(urlImages, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(folderItemHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ui) {
                            // The listener fires on any load, whichever request supplied it and
                            // whatever successful is. It calls FileUtils.store only when
                            // FileUtils.exists reports the file URI as absent.
                            if (!FileUtils.exists(uri)) {
                                FileUtils.store(FileUtils.getPath(uri.toString()), uri.toString());
                            }
                        }
                    }).build();

            folderItemHolder.imageView.setController(controller);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            FolderHeaderHolder vh = new FolderHeaderHolder(itemView);
            itemView.findViewById(R.id.group_bar_tag).setBackgroundColor(appContext.themeManager.getAccentColor());
            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);

            FolderItemHolder itemHolder = new FolderItemHolder(itemView);
            // Corners start at 0 and are then set to the DisplayUtils.dpToPx value for 10f. The
            // overlay colour paints the area outside the rounded corners in a colour picked by the
            // theme at creation, so recycled holders keep that colour after a theme change.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
            roundingParams.setCornersRadius(DisplayUtils.dpToPx(appContext, 10f));

            if (appContext.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(appContext.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(appContext.getResources().getColor(R.color.card_background_light));
            }

            itemHolder.imageView.getHierarchy().setRoundingParams(roundingParams);

            return itemHolder;
        }
    }

    /**
     * The layout passed as layoutId must provide media_file_name, media_folder_count and
     * media_file_image with these view types, because the casts run for every new holder.
     */
    public static class FolderItemHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView countView;

        public FolderItemHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.media_file_name);
            countView = (TextView) itemView.findViewById(R.id.media_folder_count);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.media_file_image);
        }
    }

    public static class FolderHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public FolderHeaderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.group_ba_title);
        }
    }

}
