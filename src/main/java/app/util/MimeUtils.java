package app.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeUtils {

	/**
	 * The MIME type for a file name or path, by its extension; null when unknown.
	 */
	public static String getMimeType(String path) {
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot == path.length() - 1) {
			return null;
		}
		String extension = path.substring(dot + 1).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
