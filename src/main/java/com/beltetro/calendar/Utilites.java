/*
 * Computes the current moment moved one calendar day ahead, keeping the time: 13 April 10:00 gives
 * 14 April 10:00.
 */
package com.beltetro.calendar;

import java.util.Calendar;
import java.util.Date;

public class Utilites {

	/**
	 * Today in the stored form of MySettings.CurrentDate, which is one day ahead of the pictured
	 * day: the widget and the screens take that day off again.
	 */
	public static Date getTodayDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}
}
