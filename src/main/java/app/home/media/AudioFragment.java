/*
 * Shows the device's audio files under a header row named after the module. onCreate reads the
 * module id from the arguments, and onCreateView runs LoadTask, which queries the media store off
 * the main thread; its onPostExecute then sets a MediaListAdapter on the list.
 */
package app.home.media;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.ohio.state.football.news.app.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.home.list.MediaListAdapter;

/**
 * The audio module: the device's audio files from the media store, by name, under a header row.
 */
public class AudioFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;
	public RecyclerView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) requireContext().getApplicationContext();
		moduleId = requireArguments().getLong(MainActivity.ARG_MODULE_ID);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		// The task runs on every view creation, so a recreated view loads afresh.
		new LoadTask().execute();
		return list;
	}

	public class LoadTask extends BackgroundTask<Void, Void, List<MediaStoreItem>> {
		@Override
		public List<MediaStoreItem> doInBackground(Void... params) {
			List<MediaStoreItem> items = new ArrayList<>();
			MediaStoreItem header = new MediaStoreItem();
			// viewType 0 marks the header row; each file row gets 1.
			header.viewType = 0;
			header.name = appContext.moduleManager.getModule(moduleId).name;
			items.add(header);
			String[] columns = { MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME,
					MediaStore.Audio.AudioColumns.DURATION };
			try (Cursor cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, MediaStore.Audio.AudioColumns.DISPLAY_NAME + " ASC")) {
				// Columns are read by index in the order of columns: 0 path, 1 display name, 2
				// duration. A null cursor skips the loop, and an exception is logged while the
				// rows read so far, at least the header, are still shown.
				while (cursor != null && cursor.moveToNext()) {
					MediaStoreItem item = new MediaStoreItem();
					item.viewType = 1;
					item.path = cursor.getString(0);
					item.name = cursor.getString(1);
					item.duration = cursor.getLong(2);
					items.add(item);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return items;
		}

		@Override
		public void onPostExecute(List<MediaStoreItem> items) {
			// The query can outlast the fragment; once it is no longer added, the result is
			// dropped instead of being set on a detached list.
			if (isAdded()) {
				list.setAdapter(new MediaListAdapter(appContext, items, R.layout.media_list_item));
			}
		}
	}
}
