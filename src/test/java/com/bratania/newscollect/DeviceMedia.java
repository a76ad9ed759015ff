/*
 * Test content provider that answers any query with one row whose _data column holds the path part
 * of the given URI. uri() builds such a URI from a file path, and every write method does nothing.
 */
package com.bratania.newscollect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The device's media store as the recorder answers it: content://device.media/PATH has the file
 * PATH in its _data column.
 */
public class DeviceMedia extends ContentProvider {

	/**
	 * The path is appended right after the authority, so it needs a leading slash to come back
	 * unchanged from getPath().
	 */
	public static Uri uri(String path) {
		return Uri.parse("content://device.media" + path);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args,
			String order) {
		// Projection, selection and order are ignored; each query returns exactly one row.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
		cursor.addRow(new Object[] { uri.getPath() });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
