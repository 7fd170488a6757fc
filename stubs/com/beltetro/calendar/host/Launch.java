/*
 * The start (not part of the app): runs the program on Robolectric as a device would. It does the
 * host's part and no more: registers the calendar stand-in, adds a home-screen and a lock-screen
 * widget, taps the first, starts the activity that the tap asked for, and writes what each shows
 * as PNG files under target/, printing their paths. Run by the README's start command.
 */
package com.beltetro.calendar.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.beltetro.calendar.CalendarWidget.SheetWidgetProvider;
import com.beltetro.calendar.R;
import com.beltetro.calendar.SecondActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Order matters: the lock widget gets the keyguard category before the update broadcast names it,
 * and the main looper is idled after the broadcast and after the tap so the provider's update and
 * the click have run before bitmaps and the started activity are read.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager host = shadowOf(manager);

		int home = host.createWidget(SheetWidgetProvider.class, R.layout.widget_layout);
		int lock = host.createWidget(SheetWidgetProvider.class, R.layout.widget_layout_keyguard);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		manager.updateAppWidgetOptions(lock, options);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app, SheetWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { lock }));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		write("widget_home", widgetBitmap(host, home));
		write("widget_lock", widgetBitmap(host, lock));

		host.getViewFor(home).findViewById(R.id.imageViewWidget).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		SecondActivity screen = Robolectric.buildActivity(SecondActivity.class, started).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowDisplaySurfaceView display = Shadow.extract(screen.getM_SurfaceView());
		write("screen", display.getLastFrame());
	}

	private static Bitmap widgetBitmap(ShadowAppWidgetManager host, int id) {
		ImageView view = host.getViewFor(id).findViewById(R.id.imageViewWidget);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void write(String name, Bitmap bitmap) throws IOException {
		File file = new File("target", name + ".png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(file);
	}
}
