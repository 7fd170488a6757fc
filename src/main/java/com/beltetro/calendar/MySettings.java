/*
 * Loads every field from the private CalendarSettings preferences in the constructor and exposes
 * them as public fields that callers change directly. Nothing is written until SaveData, which
 * commits all of them in one edit. Calendar ids are kept as one comma-separated string and split
 * on demand.
 */
package com.beltetro.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.TimeZone;

/**
 * The application's settings, loaded from SharedPreferences; SaveData writes every field back.
 */
public class MySettings {

	private static final String PREFS_NAME = "CalendarSettings";

	public boolean IsAutoDate;
	public Date CurrentDate;
	/**
	 * Milliseconds of the last date change; the first load takes the load time.
	 */
	public long LastCutDate;
	public int WidgetQuality;
	public boolean IsShowOldTexturesWidget;
	public boolean IsShowRevolution;
	public String CustomText;
	public String CustomText2;
	public String CustomText3;
	public long CustomDate;
	public long CustomDate2;
	public long CustomDate3;
	public boolean CustomShow;
	public float TextCoefficient;
	public boolean IsZone;
	public String Zone;
	public String Latitude;
	public String Longitude;

	private String m_calendarsIds;
	/**
	 * All reads and writes go through this one preferences file, which the tests open by the same
	 * name.
	 */
	private final SharedPreferences m_prefs;

	public MySettings(Context context) {
		m_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		LoadData();
	}

	private void LoadData() {
		IsAutoDate = m_prefs.getBoolean("IsAutoDate", true);
		// Auto date ignores the stored value and takes today plus one day; a manual date is read
		// back as saved, with that same shifted today as the default when none was saved.
		CurrentDate = IsAutoDate ? Utilites.getTodayDate()
				: new Date(m_prefs.getLong("CurrentDate", Utilites.getTodayDate().getTime()));
		LastCutDate = m_prefs.getLong("LastCutDate", System.currentTimeMillis());
		WidgetQuality = m_prefs.getInt("WidgetQuality", 200);
		IsShowOldTexturesWidget = m_prefs.getBoolean("IsShowOldTexturesWidget", false);
		IsShowRevolution = m_prefs.getBoolean("IsShowRevolution", true);
		CustomText = m_prefs.getString("CustomText", "");
		CustomText2 = m_prefs.getString("CustomText2", "");
		CustomText3 = m_prefs.getString("CustomText3", "");
		CustomDate = m_prefs.getLong("CustomDate", 0);
		CustomDate2 = m_prefs.getLong("CustomDate2", 0);
		CustomDate3 = m_prefs.getLong("CustomDate3", 0);
		CustomShow = m_prefs.getBoolean("CustomShow", false);
		TextCoefficient = m_prefs.getFloat("TextCoefficient", 0);
		IsZone = m_prefs.getBoolean("IsZone", true);
		// Defaults to the device's zone ID, such as "Europe/Moscow".
		Zone = m_prefs.getString("Zone", TimeZone.getDefault().getID());
		// Moscow
		Latitude = m_prefs.getString("Latitude", "55.7558");
		Longitude = m_prefs.getString("Longitude", "37.6173");
		m_calendarsIds = m_prefs.getString("CalendarsIds", "");
	}

	public void SaveData() {
		// commit writes before returning, so a MySettings built right afterwards reads the new
		// values.
		m_prefs.edit()
				.putBoolean("IsAutoDate", IsAutoDate)
				.putLong("CurrentDate", CurrentDate.getTime())
				.putLong("LastCutDate", LastCutDate)
				.putInt("WidgetQuality", WidgetQuality)
				.putBoolean("IsShowOldTexturesWidget", IsShowOldTexturesWidget)
				.putBoolean("IsShowRevolution", IsShowRevolution)
				.putString("CustomText", CustomText)
				.putString("CustomText2", CustomText2)
				.putString("CustomText3", CustomText3)
				.putLong("CustomDate", CustomDate)
				.putLong("CustomDate2", CustomDate2)
				.putLong("CustomDate3", CustomDate3)
				.putBoolean("CustomShow", CustomShow)
				.putFloat("TextCoefficient", TextCoefficient)
				.putBoolean("IsZone", IsZone)
				.putString("Zone", Zone)
				.putString("Latitude", Latitude)
				.putString("Longitude", Longitude)
				.putString("CalendarsIds", m_calendarsIds)
				.commit();
		Logger.Log("Settings saved");
	}

	/**
	 * The ids of the device calendars whose events the sheets list, stored comma-separated.
	 */
	public String[] getCalendarsIds() {
		// Checked because "".split(",") gives one empty id rather than none; "1,3" gives
		// {"1","3"}.
		if (m_calendarsIds.length() == 0)
			return new String[0];
		return m_calendarsIds.split(",");
	}
}
