/*
 * Draws through the application's shared Painter whenever the surface changes size or
 * setCurrentDate names a new date; the date starts as MySettings.CurrentDate when the view is
 * built.
 */
package Visualisation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beltetro.calendar.CalendarApplication;
import com.beltetro.calendar.MySettings;
import com.beltetro.calendar.Painter;

import java.util.Date;

/**
 * Draws the whole sheet of the day before its date, centred on black.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Kept one day ahead of the pictured day, like MySettings.CurrentDate.
	 */
	private Date m_currentDate;

	public MySurfaceView(Context context) {
		super(context);
		m_currentDate = CalendarApplication.getInstance().getSettings().CurrentDate;
		getHolder().addCallback(this);
	}

	/**
	 * Turns the sheet: the widget counts its manual-date overlay in days since this cut.
	 */
	public void setCurrentDate(Date date) {
		m_currentDate = date;
		MySettings settings = CalendarApplication.getInstance().getSettings();
		settings.LastCutDate = System.currentTimeMillis();
		settings.SaveData();
		drawSheet();
	}

	private void drawSheet() {
		SurfaceHolder holder = getHolder();
		// lockCanvas gives null while the surface does not exist yet; the date is still kept, and
		// surfaceChanged draws it later.
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;

		Painter painter = CalendarApplication.getInstance().getPainter();
		// The shorter side of the canvas sizes the sheet: its width in portrait, its height in
		// landscape.
		if (canvas.getHeight() > canvas.getWidth()) {
			painter.setWidth(canvas.getWidth());
		} else {
			painter.setHeight(canvas.getHeight());
		}

		// The picture is for the day before the date.
		Bitmap sheet = painter.getBitmap(new Date(m_currentDate.getTime() - Painter.MILLISECS_PER_DAY), Painter.WHOLESHEET, false);

		canvas.drawColor(Color.BLACK);
		// Centred by halving both gaps: a 480-wide canvas and a 300-wide sheet give x = 240 - 150
		// = 90.
		canvas.drawBitmap(sheet, canvas.getWidth() / 2 - sheet.getWidth() / 2,
				canvas.getHeight() / 2 - sheet.getHeight() / 2, null);
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Nothing to draw yet, because surfaceChanged always follows creation and carries the size.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		drawSheet();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
