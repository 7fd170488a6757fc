/*
 * Checks the Painter's sheets pixel by pixel: pictures on the front, event text on the back, a
 * countdown line, red weekends, sunrise times from the settings' place and zone, and the settings
 * round trip. The static helpers day and count and the colour predicates are shared with the other
 * tests. 12 April 2027 is the picture day and 13 April a plain Tuesday.
 */
package com.beltetro.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class SheetsTest {

	/** The picture-day placeholder, dark blue, also under the dirty-paper tint. */
	static final IntPredicate PICTURE = c -> Color.blue(c) - Color.red(c) > 50 && Color.blue(c) < 160;
	/**
	 * Dark pixels, counted on the back sheets.
	 */
	static final IntPredicate DARK = c -> Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100;
	/**
	 * Strong red, expected on weekend sheets only.
	 */
	static final IntPredicate RED = c -> Color.red(c) > 180 && Color.green(c) < 80 && Color.blue(c) < 80;

	private final MySettings m_settings = CalendarApplication.getInstance().getSettings();

	static Date day(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// The month is 1-based here and converted to Calendar's 0-based month; noon keeps the date
		// clear of midnight when times shift by an hour.
		cal.set(year, month - 1, day, 12, 0, 0);
		return cal.getTime();
	}

	static int count(Bitmap bitmap, IntPredicate kind) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int count = 0;
		for (int pixel : pixels)
			if (kind.test(pixel))
				count++;
		return count;
	}

	@Test
	public void sheetsOfADayShowItsPictureItsEventsOnTheBackAndTheCountdown() {
		m_settings.CustomText = "отпуска";
		// 16 April is three days after the plain day, which gives the countdown something to
		// print.
		m_settings.CustomDate = day(2027, 4, 16).getTime();
		Painter painter = CalendarApplication.getInstance().getPainter();
		painter.setWidth(300);
		Date pictureDay = day(2027, 4, 12);
		Date plainDay = day(2027, 4, 13);

		assertTrue(count(painter.getBitmap(pictureDay, Painter.SHEET, false), PICTURE) > 0);
		assertTrue(count(painter.getBitmap(pictureDay, Painter.WHOLESHEET, false), PICTURE) > 0);
		assertEquals(0, count(painter.getBitmap(plainDay, Painter.WHOLESHEET, false), PICTURE));
		// Only the picture day's back has dark text; the plain day's back has none.
		assertTrue(count(painter.getBitmap(pictureDay, Painter.BACKSHEET, false), DARK) > 0);
		assertEquals(0, count(painter.getBitmap(plainDay, Painter.BACKSHEET, false), DARK));

		Bitmap withCountdown = painter.getBitmap(plainDay, Painter.SHEET, false);
		m_settings.CustomText = "";
		// Clearing CustomText must change the plain day's sheet, which shows that the countdown
		// line was drawn.
		assertFalse(withCountdown.sameAs(painter.getBitmap(plainDay, Painter.SHEET, false)));
	}

	@Test
	public void countdownWordsDaysAheadAndPastWithRussianPlurals() throws Exception {
		Painter painter = CalendarApplication.getInstance().getPainter();
		Date today = day(2027, 4, 13);
		// Drawn first; the reflective calls run after it, with offsets counted from 13 April.
		painter.getBitmap(today, Painter.SHEET, false);
		Method text = Painter.class.getDeclaredMethod("getCustomDateText", long.class, String.class);
		text.setAccessible(true);
		// Expected Russian plural forms: 1 takes день, 4 and 22 take дня, and 5, 12 and 111 take
		// дней, since 11 to 14 count as plural by their last two digits.
		String[][] cases = { { "1", "До отпуска осталось 1 день." }, { "4", "До отпуска осталось 4 дня." },
				{ "5", "До отпуска осталось 5 дней." }, { "12", "До отпуска осталось 12 дней." },
				{ "22", "До отпуска осталось 22 дня." }, { "111", "До отпуска осталось 111 дней." },
				{ "-1", "После отпуска прошeл 1 день." }, { "-3", "После отпуска прошло 3 дня." } };
		for (String[] c : cases) {
			// The offset in days from 13 April: "4" gives 13 April plus 4 days.
			long custom = today.getTime() + Integer.parseInt(c[0]) * Painter.MILLISECS_PER_DAY;
			assertEquals(c[1], text.invoke(painter, custom, "отпуска"));
		}
	}

	@Test
	public void weekendDayIsRed() {
		Painter painter = CalendarApplication.getInstance().getPainter();
		// 10 April 2027 is a Saturday, and 13 April is a Tuesday.
		assertTrue(count(painter.getBitmap(day(2027, 4, 10), Painter.SHEET, false), RED) > 0);
		assertEquals(0, count(painter.getBitmap(day(2027, 4, 13), Painter.SHEET, false), RED));
	}

	@Test
	public void sunriseComesFromTheSettingsPlaceAndZone() throws Exception {
		// With IsZone false, the test expects the stored zone and coordinates to decide the times.
		m_settings.IsZone = false;
		m_settings.Zone = "Asia/Novosibirsk";
		m_settings.Latitude = "55.0084";
		m_settings.Longitude = "82.9357";
		Painter painter = CalendarApplication.getInstance().getPainter();
		painter.getBitmap(day(2027, 6, 22), Painter.SHEET, false);
		assertEquals("04:49", field(painter, "m_strSunrise"));
		assertEquals("22:11", field(painter, "m_strSunset"));
		// Day length is sunset minus sunrise: 22:11 - 04:49 = 17 h 22 min.
		assertEquals("17 часов 22 минут", field(painter, "m_dayLong"));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void settingsSurviveSaveDataAndANewLoad() {
		m_settings.IsAutoDate = false;
		m_settings.CurrentDate = day(2027, 4, 13);
		m_settings.WidgetQuality = 100;
		m_settings.CustomText2 = "отпуска";
		m_settings.CustomDate2 = day(2027, 5, 1).getTime();
		m_settings.TextCoefficient = 0.2f;
		m_settings.IsZone = false;
		m_settings.Zone = "Europe/Moscow";
		m_settings.SaveData();

		MySettings loaded = new MySettings(RuntimeEnvironment.getApplication());
		// CurrentDate comes back as stored only because IsAutoDate was saved as false.
		assertFalse(loaded.IsAutoDate);
		assertEquals(m_settings.CurrentDate, loaded.CurrentDate);
		assertEquals(100, loaded.WidgetQuality);
		assertEquals("отпуска", loaded.CustomText2);
		assertEquals(m_settings.CustomDate2, loaded.CustomDate2);
		assertEquals(0.2f, loaded.TextCoefficient, 0);
		assertFalse(loaded.IsZone);
		assertEquals("Europe/Moscow", loaded.Zone);
	}
}
