/*
 * Queries the calendar provider's Instances table for the local day around a date, limited to a
 * list of calendar ids, and returns only the titles in order of start time.
 */
package com.beltetro.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads the device calendar's event instances of a day.
 */
public class CalendarContentResolver {

	private final Context m_Context;

	public CalendarContentResolver(Context context) {
		m_Context = context;
	}

	/**
	 * The titles of the event instances of the date's day in the given calendars, ordered by
	 * begin; empty when no calendar is given or the provider answers no cursor.
	 */
	public ArrayList<String> getInstances(Date date, String[] calIds) {
		ArrayList<String> result = new ArrayList<String>();
		if (calIds == null || calIds.length == 0)
			return result;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Local midnight that starts the day; adding one date afterwards spans 23 or 25 hours
		// across a clock change.
		long begin = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);

		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, begin);
		// The range ends one millisecond before the next midnight, so an instance that begins
		// exactly then is left to the next day.
		ContentUris.appendId(builder, cal.getTimeInMillis() - 1);

		// One placeholder per id: {"1","3"} gives calendar_id IN (?,?), and the ids are passed as
		// the arguments.
		StringBuilder selection = new StringBuilder(CalendarContract.Instances.CALENDAR_ID + " IN (?");
		for (int i = 1; i < calIds.length; i++)
			selection.append(",?");
		selection.append(")");

		Cursor cursor = m_Context.getContentResolver().query(builder.build(),
				new String[] { CalendarContract.Instances.TITLE }, selection.toString(), calIds,
				CalendarContract.Instances.BEGIN + " ASC");
		if (cursor == null)
			return result;
		// Column 0 is the title, the only column in the projection.
		while (cursor.moveToNext())
			result.add(cursor.getString(0));
		cursor.close();
		return result;
	}
}
