/*
 * Lists the files of the app's external downloads folder and deletes one after the user confirms.
 * LoadTask reads and sorts the folder off the main thread, and onPostExecute builds the adapter,
 * whose item click opens confirmDelete. A confirmed delete removes the file's row from that same
 * adapter.
 */
package app.home.media;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.ohio.state.football.news.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.common.BackgroundTask;
import app.home.list.FileListAdapter;

/**
 * The downloads module: the files in the app's download folder, newest first. A row's context icon
 * asks whether to delete the file.
 */
public class DownloadsFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;
	public RecyclerView list;
	public FileListAdapter adapter;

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
		new LoadTask().execute();
		return list;
	}

	private void confirmDelete(final File file) {
		new AlertDialog.Builder(requireActivity())
				.setMessage(getString(R.string.media_delete_file, file.getName()))
				.setPositiveButton(R.string.media_delete, (dialog, which) -> {
					// The row goes only when the file was really deleted, so the list stays in
					// step with the folder.
					if (file.delete()) {
						adapter.removeFile(file);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public class LoadTask extends BackgroundTask<Void, Void, List<File>> {
		@Override
		public List<File> doInBackground(Void... params) {
			List<File> files = new ArrayList<>();
			File folder = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			// getExternalFilesDir gives null when the storage is not available, and listFiles
			// gives null on failure; either way the list stays empty. The isFile filter leaves out
			// subfolders.
			File[] found = folder == null ? null : folder.listFiles(File::isFile);
			if (found != null) {
				files.addAll(Arrays.asList(found));
				// Newest first: for files modified at 100 and 200, compare(200, 100) is positive,
				// so the file at 200 comes first.
				files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			}
			return files;
		}

		@Override
		public void onPostExecute(List<File> files) {
			if (!isAdded()) {
				return;
			}
			adapter = new FileListAdapter(appContext, files, R.layout.file_list_item);
			// The listener maps the clicked position to its file in the same adapter that a
			// confirmed delete removes it from.
			adapter.setItemClickListener((position, v) -> confirmDelete(adapter.getItem(position)));
			list.setAdapter(adapter);
		}
	}
}
