/*
 * Adds only GetIntent to CalendarWidgetProvider, returning an explicit intent addressed to
 * SheetWidgetProvider itself.
 */
package com.beltetro.calendar.CalendarWidget;

import android.content.Context;
import android.content.Intent;

/**
 * The widget that the manifest registers: a tap comes back to this provider's onReceive.
 */
public class SheetWidgetProvider extends CalendarWidgetProvider {

	@Override
	protected Intent GetIntent(Context context) {
		return new Intent(context, SheetWidgetProvider.class);
	}
}
