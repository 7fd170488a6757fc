package com.beltetro.calendar;

import static com.beltetro.calendar.SheetsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;

import com.beltetro.calendar.host.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

	private final Application m_app = RuntimeEnvironment.getApplication();

	private void insert(String title, Date begin, int calendarId) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Instances.TITLE, title);
		values.put(CalendarContract.Instances.BEGIN, begin.getTime());
		// Each instance lasts one hour.
		values.put(CalendarContract.Instances.END, begin.getTime() + 3600000);
		values.put(CalendarContract.Instances.CALENDAR_ID, calendarId);
		m_app.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, values);
	}

	@Test
	public void daysSheetListsTheEventsOfTheChosenCalendars() {
		// Serves the calendar authority in the Robolectric run, so the resolver's query reaches
		// the inserted rows.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		Date day = day(2027, 4, 13);
		insert("Обед", new Date(day.getTime() + 3600000), 1);
		// Inserted after the 13:00 entry but beginning at noon, so ordering by begin must put it
		// first; the calendar-2 row and the 15 April row must stay out.
		insert("Встреча", day, 1);
		insert("Чужое", day, 2);
		insert("Послезавтра", day(2027, 4, 15), 1);

		CalendarContentResolver resolver = new CalendarContentResolver(m_app);
		assertEquals(Arrays.asList("Встреча", "Обед"), resolver.getInstances(day, new String[] { "1" }));
		assertEquals(Collections.emptyList(), resolver.getInstances(day(2027, 4, 14), new String[] { "1" }));
		assertEquals(Collections.emptyList(), resolver.getInstances(day, new String[0]));

		// Its settings are read before CalendarsIds is written, so it lists no calendars; the
		// shared painter's settings are first loaded later, inside getPainter, and pick up "1".
		Painter plain = new Painter(m_app, null);
		plain.setSettings(new MySettings(m_app));
		m_app.getSharedPreferences("CalendarSettings", Context.MODE_PRIVATE).edit().putString("CalendarsIds", "1").commit();
		Painter painter = CalendarApplication.getInstance().getPainter();
		assertFalse(plain.getBitmap(day, Painter.SHEET, false).sameAs(painter.getBitmap(day, Painter.SHEET, false)));
		Date other = day(2027, 4, 14);
		// 14 April has no events in calendar 1, so both painters draw the same pixels.
		assertTrue(plain.getBitmap(other, Painter.SHEET, false).sameAs(painter.getBitmap(other, Painter.SHEET, false)));
	}
}
