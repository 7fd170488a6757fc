/*
 * Drives the app's screens in Robolectric: a widget tap leading to SecondActivity, picking a date
 * in the dialog, and drawing, storing, reloading and erasing a note in MakeNotesActivity. Frames
 * are read back from the surface's shadow. Each test sets fields of the shared MySettings in
 * memory before building a screen, since MySurfaceView reads CurrentDate when it is constructed.
 */
package com.beltetro.calendar;

import static com.beltetro.calendar.SheetsTest.PICTURE;
import static com.beltetro.calendar.SheetsTest.count;
import static com.beltetro.calendar.SheetsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ToggleButton;

import com.beltetro.calendar.CalendarWidget.SheetWidgetProvider;
import com.beltetro.calendar.MakeNote.MakeNotesActivity;
import com.beltetro.calendar.host.ShadowDisplaySurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Strong blue, looked for after drawing with btnBlue selected.
	 */
	private static final IntPredicate BLUE = c -> Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;

	private final Application m_app = RuntimeEnvironment.getApplication();
	private final MySettings m_settings = CalendarApplication.getInstance().getSettings();

	private static Bitmap frame(SurfaceView view) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls every 100 ms and gives up after about 5 seconds, returning null when no frame
		// arrived.
		ShadowDisplaySurfaceView display = Shadow.extract(view);
		// The note editor draws on a thread of its own: wait for its first frame, then for a few more.
		for (int i = 0; i < 50 && display.getLastFrame() == null; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		return display.getLastFrame();
	}

	@Test
	public void widgetTapOpensTheScreenOnTheDayBeforeCurrentDate() throws Exception {
		m_settings.IsAutoDate = false;
		// The shown day is 12 April, one day before, which has a picture.
		m_settings.CurrentDate = day(2027, 4, 13);
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(m_app));
		host.getViewFor(host.createWidget(SheetWidgetProvider.class, R.layout.widget_layout))
				.findViewById(R.id.imageViewWidget).performClick();
		// Idling lets the queued tap be handled before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(m_app).getNextStartedActivity();
		assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());

		// Built with the same intent the provider started, so any extras it carries reach the
		// screen.
		SecondActivity screen = Robolectric.buildActivity(SecondActivity.class, started).setup().get();
		assertTrue(count(frame(screen.getM_SurfaceView()), PICTURE) > 0);
	}

	@Test
	public void pickedDayIsSavedAndShown() throws Exception {
		// Set to 0 so that the later check shows the pick stamped a new cut time.
		m_settings.LastCutDate = 0;
		m_settings.IsAutoDate = false;
		m_settings.CurrentDate = day(2027, 4, 16);
		SecondActivity screen = Robolectric.buildActivity(SecondActivity.class).setup().get();
		// 15 April is shown first, and it has no picture.
		assertEquals(0, count(frame(screen.getM_SurfaceView()), PICTURE));
		shadowOf(screen).clickMenuItem(SecondActivity.MENU_SET_DATE);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager()
				.findFragmentByTag("SetDateDialog")).getDialog();
		((DatePicker) dialog.findViewById(R.id.dpDialog)).updateDate(2027, Calendar.APRIL, 12);
		((ToggleButton) dialog.findViewById(R.id.tglButtonAutoDateDialog)).setChecked(false);
		// Choosing 12 April with auto date off should store CurrentDate one day ahead, as
		// 13.04.2027.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A fresh load proves the values reached the preferences, not just the shared object.
		MySettings saved = new MySettings(m_app);
		assertFalse(saved.IsAutoDate);
		assertEquals("13.04.2027", new SimpleDateFormat("dd.MM.yyyy").format(saved.CurrentDate));
		assertTrue(System.currentTimeMillis() - saved.LastCutDate < 60000);
		// The surface now shows 12 April, the picture day.
		assertTrue(count(frame(screen.getM_SurfaceView()), PICTURE) > 0);
	}

	private static void touch(SurfaceView surface, int action, float x, float y) throws InterruptedException {
		// Down time and event time are both now; the sleep gives the drawing thread time to take
		// the point.
		surface.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
		Thread.sleep(100);
	}

	private static SurfaceView noteSurface(MakeNotesActivity editor) {
		// Depends on the note view being the first child of the layout's root.
		return (SurfaceView) ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void noteIsDrawnSavedShownAgainAndErased() throws Exception {
		m_settings.IsAutoDate = false;
		// A note made here belongs to 13 April, the day before, so it is stored as 13_04_2027.png.
		m_settings.CurrentDate = day(2027, 4, 14);
		SecondActivity screen = Robolectric.buildActivity(SecondActivity.class).setup().get();
		shadowOf(screen).clickMenuItem(SecondActivity.MENU_MAKE_NOTE);
		Intent intent = shadowOf(screen).getNextStartedActivity();

		ActivityController<MakeNotesActivity> editor = Robolectric.buildActivity(MakeNotesActivity.class, intent).setup();
		SurfaceView surface = noteSurface(editor.get());
		frame(surface);
		editor.get().findViewById(R.id.btnBlue).performClick();
		touch(surface, MotionEvent.ACTION_DOWN, 60, 150);
		// A horizontal 200-pixel stroke at y = 150.
		touch(surface, MotionEvent.ACTION_MOVE, 260, 150);
		touch(surface, MotionEvent.ACTION_UP, 260, 150);
		assertTrue(count(frame(surface), BLUE) > 0);
		editor.pause().stop().destroy();

		File note = new File(Environment.getExternalStorageDirectory(), "CalendarNotesBitmaps/13_04_2027.png");
		assertTrue(note.exists());
		Painter painter = CalendarApplication.getInstance().getPainter();
		// The saved note is drawn onto the 13 April sheet as well.
		assertTrue(count(painter.getBitmap(day(2027, 4, 13), Painter.SHEET, false), BLUE) > 0);

		// Leaving before the surface exists keeps the note.
		Robolectric.buildActivity(MakeNotesActivity.class, intent).create().start().resume().pause().stop().destroy();
		assertTrue(note.exists());

		editor = Robolectric.buildActivity(MakeNotesActivity.class, intent).setup();
		surface = noteSurface(editor.get());
		assertTrue(count(frame(surface), BLUE) > 0);
		// Leaving the screen and coming back destroys the surface and creates it again.
		editor.pause().stop();
		((SurfaceHolder.Callback) surface).surfaceDestroyed(surface.getHolder());
		// Both surface callbacks are invoked by hand, casting the view itself to
		// SurfaceHolder.Callback; the note must survive this round.
		editor.restart().start().resume();
		((SurfaceHolder.Callback) surface).surfaceCreated(surface.getHolder());
		assertTrue(count(frame(surface), BLUE) > 0);
		editor.get().findViewById(R.id.btnEraser).performClick();
		editor.pause().stop().destroy();
		// After the eraser, leaving the editor removes the note file.
		assertFalse(note.exists());
	}
}
