/*
 * Renders tear-off calendar pages as bitmaps for a date: a cut sheet, a whole sheet that includes
 * the strip above it, and a back side that lists events. Each render first runs processDate, which
 * caches the weekday, month, year, day number, revolution year, celebration and event lists and
 * sunrise data for that date. The drawing methods then place text on rows measured in m_step units
 * over a background bitmap kept in an LRU cache. setSettings must be called before any sheet is
 * drawn, and setWidth or setHeight sets the page size and evicts the cached backgrounds. The
 * public entry points serialise on bitmapSync.
 */
package com.beltetro.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.beltetro.calendar.MakeNote.MakeNotesActivity;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Painter {
	/**
	 * Bitmap kinds accepted by getBitmap: the cut sheet, the whole sheet with the strip above it,
	 * and the back side.
	 */
	public final static int SHEET = 1;
	public final static int WHOLESHEET = 2;
	public final static int BACKSHEET = 3;

	/**
	 * Zone passed to the sunrise calculator; setSettings sets it to the configured zone, or to the
	 * default zone when IsZone is true.
	 */
	private TimeZone m_timeZone;

	/**
	 * Holds the scaled backgrounds under fixed string keys; sizes are counted in kilobytes to
	 * match the limit set in the constructor.
	 */
	private final LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Only the first bitmap stored under a key is kept; a later put under the same key is ignored
	 * until that entry is evicted.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {		
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	private MySettings m_settings = null;

	private final Object bitmapSync = new Object();

	private final Context m_Context;
	private Calendar m_cal;
	private CalendarContentResolver m_calResolver;
	private final HistoryData m_History;

	/**
	 * Default zone captured at construction; CalculateSunRiseSunset restores it after temporarily
	 * changing the JVM default.
	 */
	private final TimeZone backUpTimeZone = TimeZone.getDefault();

	/**
	 * Page size in pixels, kept at a 3:4 ratio by setWidth and setHeight; the defaults are used
	 * until one of them is called.
	 */
	private int m_width = 600;
	private int m_height = 800;
	/**
	 * Last date given to processDate; the cached strings and lists below describe this date, and
	 * the custom-text and calendar queries read it.
	 */
	private Date currentDate;

	private String strYearOfRevolution;
	private String strDayOfTheWeek;
	private String strMonthOfTheYear;
	private String strYear;
	private String strDay;

	private ArrayList<String> m_celebrations;
	private ArrayList<String> m_events;

	/**
	 * Shown as "?" until a sunrise calculation succeeds, and again whenever the calculator returns
	 * no time.
	 */
	private String m_strSunrise = "?";
	private String m_strSunset = "?";
	private String m_dayLong = "?";

	private final Paint mPaintText = new Paint();
	private final Paint mPaintTextBold = new Paint();
	/**
	 * Height of the strip drawn above the sheet; whole-sheet backgrounds are m_height +
	 * m_metallHeight tall.
	 */
	private int m_metallHeight;
	
	/**
	 * Vertical row unit: every text row and font size is a multiple of it, with a page height of
	 * 28 rows.
	 */
	private float m_step = 28;
	/**
	 * Text scale, 1 + TextCoefficient from the settings; for example 0.2 gives 1.2.
	 */
	private float m_coof = 1.0f;
	private String[] calIds;

	
	public Painter(Context context, HistoryData history) {
		// The limit is a third of the heap in kilobytes: a 64 MB heap gives 65536 / 3 = 21845 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 3;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Bitmap size in kilobytes; a 600x800 bitmap at 4 bytes per pixel is 2400 * 800 /
				// 1024 = 1875 KB.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		
		
		m_Context = context;
		// A null history falls back to the application-wide instance, so m_History is never left
		// null by this constructor.
		if (history == null)
			m_History = CalendarApplication.getInstance().getHistory();
		else
			m_History = history;

		preparePaints(context);
		m_cal = Calendar.getInstance();
		m_cal.setTimeZone(TimeZone.getDefault());
		m_calResolver = new CalendarContentResolver(context);
	}
	/**
	 * When false, drawNotes draws nothing, so user notes are left off every sheet.
	 */
	private Boolean isMakeNote = true;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
	}

	/**
	 * Derives the page from its width: 600 gives height (int)(600 * 1.3333) = 799, strip 799 /
	 * 6.6708 = 119 and row step 799 / 28 ≈ 28.5. The cached backgrounds were scaled to the old
	 * size, so they are evicted.
	 */
	public void setWidth(int width) {
		Logger.Log("set width" + width);
		m_width = width;
		m_height = (int) (m_width * 1.3333);

		m_metallHeight = (int) (m_height / 6.6708f);
		RecyleBitmaps();
		m_step = (float) m_height / 28;
	}

	/**
	 * Takes the total height including the strip: 920 loses 920 / 6.6708 = 137, giving height 783,
	 * width 783 / 1.3333 = 587 and strip 783 / 6.6708 = 117.
	 */
	public void setHeight(int height) {
		Logger.Log("set height" + height);

		height -= (int) (height / 6.6708f);

		m_width = (int) ((height) / 1.3333);
		m_height = height;

		m_metallHeight = (int) (m_height / 6.6708f);
		RecyleBitmaps();
		m_step = (float) m_height / 28;
	}

	/**
	 * Dispatches on typeOfBitmap; any value other than the three constants returns null.
	 * useRichBitmap only matters for WHOLESHEET, and the whole sheet drawn here never gets the
	 * aged overlay.
	 */
	public Bitmap getBitmap(Date date, int typeOfBitmap, boolean useRichBitmap) {
		synchronized (bitmapSync) {
			Bitmap result = null;
			if (typeOfBitmap == SHEET) {
				result = getCuttedSheet(date);
			} else if (typeOfBitmap == WHOLESHEET) {
				result = getWholeSheet(date, useRichBitmap, 0);
			} else if (typeOfBitmap == BACKSHEET) {
				result = getBackSheet(date);
			}
			return result;
		}
	}
	/**
	 * Whole sheet for widgets; days > 0 adds the aged overlay, with the number of days capped at 5
	 * in drawOldTexture.
	 */
	public Bitmap getWidgetBitmap(Date date, boolean useRichBitmap, int days) {
		synchronized (bitmapSync) {
			return getWholeSheet(date, useRichBitmap, days);
		}
	}

	/**
	 * Draws the two revolution lines on rows v and v + 1. When they are hidden it returns -2 *
	 * m_step, so callers shift every row below up by two rows to close the gap. Requires
	 * m_settings to be set.
	 */
	private int drawRevolutionText(Canvas canvas, byte v) {
		int secondWidgetCompensation = 0;
		// Революция
		if (m_settings.IsShowRevolution) {
			canvas.drawText(strYearOfRevolution
					+ " год Великой Октябрьской",
					canvas.getWidth() / 2, m_step * v, mPaintText);
			canvas.drawText("социалистической революции",
					canvas.getWidth() / 2, m_step * (v + 1), mPaintText);
		} else {
			secondWidgetCompensation = (int) (-2 * m_step);
		}
		return secondWidgetCompensation;
	}

	/**
	 * Lays out the cut sheet from top to bottom in rows: year at 2, revolution lines at 3-4, month
	 * at 6, day number at 10.4, weekday at 12, sunrise at 14 and day length at 15. Custom text,
	 * calendar events and celebrations then flow down from row 16. A date with a picture is handed
	 * off to the picture layout.
	 */
	private Bitmap getCuttedSheet(Date date) {
		synchronized (mPaintText) {
			processDate(date);
			int resourcePicture = m_History.getPictureId(date);

			if (resourcePicture != 0) {
				return getCutedSheetWithPicture(date, resourcePicture);
			}

			// The cut background is cached at the current m_height x m_width, so its size stays
			// fixed until RecyleBitmaps evicts it.
			Bitmap result = Bitmap.createBitmap(getCuttedBack(m_height, m_width));
			mPaintText.setTextAlign(Align.CENTER);
			Canvas canvas = new Canvas(result);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			mPaintText.setTextSize(0.8f * m_step * m_coof);
			mPaintTextBold.setTextSize(m_step);

			// Weekend state only sets the colour of the bold paint, which is used for the month,
			// weekday and day number.
			if (IsWeekend(date)) {
				mPaintTextBold.setColor(Color.RED);
			} else {
				mPaintTextBold.setColor(Color.BLACK);
			}

			canvas.drawText(strYear.toUpperCase(), canvas.getWidth() / 2,
					m_step * 2, mPaintText);

			int secondWidgetCompensation = drawRevolutionText(canvas,(byte)3);

			mPaintText.setTextSize(0.8f * m_step * m_coof);
			canvas.drawText("© Восход: " + m_strSunrise
					+ " Закат: " + m_strSunset, canvas.getWidth() / 2, m_step
					* 14 + secondWidgetCompensation, mPaintText);
			canvas.drawText("Долгота дня: " + m_dayLong,
					canvas.getWidth() / 2, m_step * 15 + secondWidgetCompensation, mPaintText);

			canvas.drawText(strMonthOfTheYear.toUpperCase(),
					canvas.getWidth() / 2, m_step * 6 + secondWidgetCompensation, mPaintTextBold);

			canvas.drawText(strDayOfTheWeek.toUpperCase(),
					canvas.getWidth() / 2, m_step * 12 + secondWidgetCompensation, mPaintTextBold);

			mPaintText.setTextAlign(Paint.Align.LEFT);


			// textTop is the running top of the flowing text; each helper returns it advanced past
			// what it drew, so the helpers must be called in this order.
			float textTop = m_step * 16 + secondWidgetCompensation;
			int rightOffset = canvas.getWidth() / 25;

			textTop = drawCustomText(canvas, rightOffset, textTop);

			textTop = drawCalendarInstances(canvas, rightOffset, textTop);

			// A celebration that does not fit above the bottom edge is skipped, but later, shorter
			// ones can still be drawn.
			for (int i = 0; i < m_celebrations.size(); i++) {
				StaticLayout sLayout = new StaticLayout(" - "	+ m_celebrations.get(i), new TextPaint(mPaintText),
						canvas.getWidth() - rightOffset * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
				if (sLayout.getHeight() + textTop < canvas.getHeight()) {
					canvas.save();
					canvas.translate(rightOffset, textTop);
					sLayout.draw(canvas);
					canvas.restore();
					textTop += sLayout.getHeight();
				}
			}

			// The large day number is drawn after the lists because drawCustomText and
			// drawCalendarInstances reset the bold size to m_step.
			mPaintTextBold.setTextSize(5 * m_step);
			canvas.drawText(strDay.toUpperCase(), canvas.getWidth()/2,m_step * 10.4f + secondWidgetCompensation, mPaintTextBold);

			// A negative offset stretches the note image from 4 rows above the top to 4 rows below
			// the bottom of the cut sheet.
			drawNotes(canvas, date, -m_step * 4);

			return result;
		}
	}

    /**
     * Same layout as the cut sheet, moved down 4 rows (year at 6, month at 10, day number at 14.4,
     * text from 20) to leave room for the strip. It also adds the dirty-paper layer, notes without
     * an offset and, for widgets, the aged overlay.
     */
    private Bitmap getWholeSheet(Date date, boolean useRichBitmap, int days) {
		synchronized (bitmapSync) {
			processDate(date);
			int resourcePicture = m_History.getPictureId(date);

			if (resourcePicture != 0) {
				return getWholeSheetWithPicture(date, resourcePicture, useRichBitmap, days);
			}

			// The background is m_height + m_metallHeight tall so that the strip fits above the
			// page.
			Bitmap result = Bitmap.createBitmap(getWholeSheetBack(m_height + m_metallHeight, m_width, useRichBitmap));
			mPaintText.setTextAlign(Align.CENTER);
			Canvas canvas = new Canvas(result);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			mPaintText.setTextSize(0.8f * m_step * m_coof);
			mPaintTextBold.setTextSize(m_step);

			if (IsWeekend(date)) {
				mPaintTextBold.setColor(Color.RED);
			} else {
				mPaintTextBold.setColor(Color.BLACK);
			}

			canvas.drawText(strYear.toUpperCase(), canvas.getWidth() / 2,
					m_step * 6, mPaintText);

			int widgetCompensation = drawRevolutionText(canvas, (byte) 7);

			mPaintText.setTextSize(0.8f * m_step * m_coof);
			canvas.drawText("© Восход: " + m_strSunrise	+ " Закат: "
					+ m_strSunset, canvas.getWidth() / 2,
					m_step * 18 + widgetCompensation, mPaintText);
			canvas.drawText("Долгота дня: " + m_dayLong, canvas.getWidth() / 2,
					m_step * 19 + widgetCompensation, mPaintText);

			canvas.drawText(strMonthOfTheYear.toUpperCase(),
					canvas.getWidth() / 2, m_step * 10 + widgetCompensation, mPaintTextBold);
			canvas.drawText(strDayOfTheWeek.toUpperCase(),
					canvas.getWidth() / 2, m_step * 16 + widgetCompensation, mPaintTextBold);

			mPaintText.setTextAlign(Paint.Align.LEFT);


			float textTop = m_step * 20 + widgetCompensation;
			int rightOffset = canvas.getWidth() / 25;

			textTop = drawCustomText(canvas, rightOffset, textTop);
			textTop = drawCalendarInstances(canvas, rightOffset, textTop);

			int length = m_celebrations.size();
			for (int i = 0; i < length; i++) {
				StaticLayout sLayout = new StaticLayout(" - "
						+ m_celebrations.get(i), new TextPaint(mPaintText),
						canvas.getWidth() - rightOffset * 2, Layout.Alignment.ALIGN_NORMAL,
						1.2f, 1.0f, false);
				if (sLayout.getHeight() + textTop < canvas.getHeight()) {
					canvas.save();
					canvas.translate(rightOffset, textTop);
					sLayout.draw(canvas);
					canvas.restore();
					textTop += sLayout.getHeight();
				}
			}

			mPaintTextBold.setTextSize(5 * m_step);
			canvas.drawText(strDay.toUpperCase(), canvas.getWidth() / 2,
					m_step * 14.4f + widgetCompensation, mPaintTextBold);

			// The dirty-paper layer is drawn over the text from row 6 down, and the notes are
			// drawn on top of it.
			canvas.drawBitmap(
					getDirtyPaper(m_width), 0, m_step * 6, null);
			drawNotes(canvas, date, 0);

			if (days > 0){
				drawOldTexture(canvas, days);
			}

			return result;
		}
	}

	public void setMakeNoteFlag(Boolean makeNote) {
		isMakeNote = makeNote;

	}

	/**
	 * Overlays an aged texture whose opacity grows with days, capped at 5: alpha 40 + 20 * days
	 * gives 60 for 1 day and 140 for 5. When IsShowOldTexturesWidget is set, the rectangle is
	 * inset by width/50 at the sides and width/45 at the bottom. It starts below the strip.
	 */
	private void drawOldTexture(Canvas canvas, int days) {
		if (days > 5){
			days = 5;
		}
		int compensationY, compensationX;
		if (m_settings.IsShowOldTexturesWidget) {
			compensationX = m_width / 50;
			compensationY = m_width / 45;
		} else{
			compensationX = 0;
			compensationY = 0;
		}
		// This texture is decoded on every call and is not stored in the memory cache.
		Bitmap old = getBitmapFromResource(R.drawable.old5, m_width, m_height);
		Paint p = new Paint();
		p.setAlpha(40 + days * 20);
		Rect r = new Rect(compensationX, m_metallHeight,
				m_width - compensationX,  m_metallHeight + m_height - compensationY);
		canvas.drawBitmap(old, null, r, p);
	}

	/**
	 * Draws the calendar-provider entries for currentDate and the selected calendars as " - "
	 * lines in the bold face at m_step * m_coof. It returns the new text top, with half a row
	 * added when at least one entry was listed.
	 */
	private float drawCalendarInstances(Canvas canvas, int rightOffset,
			float textTop) {
		
		ArrayList<String> instances = m_calResolver.getInstances(currentDate, calIds);
		
		mPaintTextBold.setTextSize(m_step * m_coof);
		mPaintTextBold.setTextAlign(Align.LEFT);
		TextPaint localPaint = new TextPaint(mPaintTextBold);
		for (String string : instances) {
			StaticLayout sLayout = new StaticLayout(" - "
					+ string, new TextPaint(localPaint),
					canvas.getWidth() - rightOffset * 2, Layout.Alignment.ALIGN_NORMAL,
					1.2f, 1.0f, false);
			if (sLayout.getHeight() + textTop < canvas.getHeight()) {
				canvas.save();
				canvas.translate(rightOffset, textTop);
				sLayout.draw(canvas);
				canvas.restore();
				textTop += sLayout.getHeight();
			}
		}

		if (instances.size() > 0) {
			textTop += m_step / 2;
		}

		// Puts the bold paint back to centred alignment and m_step size, which the callers expect
		// for the text they draw next.
		mPaintTextBold.setTextAlign(Align.CENTER);
		mPaintTextBold.setTextSize(m_step);
		return textTop;
	}

	/**
	 * Draws up to three countdown texts in bold, each below the previous one. The first is shown
	 * when it is non-empty and either CustomShow is off or its date is not before currentDate. The
	 * second and third are shown whenever they are non-empty. It returns the text top moved past
	 * what it drew.
	 */
	private float drawCustomText(Canvas canvas, int rightOffset,
			float textTop) {
		mPaintTextBold.setTextSize(m_step * m_coof);
		mPaintTextBold.setTextAlign(Align.LEFT);
		TextPaint localPaint = new TextPaint(mPaintTextBold);
		if (!m_settings.CustomText.equals("") && (!m_settings.CustomShow || !isDateInPast(m_settings.CustomDate))) {
			StaticLayout sLayout = new StaticLayout(getCustomDateText(m_settings.CustomDate, m_settings.CustomText), 
					localPaint,
					canvas.getWidth() - rightOffset * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
			canvas.save();
			canvas.translate(rightOffset, textTop);
			sLayout.draw(canvas);
			canvas.restore();
			textTop += sLayout.getHeight();
		}

		if (!m_settings.CustomText2.equals("")) {
			StaticLayout sLayout = new StaticLayout(getCustomDateText(m_settings.CustomDate2, m_settings.CustomText2), 
					localPaint,
					canvas.getWidth() - rightOffset * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
			canvas.save();
			canvas.translate(rightOffset, textTop);
			sLayout.draw(canvas);
			canvas.restore();
			textTop += sLayout.getHeight();
		}
		
		if (!m_settings.CustomText3.equals("")) {
			StaticLayout sLayout = new StaticLayout(getCustomDateText(m_settings.CustomDate3, m_settings.CustomText3), 
					localPaint,
					canvas.getWidth() - rightOffset * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
			canvas.save();
			canvas.translate(rightOffset, textTop);
			sLayout.draw(canvas);
			canvas.restore();
			textTop += sLayout.getHeight();
		}
		
		mPaintTextBold.setTextAlign(Align.CENTER);
		mPaintTextBold.setTextSize(m_step);
		return textTop;
	}

	/**
	 * Both variants share the key "m_realbackground", so whichever was decoded first is reused for
	 * either flag until the cache is evicted.
	 */
	private Bitmap getWholeSheetBack(int newHeight, int newWidth, boolean useRichBitmap) {
		synchronized (bitmapSync) {
			Bitmap m_realbackground = getBitmapFromMemCache("m_realbackground");
			if (m_realbackground == null) {
				if (!useRichBitmap) {
					m_realbackground = getBitmapFromResource(R.drawable.fullback, newWidth, newHeight);
					addBitmapToMemoryCache("m_realbackground", m_realbackground);
				}
				else {
					m_realbackground = getBitmapFromResource(R.drawable.widgetback, newWidth, newHeight);
					addBitmapToMemoryCache("m_realbackground", m_realbackground);

				}
			}

			return m_realbackground;
		}
	}

	/**
	 * Compares the full instant with currentDate, so it needs processDate to have run first; it
	 * also overwrites m_cal's time.
	 */
	private boolean isDateInPast(long customDate) {
		m_cal.setTimeInMillis(customDate);
		return m_cal.getTime().before(currentDate);
	}
	/**
	 * Turns a date's local year, month and day into a UTC midnight instant, so the difference of
	 * two results is a whole number of days whatever the time of day or the daylight-saving
	 * offset.
	 */
	private static long getDateToLong(Date d){
		return Date.UTC(d.getYear(), d.getMonth(), d.getDate(), 0, 0, 0);
	}
	/**
	 * 86,400,000 ms.
	 */
	public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;  //Milliseconds in a day

	/**
	 * Builds a Russian countdown phrase for text, using the whole-day difference between
	 * customDate and currentDate. Future dates use "До ... осталось" and past dates use "После ...
	 * прошло", with the count made positive. The noun follows the number: 11-20 in the last two
	 * digits take "дней", a last digit of 1 takes "день" (21 → "день"), 2-4 take "дня" (3 →
	 * "дня"), and all others take "дней".
	 */
	private String getCustomDateText(long customDate, String text) {
		//prepare a return String
		String result;

		//set custom date to calendar
		m_cal.setTimeInMillis(customDate);
		//calculate difference in dates
		long diffDays = (getDateToLong(m_cal.getTime()) - getDateToLong(currentDate)) / MILLISECS_PER_DAY;
		
		//build right return string
		String postfix1 = "До ";
		String postfix2 = " осталось ";
		// The last two digits come from the absolute value, so a negative difference of -12 still
		// counts as 12 and takes "дней".
		int two_last_digits = (int) (Math.abs(diffDays) % 100);
		if (diffDays < 0) {
			postfix1 = "После ";
			postfix2 = " прошло ";
			diffDays = -diffDays;
		} 

		if (two_last_digits >= 10 && two_last_digits <= 20) {
			//additional day part
			result = postfix1 + text + postfix2 + diffDays + " дней.";
		} else {
			// Taken after the sign flip, so it is always between 0 and 9.
			int last_digit = (int) (diffDays % 10);
			if (last_digit == 1) {
				// text part
				if (postfix2.equals(" прошло "))
					postfix2 = " прошeл ";

				//additional day part
				result = postfix1 + text + postfix2 + diffDays + " день.";						
			} else if (last_digit >1 && last_digit < 5) {
				//additional day part
				result = postfix1 + text + postfix2 + diffDays + " дня.";
			} else
				//additional day part
				result = postfix1 + text + postfix2 + diffDays + " дней.";						
		}
		return result;

	}

	/**
	 * Stretches the saved note image for dt over the canvas, inset by yoffset at both top and
	 * bottom, and recycles it afterwards. Nothing is drawn when notes are off or no image was
	 * loaded.
	 */
	private void drawNotes(Canvas canvas, Date dt, float yoffset)
	{
		if (isMakeNote)
		{
			Bitmap btm = MakeNotesActivity.loadImage(dt);
			if (btm != null)
			{
				Rect rtc = new Rect(0,(int)yoffset,canvas.getWidth(),canvas.getHeight() - (int)yoffset);
				canvas.drawBitmap(btm, null, rtc, null);
				btm.recycle();
			}}
	}
		
	
	/**
	 * Picture variant of the cut sheet. The picture, scaled to width/1.6 (375 px for 600) with its
	 * aspect kept, is centred at row 1. The date is combined into one bold line at row 20, sunrise
	 * is at 21, day length at 22, and calendar entries then celebrations follow from row 23. There
	 * are no revolution lines and no custom texts.
	 */
	private Bitmap getCutedSheetWithPicture(Date date, int resourceId) {
		Bitmap result = Bitmap.createBitmap(getCuttedBack(m_height, m_width));
		mPaintText.setTextAlign(Align.CENTER);
		Canvas canvas = new Canvas(result);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		mPaintText.setTextSize(0.8f * m_step * m_coof);
		mPaintTextBold.setTextSize(m_step);

		if (IsWeekend(date)) {
			mPaintTextBold.setColor(Color.RED);
		} else {
			mPaintTextBold.setColor(Color.BLACK);
		}

		Bitmap btmPicture = getPicture((int) (m_width/1.6f),
				resourceId);
		canvas.drawBitmap(btmPicture, (m_width/2 - btmPicture.getWidth() / 2), m_step*1,
				null);

		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setTextSize(0.8f * m_step);

		canvas.drawText("© Восход: " + m_strSunrise + " Закат: "
				+ m_strSunset, canvas.getWidth() / 2, m_step * 21, mPaintText);
		canvas.drawText("Долгота дня: " + m_dayLong, canvas.getWidth() / 2,
				m_step * 22, mPaintText);

		canvas.drawText(
				strDay + " " + strMonthOfTheYear.toUpperCase() + " " + strYear
						+ ", " + strDayOfTheWeek.toUpperCase(),
				canvas.getWidth() / 2, m_step * 20, mPaintTextBold);

		float textTop = m_step * 23;
		int rightOffset = canvas.getWidth() / 25;

		textTop = drawCalendarInstances(canvas, rightOffset, textTop);

		mPaintText.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < m_celebrations.size(); i++) {
			StaticLayout sLayout = new StaticLayout(" - "
					+ m_celebrations.get(i), new TextPaint(mPaintText),
					canvas.getWidth() - rightOffset * 2, Layout.Alignment.ALIGN_NORMAL,
					1.2f, 1.0f, false);
			if (sLayout.getHeight() + textTop < canvas.getHeight()) {
				canvas.save();
				canvas.translate(rightOffset, textTop);
				sLayout.draw(canvas);
				canvas.restore();
				textTop += sLayout.getHeight();
			}
		}
		drawNotes(canvas, date, -m_step*4);
		// Here the dirty-paper layer starts at the top and is drawn after the notes, so it covers
		// them.
		canvas.drawBitmap(getDirtyPaper(m_width), 0, 0, null);
		btmPicture.recycle();
		return result;
	}

	/**
	 * Picture variant of the whole sheet, 4 rows lower than the cut version: picture at row 5,
	 * date line at 23.7, sunrise at 25, day length at 26 and lists from 27. It finishes with the
	 * dirty-paper layer from row 6, the notes and, when days > 0, the aged overlay.
	 */
	private Bitmap getWholeSheetWithPicture(Date date, int resourceId, boolean useRichBitmap, int days) {
		Bitmap result = Bitmap.createBitmap(getWholeSheetBack(m_height + m_metallHeight, m_width, useRichBitmap));
		mPaintText.setTextAlign(Align.CENTER);
		Canvas canvas = new Canvas(result);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		mPaintText.setTextSize(0.8f * m_step * m_coof);
		mPaintTextBold.setTextSize(m_step);

		if (IsWeekend(date)) {
			mPaintTextBold.setColor(Color.RED);
		} else {
			mPaintTextBold.setColor(Color.BLACK);
		}

		Bitmap btmPicture = getPicture((int) (m_width/1.6f),
				resourceId);
		canvas.drawBitmap(btmPicture, m_width/2 - btmPicture.getWidth() / 2, m_step*5,
				null);
		// The picture is recycled right after it is drawn, since nothing later reads it.
		btmPicture.recycle();

		mPaintText.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("© Восход: " + m_strSunrise + " Закат: "
				+ m_strSunset, canvas.getWidth() / 2, m_step * 25, mPaintText);
		canvas.drawText("Долгота дня: " + m_dayLong, canvas.getWidth() / 2,
				m_step * 26, mPaintText);

		canvas.drawText(
				strDay + " " + strMonthOfTheYear.toUpperCase() + " " + strYear
						+ ", " + strDayOfTheWeek.toUpperCase(),
				canvas.getWidth() / 2, m_step * 23.7f, mPaintTextBold);

		float textTop = m_step * 27;
		int rightOffset = canvas.getWidth() / 25;

		textTop = drawCalendarInstances(canvas, rightOffset, textTop);

		mPaintText.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < m_celebrations.size(); i++) {
			StaticLayout sLayout = new StaticLayout(" - "
					+ m_celebrations.get(i), new TextPaint(mPaintText),
					canvas.getWidth() - rightOffset * 2, Layout.Alignment.ALIGN_NORMAL,
					1.2f, 1.0f, false);
			if (sLayout.getHeight() + textTop < canvas.getHeight()) {
				canvas.save();
				canvas.translate(rightOffset, textTop);
				sLayout.draw(canvas);
				canvas.restore();
				textTop += sLayout.getHeight();
			}
		}
		canvas.drawBitmap(getDirtyPaper(m_width), 0, m_step*6, null);
		drawNotes(canvas, date, 0);
		if (days > 0){
			drawOldTexture(canvas, days);
		}
		return result;
	}

	/**
	 * Back side of the cut sheet: the date's events are listed left-aligned from row 2, with
	 * margins of width/20. An event that does not fit is skipped.
	 */
	private Bitmap getBackSheet(Date date) {
		synchronized (mPaintText) {
			processDate(date);
			Bitmap result = Bitmap.createBitmap(getCuttedBack(m_height, m_width));
			mPaintText.setTextAlign(Align.LEFT);
			Canvas canvas = new Canvas(result);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			mPaintText.setTextSize(m_step);

			mPaintText.setTextSize(0.8f * m_step * m_coof);
			if (IsWeekend(date)) {
				mPaintTextBold.setColor(Color.RED);
			} else {
				mPaintTextBold.setColor(Color.BLACK);
			}

			float textTop = m_step * 2;
			float rightOffset = canvas.getWidth() / 20;
			for (int i = 0; i < m_events.size(); i++) {
				StaticLayout sLayout = new StaticLayout(" - "
						+ m_events.get(i), new TextPaint(mPaintText),
						(int) (canvas.getWidth() - rightOffset * 2), Layout.Alignment.ALIGN_NORMAL,
						1.2f, 1.0f, false);
				if (sLayout.getHeight() + textTop < canvas.getHeight()) {
					canvas.save();
					canvas.translate(rightOffset, textTop);
					sLayout.draw(canvas);
					canvas.restore();
					textTop += sLayout.getHeight();
				}
			}
			return result;
		}
	}

	public int getMetallHeight() {
		return m_metallHeight;
	}

	private Boolean IsWeekend(Date date) {
		return m_History.IsWeekend(date);
	}

	/**
	 * Recomputes everything only when date is a different object from currentDate; the check is by
	 * reference, so an equal Date held in a new object still triggers a recomputation. currentDate
	 * must be set before CalculateSunRiseSunset, which reads it.
	 */
	private void processDate(Date date) {
		if (currentDate != date) {
			Locale currentLocale = new Locale("RU");
			strDayOfTheWeek = getDayString(date);
			strMonthOfTheYear = getMonthString(date);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy",
					currentLocale);
			strYear = formatter.format(date);

			SimpleDateFormat formatter1 = new SimpleDateFormat("d",
					currentLocale);
			strDay = formatter1.format(date);

			m_cal.setTime(date);

			// Counts years since 1917; for example 2017 gives "100".
			strYearOfRevolution = String.valueOf(m_cal.get(Calendar.YEAR) - 1917);

			m_celebrations = m_History.getCelebrations(date);
			m_events = m_History.getEvents(date);
			currentDate = date;

			CalculateSunRiseSunset();
		}
	}

	/**
	 * Does nothing until settings exist, so the "?" placeholders remain. When IsZone is false, the
	 * JVM default zone is switched to the configured one for the calculation and the HH:mm
	 * formatting, then set back to the zone captured at construction.
	 */
	private void CalculateSunRiseSunset() {
		if (m_settings != null) {
			if (!m_settings.IsZone) {
				TimeZone.setDefault(m_timeZone);
			}
			Location lct = new Location(m_settings.Latitude, m_settings.Longitude);
			SunriseSunsetCalculator calc = new SunriseSunsetCalculator(lct, m_timeZone);
			m_cal.setTime(currentDate);

			Calendar officialSunriseCld = calc.getOfficialSunriseCalendarForDate(m_cal);
			Calendar officialSunsetCld = calc.getOfficialSunsetCalendarForDate(m_cal);

			SimpleDateFormat df = new SimpleDateFormat("HH:mm");
			if (officialSunriseCld != null && officialSunsetCld != null) {
				m_strSunrise = df.format(officialSunriseCld.getTime());
				m_strSunset = df.format(officialSunsetCld.getTime());

				// Day length in whole minutes: sunrise 06:10 and sunset 18:45 give 755 minutes,
				// shown as 12 часов 35 минут.
				long dayLongInMinutes = (officialSunsetCld.getTimeInMillis() - officialSunriseCld.getTimeInMillis()) / 1000 / 60;
				int myHours = (int) (dayLongInMinutes / 60);
				int myMinutes = (int) (dayLongInMinutes - (myHours * 60));

				m_dayLong = String.valueOf(myHours) + " часов " + String.valueOf(myMinutes) + " минут";
			} else {
				m_strSunrise = "?";
				m_strSunset = "?";
				m_dayLong = "?";
			}
			
			if (!m_settings.IsZone) {
				TimeZone.setDefault(backUpTimeZone);
			}
		}
	}

	/**
	 * Maps the month of date to its Russian name in capitals; any exception gives an empty string.
	 * It overwrites m_cal's time.
	 */
	private String getMonthString(Date date) {
		String result;
		try {
			m_cal.setTime(date);
			result = "";
			switch (m_cal.get(Calendar.MONTH)) {

			case Calendar.JANUARY:
				result = "ЯНВАРЬ";
				break;
			case Calendar.FEBRUARY:
				result = "ФЕВРАЛЬ";
				break;
			case Calendar.MARCH:
				result = "МАРТ";
				break;
			case Calendar.APRIL:
				result = "АПРЕЛЬ";
				break;
			case Calendar.MAY:
				result = "МАЙ";
				break;
			case Calendar.JUNE:
				result = "ИЮНЬ";
				break;
			case Calendar.JULY:
				result = "ИЮЛЬ";
				break;
			case Calendar.AUGUST:
				result = "АВГУСТ";
				break;
			case Calendar.SEPTEMBER:
				result = "СЕНТЯБРЬ";
				break;
			case Calendar.OCTOBER:
				result = "ОКТЯБРЬ";
				break;
			case Calendar.NOVEMBER:
				result = "НОЯБРЬ";
				break;
			case Calendar.DECEMBER:
				result = "ДЕКАБРЬ";
				break;
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Maps the weekday of date to its Russian name in capitals, with the same empty-string
	 * fallback; it also overwrites m_cal's time.
	 */
	private String getDayString(Date date) {
		String result;
		try {
			m_cal.setTime(date);
			result = "";
			switch (m_cal.get(Calendar.DAY_OF_WEEK)) {

			case Calendar.SUNDAY:
				result = "ВОСКРЕСЕНЬЕ";
				break;
			case Calendar.MONDAY:
				result = "ПОНЕДЕЛЬНИК";
				break;
			case Calendar.TUESDAY:
				result = "ВТОРНИК";
				break;
			case Calendar.WEDNESDAY:
				result = "СРЕДА";
				break;
			case Calendar.THURSDAY:
				result = "ЧЕТВЕРГ";
				break;
			case Calendar.FRIDAY:
				result = "ПЯТНИЦА";
				break;
			case Calendar.SATURDAY:
				result = "СУББОТА";
				break;
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Both paints start centred; the draw methods switch mPaintText to left alignment for lists
	 * and set it back to centred at the start of each render.
	 */
	private void preparePaints(Context context) {
		mPaintText.setAntiAlias(true);
		mPaintTextBold.setAntiAlias(true);

		mPaintText.setStyle(Paint.Style.FILL);
		mPaintTextBold.setStyle(Paint.Style.FILL);

		mPaintText.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/sbCyr2.ttf"));
		mPaintTextBold.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/sbCyrBold.ttf"));

		mPaintText.setTextAlign(Align.CENTER);
		mPaintTextBold.setTextAlign(Align.CENTER);
	}

	/**
	 * Background for the cut sheet and the back side, decoded once at the requested size and then
	 * reused under "m_paperCutted".
	 */
	private Bitmap getCuttedBack(int newHeight, int newWidth) {
		Bitmap m_paperCutted = getBitmapFromMemCache("m_paperCutted");
		if (m_paperCutted == null) {
			m_paperCutted = getBitmapFromResource(R.drawable.backsheet480x640,
					newWidth, newHeight);
			addBitmapToMemoryCache("m_paperCutted", m_paperCutted);
		}
		return m_paperCutted;
	}

	/**
	 * Decodes a drawable and scales it to newWidth x newHeight, recycling the decoded original
	 * when a rescale is needed. A negative newHeight keeps the aspect ratio: a 400x300 source at
	 * width 375 gives height 300 / (400 / 375) = 281.
	 */
	private Bitmap getBitmapFromResource(int resource, int newWidth, int newHeight) {
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inScaled = true;
		bfOptions.inDither = false; // Disable Dithering mode
		bfOptions.inPurgeable = true; // Tell to gc that whether it needs free
										// memory, the Bitmap can be cleared
		bfOptions.inInputShareable = false; // Which kind of reference will be
											// used to recover the Bitmap data
											// after being clear
		bfOptions.inTempStorage = new byte[32 * 1024];
		bfOptions.inTargetDensity = 400;

		Bitmap original = BitmapFactory.decodeResource(m_Context.getResources(), resource, bfOptions);
		original.setDensity(40);
		if (newHeight < 0) {
			newHeight = (int) (original.getHeight() / ((float) original.getWidth() / newWidth));
		}

		if (original.getHeight() != newHeight
				|| original.getWidth() != newWidth) {
			Bitmap result = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
			original.recycle();
			original = result;
		}
		return original;
	}

	/**
	 * Dirty-paper layer at a 3:4 ratio: width 600 gives height 800. It is cached under "m_dirty"
	 * at the first width requested.
	 */
	private Bitmap getDirtyPaper(int newWidth) {
		Bitmap m_dirty = getBitmapFromMemCache("m_dirty");
		if (m_dirty == null) {
			m_dirty = getBitmapFromResource(R.drawable.dirtyhard240x320, 
					newWidth, (int) (newWidth/0.75f));
			addBitmapToMemoryCache("m_dirty", m_dirty);
		}
		return m_dirty;
	}

	private Bitmap getPicture(int newWidth, int id) {
		return getBitmapFromResource(id, newWidth, -1);
	}

	/**
	 * Must be called before drawing, because the drawing code dereferences m_settings. It also
	 * sets the calendar ids, the text scale and the time zone used for sunrise. The new settings
	 * do not reset currentDate, so sunrise text for the date already processed stays as it was
	 * until processDate sees another Date object.
	 */
	public void setSettings(MySettings settings) {
		m_settings = settings;
		calIds = m_settings.getCalendarsIds();
		m_coof = 1.0f + settings.TextCoefficient;
		if (!m_settings.IsZone) {
			m_timeZone =  TimeZone.getTimeZone(m_settings.Zone);
		} else {
			m_timeZone =  TimeZone.getDefault();			
		}
		if (m_cal != null) {
			m_cal.setTimeZone(TimeZone.getDefault());
		}
	}

	/**
	 * Evicts every cached background so that the next render decodes them at the current size;
	 * setWidth and setHeight call this for that reason.
	 */
	public void RecyleBitmaps() {
		synchronized (bitmapSync) {
			mMemoryCache.evictAll();
		}
	}
}
