// Stands in for the device's media store (the "media" authority), which is absent under Robolectric.
package stub.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the rows inserted under each uri path (e.g. /external/images/media) and answers queries on
 * that path: projection, a selection of one "column = ?" term, and an ascending sort on one column.
 */
public class MediaStoreProvider extends ContentProvider {
	private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		List<Map<String, Object>> rows = tables.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
		Map<String, Object> row = new HashMap<>();
		for (String key : values.keySet()) {
			row.put(key, values.get(key));
		}
		rows.add(row);
		return uri;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : tables.getOrDefault(uri.getPath(), new ArrayList<>())) {
			if (matches(row, selection, selectionArgs)) {
				rows.add(row);
			}
		}
		if (sortOrder != null) {
			String column = sortOrder.trim().split("\\s+")[0];
			rows.sort(Comparator.comparing(row -> sortKey(row.get(column))));
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : projection) {
				builder.add(row.get(column));
			}
		}
		return cursor;
	}

	private static boolean matches(Map<String, Object> row, String selection, String[] args) {
		if (selection == null || selection.trim().isEmpty()) {
			return true;
		}
		String column = selection.split("=")[0].trim();
		return String.valueOf(row.get(column)).equals(args[0]);
	}

	/** Numbers sort by value, the rest as text; a missing value sorts first. */
	private static String sortKey(Object value) {
		if (value instanceof Number) {
			return String.format("%020d", ((Number) value).longValue());
		}
		return value == null ? "" : value.toString();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
