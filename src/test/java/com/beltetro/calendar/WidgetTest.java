/*
 * Builds the widget through Robolectric's AppWidgetManager shadow and compares the bitmap it shows
 * with one drawn directly by a fresh Painter. The cases are the automatic date, a manual date aged
 * by days since the cut, and the lock-screen layout.
 */
package com.beltetro.calendar;

import static com.beltetro.calendar.SheetsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.beltetro.calendar.CalendarWidget.SheetWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application m_app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager m_manager = AppWidgetManager.getInstance(m_app);
	private final ShadowAppWidgetManager m_host = shadowOf(m_manager);
	private final MySettings m_settings = CalendarApplication.getInstance().getSettings();

	private Bitmap shown(int widgetId) {
		ImageView view = m_host.getViewFor(widgetId).findViewById(R.id.imageViewWidget);
		// The widget's ImageView holds a BitmapDrawable, whose bitmap is compared pixel for pixel
		// with sameAs.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private Bitmap sheet(int width, Date day, int days) {
		// A fresh Painter over the shared history and settings, sized by width, drawing the widget
		// form of the day aged by the given number of days.
		Painter painter = new Painter(m_app, CalendarApplication.getInstance().getHistory());
		painter.setSettings(m_settings);
		painter.setWidth(width);
		return painter.getWidgetBitmap(day, m_settings.IsShowOldTexturesWidget, days);
	}

	@Test
	public void autoDateWidgetShowsTodaysSheet() {
		Bitmap shown = shown(m_host.createWidget(SheetWidgetProvider.class, R.layout.widget_layout));
		// 285 wide with the default WidgetQuality of 200; the automatic date shows today with no
		// aging.
		assertEquals(285, shown.getWidth());
		assertTrue(sheet(285, new Date(), 0).sameAs(shown));
	}

	@Test
	public void manualDateWidgetShowsTheDayBeforeCurrentDateAgedByDaysSinceTheCut() {
		m_settings.IsAutoDate = false;
		m_settings.CurrentDate = day(2027, 4, 13);
		m_settings.WidgetQuality = 100;
		// Two days and one minute since the cut counts as 2 days.
		m_settings.LastCutDate = System.currentTimeMillis() - 2 * Painter.MILLISECS_PER_DAY - 60000;
		Bitmap shown = shown(m_host.createWidget(SheetWidgetProvider.class, R.layout.widget_layout));
		assertEquals(200, shown.getWidth());
		// The manual CurrentDate of 13 April is shown as 12 April, and WidgetQuality 100 gives a
		// 200-pixel bitmap.
		assertTrue(sheet(200, day(2027, 4, 12), 2).sameAs(shown));
	}

	@Test
	public void lockScreenWidgetUsesTheKeyguardLayout() {
		int id = m_host.createWidget(SheetWidgetProvider.class, R.layout.widget_layout);
		// A home-screen widget's view carries no tag.
		assertNull(m_host.getViewFor(id).getTag());
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		m_manager.updateAppWidgetOptions(id, options);
		// The update broadcast, sent after setting the keyguard category, redraws with the
		// lock-screen layout, tagged "keyguard".
		m_app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(m_app, SheetWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("keyguard", m_host.getViewFor(id).getTag());
		// Same sheet and width as on the home screen.
		assertTrue(sheet(285, new Date(), 0).sameAs(shown(id)));
	}
}
