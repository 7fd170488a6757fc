/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which belongs to
 * the device and which Robolectric does not serve. It keeps event instances (title, begin, end,
 * calendar_id) in a SQLite table, takes them by insert, and answers instances/when/<begin>/<end>
 * with the rows that overlap that range and match the caller's selection, in the caller's
 * projection and order.
 */
package com.beltetro.calendar.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private SQLiteOpenHelper m_helper;

	@Override
	public boolean onCreate() {
		m_helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, title TEXT, begin INTEGER, end INTEGER, calendar_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Takes rows straight into the instances table; the device's calendar provider refuses
		// inserts into instances, which it builds by expanding events.
		return ContentUris.withAppendedId(uri, m_helper.getWritableDatabase().insert("instances", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() != 4 || !path.get(0).equals("instances") || !path.get(1).equals("when"))
			throw new IllegalArgumentException("Unknown uri " + uri);
		List<String> args = new ArrayList<String>(Arrays.asList(path.get(3), path.get(2)));
		// A plain overlap on stored rows, with no expansion of recurring events as on a device.
		String where = "begin <= ? AND end >= ?";
		if (selection != null) {
			where += " AND (" + selection + ")";
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}
		return m_helper.getReadableDatabase().query("instances", projection, where,
				args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
