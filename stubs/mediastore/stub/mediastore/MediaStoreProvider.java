// Stands in for the device's media store (the "media" authority), which is absent under Robolectric.
package stub.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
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
 * that path: projection, a selection of "column = ?" terms joined by AND, and a sort order of one
 * column with ASC or DESC.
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
		long id = rows.size() + 1;
		row.put("_id", id);
		rows.add(row);
		return ContentUris.withAppendedId(uri, id);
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
			String[] order = sortOrder.trim().split("\\s+");
			Comparator<Map<String, Object>> comparator = Comparator.comparing(row -> sortKey(row.get(order[0])));
			rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
		}
		if (projection == null) {
			projection = rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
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
		String[] terms = selection.split("(?i)\\s+AND\\s+");
		for (int i = 0; i < terms.length; i++) {
			String column = terms[i].split("=")[0].trim();
			if (!String.valueOf(row.get(column)).equals(args[i])) {
				return false;
			}
		}
		return true;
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
