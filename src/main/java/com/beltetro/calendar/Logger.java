/*
 * Writes every message at debug level under one fixed tag.
 */
package com.beltetro.calendar;

import android.util.Log;

/**
 * One log line for the whole application.
 */
public class Logger {

	private static final String TAG = "BeltetroCalendar";

	public static void Log(String message) {
		Log.d(TAG, message);
	}
}
