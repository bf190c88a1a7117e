/*
 * Feeds a RecyclerView with MediaStoreItem entries that each carry their own viewType. A value of
 * 0 makes a header row showing the item's name; any other value makes a file row with name,
 * formatted duration and thumbnail. A file row's thumbnail is a Fresco controller holding up to
 * three requests tried in order. A load callback stores the file's path through FileUtils when
 * FileUtils.exists rejects the file URI. Thumbnails are requested at a fixed 200 by 200 pixels,
 * not converted from dp.
 */
package app.home.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null. getItem and getItemCount handle that, but getItemViewType and binding read it
     * directly.
     */
    public List<MediaStoreItem> items;
    public final int itemLayoutRes;
    public final ApplicationContext context;
    public final ResizeOptions imageSize;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutRes) {
        super();

        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;

        // The 200 px square is used at every screen density, unlike the dp-based sizes in the home
        // lists.
        imageSize = new ResizeOptions(200, 200);
    }

    /**
     * Returns null for a null list; otherwise List.get, which throws for an index outside
     * 0..size-1.
     */
    public MediaStoreItem getItem(int index) {
        if (items == null) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model's own viewType is returned unchanged, so the data decides the row kind.
        // onCreateViewHolder and onBindViewHolder both treat 0 as a header and every other value
        // as a file row.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The row kind is read through getItemViewType, the same source RecyclerView used to
        // create the holder, so the casts below match the holder class.
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
            headerHolder.groupTitle.setText(items.get(position).name);

        } else {
            FileViewHolder fileHolder = (FileViewHolder) viewHolder;
            MediaStoreItem item = items.get(position);

            if (item != null) {
                fileHolder.fileName.setText(item.name);
                fileHolder.fileName.setVisibility(View.VISIBLE);

                fileHolder.durationView.setText(DateFormatter.formatDuration(item.duration));
                fileHolder.durationView.setVisibility(View.VISIBLE);

            } else {
                fileHolder.fileName.setVisibility(View.GONE);

                fileHolder.durationView.setVisibility(View.GONE);
            }

            // Text colours follow the theme at each bind. durationView is coloured in the same
            // branch that checks fileName, so the layout must supply both.
            if (fileHolder.fileName != null) {
                if (context.themeManager.isDarkTheme()) {
                    fileHolder.fileName.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    fileHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    fileHolder.fileName.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    fileHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requestList = new ArrayList<ImageRequest>();

            // The requests are built in this order: the local file, then the stored thumbnail URL,
            // then one derived from the name. The array keeps that order. TextUtils.isEmpty skips
            // the stored URL when it is null or empty.
            final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
            requestList.add(ImageRequestBuilder.newBuilderWithSource(fileUri)
                    .setResizeOptions(imageSize)
                    .build());
            if (!TextUtils.isEmpty(item.thumbnail)) {
                requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnail))
                        .setResizeOptions(imageSize)
                        .build());
            }
            requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getFileIconUrl(item.name)))
                    .setResizeOptions(imageSize)
                    .build());

            // The file request is always first and the icon request always last, so the array
            // holds two or three entries and never needs an empty case. Fresco shows the first of
            // them that can be loaded.
            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(fileHolder.thumbView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ui) {
                            // The exists check keeps repeated calls from saving the same file
                            // URI to the cache again.
                            if (!FileUtils.exists(fileUri)) {
                                FileUtils.store(FileUtils.getPath(fileUri.toString()), fileUri.toString());
                            }
                        }
                    })
                    .build();

            fileHolder.thumbView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A viewType of 0 inflates the header layout and colours its bar tag with the theme's
        // primary colour once, at creation. Any other value inflates itemLayoutRes.
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_local_header, viewGroup, false);
            HeaderViewHolder headerViewHolder = new HeaderViewHolder(view);
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return headerViewHolder;
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayoutRes, viewGroup, false);
            FileViewHolder viewHolder = new FileViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * Finds the file row's views by id. bind uses all three, so itemLayoutRes must contain each
     * id.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;
        public TextView durationView;
        public SimpleDraweeView thumbView;

        public FileViewHolder(View view) {
            super(view);

            fileName = view.findViewById(R.id.media_file_name);
            thumbView = view.findViewById(R.id.media_file_image);
            durationView = view.findViewById(R.id.media_folder_duration);
        }
    }

    /**
     * Header row whose title is bound from the item's name.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public HeaderViewHolder(View view) {
            super(view);

            groupTitle = view.findViewById(R.id.group_ba_title);
        }
    }
}
