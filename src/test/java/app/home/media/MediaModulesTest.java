/*
 * Opens the photo and video, music and downloads modules of MainActivity from the home page and
 * checks their lists. Before each test MediaStoreProvider is registered under MediaStore's "media"
 * authority, so the content resolver's MediaStore inserts and queries go to it. open taps a module
 * by its configured name, and waitForList polls the main content until its RecyclerView has the
 * expected adapter. view lays the list out again on each call, so rows reflect the adapter's
 * current data.
 */
package app.home.media;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.MainActivityTest;
import com.ohio.state.football.news.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.home.list.FileListAdapter;
import app.home.list.LocalMediaAdapter;
import app.home.list.MediaFolderAdapter;
import app.home.list.MediaListAdapter;
import stub.mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MediaModulesTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		// The authority "media" is the one MediaStore content URIs use.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Test
	public void mediaModuleListsFoldersWithCounts() throws Exception {
		insertPhotosAndVideos();
		RecyclerView list = open(2, MediaFolderAdapter.class);
		// One group header plus one row per bucket: Camera (bucket 1) holds a.jpg, b.jpg and
		// clip.mp4, and Screenshots holds s.png.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Photos and Videos", text(list, 0, R.id.group_ba_title));
		assertEquals("Camera", text(list, 1, R.id.media_file_name));
		assertEquals("3", text(list, 1, R.id.media_folder_count));
		assertEquals("Screenshots", text(list, 2, R.id.media_file_name));
		assertEquals("1", text(list, 2, R.id.media_folder_count));
	}

	@Test
	public void tappingAFolderShowsItsItemsAndBackReturns() throws Exception {
		insertPhotosAndVideos();
		RecyclerView folders = open(2, MediaFolderAdapter.class);
		folders.findViewHolderForAdapterPosition(1).itemView.performClick();
		RecyclerView items = waitForList(LocalMediaAdapter.class);
		// The header plus the three Camera entries.
		assertEquals(4, items.getAdapter().getItemCount());
		assertEquals("Camera", text(items, 0, R.id.group_ba_title));
		// Newest first: the video, with its duration; the images show none.
		assertEquals("1:05", text(items, 1, R.id.media_info_text));
		assertEquals(View.VISIBLE, view(items, 1, R.id.media_info_text).getVisibility());
		// Position 2 is b.jpg (added at 300), an image, so its info view is hidden.
		assertEquals(View.GONE, view(items, 2, R.id.media_info).getVisibility());

		activity.getOnBackPressedDispatcher().onBackPressed();
		assertEquals("Camera", text(waitForList(MediaFolderAdapter.class), 1, R.id.media_file_name));
	}

	@Test
	public void audioModuleListsFilesWithDurations() throws Exception {
		Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		insert(audio, "/sdcard/Music/b.mp3", null, null, 1, 185000L);
		insert(audio, "/sdcard/Music/a.mp3", null, null, 2, 60000L);
		RecyclerView list = open(3, MediaListAdapter.class);
		// Rows come sorted by name, a.mp3 before b.mp3, regardless of insert order. 60000 ms shows
		// as 1:00 and 185000 ms as 3:05.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Music", text(list, 0, R.id.group_ba_title));
		assertEquals("a.mp3", text(list, 1, R.id.media_file_name));
		assertEquals("1:00", text(list, 1, R.id.media_folder_duration));
		assertEquals("b.mp3", text(list, 2, R.id.media_file_name));
		assertEquals("3:05", text(list, 2, R.id.media_folder_duration));
	}

	@Test
	public void deletingADownloadAsksFirst() throws Exception {
		// Both files go into the app's own external Downloads folder, which the downloads module
		// lists.
		File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File notes = new File(folder, "notes.txt");
		Files.write(notes.toPath(), "notes".getBytes());
		Files.write(new File(folder, "report.pdf").toPath(), "report".getBytes());
		RecyclerView list = open(4, FileListAdapter.class);
		FileListAdapter adapter = (FileListAdapter) list.getAdapter();
		assertEquals(2, adapter.getItemCount());
		// The row is located through the adapter's file list, so the test does not depend on the
		// listing order.
		int row = adapter.files.indexOf(notes);

		view(list, row, R.id.context).performClick();
		// Cancelling the confirmation keeps both the file and its row.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(notes.exists());
		assertEquals(2, adapter.getItemCount());

		view(list, row, R.id.context).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(notes.exists());
		assertEquals(1, adapter.getItemCount());
		assertEquals("report.pdf", text(list, 0, R.id.title));
	}

	private void insertPhotosAndVideos() {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		insert(images, "/sdcard/DCIM/Camera/a.jpg", "1", "Camera", 100, null);
		insert(images, "/sdcard/Pictures/Screenshots/s.png", "2", "Screenshots", 200, null);
		insert(images, "/sdcard/DCIM/Camera/b.jpg", "1", "Camera", 300, null);
		insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/clip.mp4", "1", "Camera", 400, 65000L);
	}

	/**
	 * Every column is put even when null, so audio rows carry null bucket columns and images a
	 * null duration.
	 */
	private void insert(Uri uri, String path, String bucketId, String bucket, long dateAdded, Long duration) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Video.VideoColumns.DURATION, duration);
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	/**
	 * Module ids 2, 3 and 4 are looked up for their names, which are the titles shown on the home
	 * page.
	 */
	private RecyclerView open(long moduleId, Class<?> adapterClass) throws InterruptedException {
		activity = MainActivityTest.start();
		MainActivityTest.tap(activity, activity.appContext.moduleManager.getModule(moduleId).name);
		return waitForList(adapterClass);
	}

	/** Idles until the screen shown is a list with an adapter of the class. */
	private RecyclerView waitForList(Class<?> adapterClass) throws InterruptedException {
		// Up to 250 rounds, each running the main looper and sleeping 20 ms so background loads
		// can finish.
		for (int i = 0; i < 250; i++) {
			shadowOf(getMainLooper()).idle();
			Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
			if (fragment != null && fragment.getView() instanceof RecyclerView) {
				RecyclerView list = (RecyclerView) fragment.getView();
				if (adapterClass.isInstance(list.getAdapter())) {
					return list;
				}
			}
			Thread.sleep(20);
		}
		fail("no " + adapterClass.getSimpleName());
		// fail throws, so this return only satisfies the compiler.
		return null;
	}

	private void answer(int button) {
		// The first idle lets the dialog appear. The second lets the button's handler, the
		// deletion and the list update run.
		shadowOf(getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** A view of the row at the position, laid out as it is now. */
	private static View view(RecyclerView list, int position, int id) {
		// Measured at exactly 480 by 2000 pixels so every row of these short lists has a view
		// holder.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	private static String text(RecyclerView list, int position, int id) {
		return ((TextView) view(list, position, id)).getText().toString();
	}
}
