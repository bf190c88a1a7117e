package app.base.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.core.util.ErrorLogger;

/**
 * A record, under the app's cache folder, of the media files whose images have been loaded: one
 * small file per address, holding the address.
 */
public class FileUtils {
	private static File folder;

	/** Called once, from ApplicationContext.onCreate. */
	public static void init(Context context) {
		folder = new File(context.getCacheDir(), "files");
	}

	/** The record's file for an address. */
	public static String getPath(String uri) {
		return new File(folder, UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	/** Writes the address into the record's file at path. */
	public static void store(String path, String uri) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(uri.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			ErrorLogger.log(ex);
		}
	}

	public static boolean exists(Uri uri) {
		return new File(getPath(uri.toString())).exists();
	}
}
