/*
 * Shows the device's images and videos in a three-column grid, either as folders or as the
 * contents of one folder. Without ARG_BUCKET_ID, LoadTask groups every item by media-store bucket
 * into folder rows, and tapping one opens a new MediaFragment for that bucket on the back stack.
 * With it, LoadTask lists just that bucket's items. items and folderIds are parallel, index for
 * index, and onPostExecute replaces them together; the span lookup and openFolder read them by
 * adapter position.
 */
package app.home.media;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.ohio.state.football.news.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.home.list.LocalMediaAdapter;
import app.home.list.MediaFolderAdapter;

/**
 * The media module: the device's image and video folders from the media store, newest first. Tapping
 * a folder opens the same screen for that folder (ARG_BUCKET_ID), with its images and videos; back
 * returns to the folders.
 */
public class MediaFragment extends Fragment {
	public static final String ARG_BUCKET_ID = "ARG_BUCKET_ID";
	public static final String ARG_BUCKET_NAME = "ARG_BUCKET_NAME";
	public static final String TYPE_IMAGE = "Local.Image";
	public static final String TYPE_VIDEO = "Local.Video";
	private static final int SPAN_COUNT = 3;

	public ApplicationContext appContext;
	public long moduleId;
	/** The folder shown, or null for the list of folders. */
	public String bucketId;
	public String bucketName;
	public RecyclerView list;
	public List<MediaStoreItem> items = new ArrayList<>();
	/** The bucket id of each row of the folder list (null for the header). */
	public List<String> folderIds = new ArrayList<>();

	/** One image or video as the media store lists it. */
	private static class Entry {
		MediaStoreItem item;
		String bucketId;
		String bucketName;
		/**
		 * Used only to merge images and videos into one order, newest first.
		 */
		long dateAdded;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) requireContext().getApplicationContext();
		moduleId = requireArguments().getLong(MainActivity.ARG_MODULE_ID);
		bucketId = requireArguments().getString(ARG_BUCKET_ID);
		bucketName = requireArguments().getString(ARG_BUCKET_NAME);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new RecyclerView(inflater.getContext());
		GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), SPAN_COUNT);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The header row (viewType 0) fills all three columns; every other row takes one.
				return items.get(position).viewType == 0 ? SPAN_COUNT : 1;
			}
		});
		list.setLayoutManager(layoutManager);
		// Only the folder list handles taps; rows inside a folder get no listener.
		if (bucketId == null) {
			list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
				@Override
				public void onChildViewAttachedToWindow(@NonNull View view) {
					view.setOnClickListener(v -> openFolder(list.getChildAdapterPosition(v)));
				}

				@Override
				public void onChildViewDetachedFromWindow(@NonNull View view) {
					view.setOnClickListener(null);
				}
			});
		}
		new LoadTask().execute();
		return list;
	}

	private void openFolder(int position) {
		// NO_POSITION comes for a view being removed, and the header's id is null, so neither
		// opens anything.
		if (position == RecyclerView.NO_POSITION || folderIds.get(position) == null) {
			return;
		}
		// Copying the arguments carries ARG_MODULE_ID, which the new screen reads in onCreate; the
		// bucket id and the row's folder name are added to it.
		Bundle args = new Bundle(requireArguments());
		args.putString(ARG_BUCKET_ID, folderIds.get(position));
		args.putString(ARG_BUCKET_NAME, items.get(position).name);
		MediaFragment fragment = new MediaFragment();
		fragment.setArguments(args);
		// The new screen takes this one's container in the parent manager, and its back-stack
		// entry brings the folder list back on back.
		getParentFragmentManager().beginTransaction()
				.replace(getId(), fragment)
				.addToBackStack(null)
				.commit();
	}

	/** Loads the folders, or the folder's images and videos, and shows them under a header row. */
	public class LoadTask extends BackgroundTask<Void, Void, List<MediaStoreItem>> {
		/**
		 * Filled in the background along with result and handed to folderIds only in
		 * onPostExecute, so items and folderIds change together.
		 */
		private final List<String> ids = new ArrayList<>();

		@Override
		public List<MediaStoreItem> doInBackground(Void... params) {
			List<Entry> entries = new ArrayList<>();
			query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, entries);
			query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, entries);
			Collections.sort(entries, (a, b) -> Long.compare(b.dateAdded, a.dateAdded));

			List<MediaStoreItem> result = new ArrayList<>();
			MediaStoreItem header = new MediaStoreItem();
			header.viewType = 0;
			result.add(header);
			// The null for the header keeps ids aligned with result, so index 0 matches the
			// header.
			ids.add(null);
			if (bucketId != null) {
				header.name = bucketName;
				for (Entry entry : entries) {
					result.add(entry.item);
				}
				return result;
			}
			header.name = appContext.moduleManager.getModule(moduleId).name;
			// A LinkedHashMap keeps folders in the order of their newest item. For sorted entries
			// img1 in A at 300, a video in B at 200 and img2 in A at 100, the rows are the header,
			// A (count 2, img1's path), then B (count 1), and ids are null, A, B.
			Map<String, MediaStoreItem> folders = new LinkedHashMap<>();
			for (Entry entry : entries) {
				MediaStoreItem folder = folders.get(entry.bucketId);
				if (folder == null) {
					folder = new MediaStoreItem();
					folder.viewType = 1;
					folder.name = entry.bucketName;
					// The folder's picture is its newest item.
					folder.path = entry.item.path;
					folders.put(entry.bucketId, folder);
					// Each bucket enters ids once, in the order of folders.values(), which follows
					// the header in result.
					ids.add(entry.bucketId);
				}
				folder.count++;
			}
			result.addAll(folders.values());
			return result;
		}

		@Override
		public void onPostExecute(List<MediaStoreItem> result) {
			if (!isAdded()) {
				return;
			}
			items = result;
			folderIds = ids;
			if (bucketId == null) {
				list.setAdapter(new MediaFolderAdapter(appContext, items, R.layout.media_folder_item));
			} else {
				list.setAdapter(new LocalMediaAdapter(appContext, items, R.layout.media_local_item));
			}
		}
	}

	/** Adds the images or videos of the media store (only the folder's, when one is shown) to entries. */
	private void query(Uri uri, boolean video, List<Entry> entries) {
		List<String> columns = new ArrayList<>();
		Collections.addAll(columns, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		if (video) {
			columns.add(MediaStore.Video.VideoColumns.DURATION);
		}
		// With a folder shown, the query keeps only that bucket's rows, passing its id as a bound
		// argument.
		String selection = bucketId == null ? null : MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
		String[] args = bucketId == null ? null : new String[] { bucketId };
		try (Cursor cursor = appContext.getContentResolver().query(uri, columns.toArray(new String[0]),
				selection, args, null)) {
			// Columns are read by index in the order built above; duration, index 5, exists only
			// in the video query. An exception is logged and keeps the entries read so far, and
			// the image and video queries each fail on their own.
			while (cursor != null && cursor.moveToNext()) {
				Entry entry = new Entry();
				entry.item = new MediaStoreItem();
				entry.item.viewType = 1;
				entry.item.path = cursor.getString(0);
				entry.item.name = cursor.getString(1);
				entry.dateAdded = cursor.getLong(2);
				entry.bucketId = cursor.getString(3);
				entry.bucketName = cursor.getString(4);
				entry.item.mediaType = video ? TYPE_VIDEO : TYPE_IMAGE;
				if (video) {
					entry.item.duration = cursor.getLong(5);
				}
				entries.add(entry);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
