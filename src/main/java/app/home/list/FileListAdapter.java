/*
 * Binds a list of File objects into RecyclerView rows that all use one layout resource, showing
 * each file's name, last-modified date, a readable size and a thumbnail. onCreateViewHolder
 * inflates layoutRes and looks up the row views, and onBindViewHolder fills them from getItem. The
 * list is held by reference, so removeFile changes the caller's list and then tells the
 * RecyclerView which row went away. Clicks reach the OnItemClickListener set through
 * setItemClickListener, which receives the bound position and the clicked view.
 */
package app.home.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ohio.state.football.news.vzunnozfoukpkpxgriww.R;

import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;
import app.core.util.DisplayUtils;
import app.util.MimeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ApplicationContext context;
	/**
	 * Held by reference, not copied. A null list is allowed: getItemCount reports 0 and getItem
	 * returns null.
	 */
	public List<File> files;
	public OnItemClickListener itemClickListener;
	public int layoutRes;
	public ResizeOptions imageSize;

	/**
	 * Receives the adapter position the row was bound at and the view that was clicked.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position, View v);
	}

	public static class FileViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView modifiedView;
		public TextView sizeView;
		public SimpleDraweeView thumbView;
		public ImageView iconView;

		public FileViewHolder(View v) {
			super(v);
			titleView = v.findViewById(R.id.title);
			modifiedView = v.findViewById(R.id.modified);
			sizeView = v.findViewById(R.id.size);
			thumbView = v.findViewById(R.id.icon);
			// thumbView and iconView are looked up by the ids shown here, and only iconView gets
			// the click listener in onBindViewHolder.
			iconView = v.findViewById(R.id.context);
		}

	}

	public FileListAdapter(ApplicationContext context, List<File> files, int layoutRes) {
		this.context = context;
		this.files = files;
		this.layoutRes = layoutRes;
		
		// 150 dp converted to pixels for the current display density, used for both width and
		// height.
		int imageSizePixels = DisplayUtils.dpToPx(context, 150.0f);
		imageSize = new ResizeOptions(imageSizePixels, imageSizePixels);
	}

	public File getItem(int position) {
		if (files != null)
			return files.get(position);
		else
			return null;
	}

	/**
	 * Removes the first entry that matches by equals(). A null list, a null file or a file not in
	 * the list leaves the list and the view unchanged.
	 */
	public void removeFile(File f) {
		if (this.files == null || f == null) {
			return;
		}
		final int filePosition = files.indexOf(f);
		if (filePosition < 0) {
			return;
		}
		files.remove(filePosition);
		notifyItemRemoved(filePosition);
		// Rows after the removed one move up by one and are rebound, because their click listeners
		// captured their old position at bind time.
		notifyItemRangeChanged(filePosition, files.size());
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getItemCount() {
		if (files != null)
			return files.size();
		else
			return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// The cast holds because onCreateViewHolder only ever creates a FileViewHolder.
		FileViewHolder fileholder = (FileViewHolder) holder;
		// Any exception during binding is logged, and the row keeps whatever was set before it was
		// thrown.
		try {

			// Item click
			fileholder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// position is the value captured at bind time, so the reported index is
						// only current because removeFile makes the following rows rebind.
						itemClickListener.onItemClick(position, v);
					}
				}
			});

			File f = getItem(position);

			// Apply theme
			if (context.themeManager.isDarkTheme()) {

				fileholder.titleView.setTextColor(context.getResources().getColor(
						R.color.theme_dark_title));
				fileholder.modifiedView.setTextColor(context.getResources().getColor(
						R.color.theme_dark_footer));
				fileholder.sizeView.setTextColor(context.getResources().getColor(
						R.color.theme_dark_footer));

			} else {

				fileholder.titleView.setTextColor(context.getResources().getColor(
						R.color.theme_light_title));
				fileholder.modifiedView.setTextColor(context.getResources().getColor(
						R.color.theme_light_footer));
				fileholder.sizeView.setTextColor(context.getResources().getColor(
						R.color.theme_light_footer));

			}

			String title = "";
			if (f != null) {
				title = f.getName();
			}

			fileholder.titleView.setText(title);

			if (f != null) {

				// File.lastModified is in milliseconds since the epoch and is 0 when it can't be
				// read, which gives the epoch date.
				Date date = new Date(f.lastModified());

				String modifiedDate = DateFormatter.format(context, date, null);
				fileholder.modifiedView.setText(modifiedDate);

			}

			String fileSize = "";
			// "#.#" keeps at most one decimal place and drops a trailing zero, so 2.0 prints as 2.
			DecimalFormat format = new DecimalFormat("#.#");
			// The tests are strictly greater than, so exactly 1,048,576 bytes shows as 1024 KB and
			// exactly 1024 bytes as 1024 bytes. For example, 1,572,864 / 1,048,576 = 1.5 MB, and
			// 2048 / 1024 = 2 KB.
			if (f.length() > 1024 * 1024) {
				fileSize = String.format("%s",
						format.format((double) f.length() / (1024 * 1024))) + " " + context.getResources().getString(R.string.megabyte_short);
			} else if (f.length() > 1024) {
				fileSize = String.format("%s", format.format((double) f.length() / 1024)) + " " + context.getResources().getString(R.string.kilobyte_short);
			} else {
				fileSize = String.format("%s", format.format(f.length())) + " " + context.getResources().getString(R.string.bytes);
			}

			fileholder.sizeView.setText(fileSize);

			// Load thumb
			fileholder.thumbView.clearColorFilter(); // a recycled row may still carry the file icon's tint
			// The MIME type from the path picks the thumbnail. Audio gets a fixed icon, and image
			// or video is decoded from the file itself. Any other type, or no type, gets the
			// tinted generic file icon.
			String mime = MimeUtils.getMimeType(f.getPath());

			if (mime != null) {
				if (mime.contains("audio")) {
					fileholder.thumbView.setImageResource(R.drawable.ic_audio);
				} else if (mime.contains("image") || mime.contains("video")) {

					// Thumbnail
					ImageRequest imageRequest =
							ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(f))
									.setProgressiveRenderingEnabled(false)
									.setLocalThumbnailPreviewsEnabled(false)
									.build();

					final PipelineDraweeControllerBuilder builder =
							Fresco.newDraweeControllerBuilder();
					// Passing the recycled row's current controller lets Fresco reuse it instead
					// of building a new one.
					builder.setOldController(fileholder.thumbView.getController());
					builder.setImageRequest(imageRequest);
					builder.setAutoPlayAnimations(false);
					builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
						@Override
						public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
						}

						@Override
						public void onFinalImageSet(String id, ImageInfo imageInfo,
								Animatable anim) {
							super.onFinalImageSet(id, imageInfo, anim);
						}

						@Override
						public void onFailure(String id, Throwable throwable) {
						}
					});

					fileholder.thumbView.setController(builder.build());

				} else {
					fileholder.thumbView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
					// Semi-transparent tint with alpha 200 of 255. The next bind of this row
					// clears it first.
					fileholder.thumbView.setColorFilter(Color.argb(200, 60, 178, 239));
				}
			} else {
				fileholder.thumbView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
				fileholder.thumbView.setColorFilter(Color.argb(200, 60, 178, 239));
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(layoutRes, parent, false);
		FileViewHolder holder = new FileViewHolder(view);
		return holder;
	}
}
