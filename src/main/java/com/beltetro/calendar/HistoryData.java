/*
 * Loads the whole data file once, in the constructor, into per-day maps keyed by "dd.MM", so
 * lookups ignore the year. MapId must run next to turn picture names into drawable ids; until then
 * getPictureId gives only 0. Lookups format the asked date with the same pattern and return copies
 * of the stored lists, so callers may change them.
 */
package com.beltetro.calendar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The celebrations, events and pictures of each day of the year, read from res/raw/history: one
 * line an item, "dd.MM", its kind and its text, separated by tabs.
 */
public class HistoryData {

	private final Context m_Context;
	private final HashMap<String, ArrayList<String>> m_celebrations = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, ArrayList<String>> m_events = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, String> m_pictures = new HashMap<String, String>();
	private final HashMap<String, Integer> m_pictureIds = new HashMap<String, Integer>();

	public HistoryData(Context context) {
		m_Context = context;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.history), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit of 3 keeps any further tabs inside the text; comment lines, lines with
				// fewer than three fields and unknown kinds are skipped.
				String[] parts = line.split("\t", 3);
				if (line.startsWith("#") || parts.length < 3)
					continue;
				// A day has one picture, so a later line for the same day replaces the earlier
				// one, while celebrations and events pile up in file order.
				if (parts[1].equals("celebration"))
					add(m_celebrations, parts[0], parts[2]);
				else if (parts[1].equals("event"))
					add(m_events, parts[0], parts[2]);
				else if (parts[1].equals("picture"))
					m_pictures.put(parts[0], parts[2]);
			}
			reader.close();
		} catch (IOException e) {
			// A read failure keeps whatever lines were loaded before it.
			Logger.Log("History data not read: " + e.getMessage());
		}
	}

	private static void add(HashMap<String, ArrayList<String>> map, String day, String text) {
		if (!map.containsKey(day))
			map.put(day, new ArrayList<String>());
		map.get(day).add(text);
	}

	private static String dayKey(Date date) {
		// 12 April of any year gives "12.04".
		return new SimpleDateFormat("dd.MM").format(date);
	}

	/**
	 * Maps the picture names of the data file to drawable ids.
	 */
	public void MapId() {
		for (String name : m_pictures.values()) {
			// getIdentifier gives 0 when no drawable has that name.
			m_pictureIds.put(name, m_Context.getResources().getIdentifier(name, "drawable",
					m_Context.getPackageName()));
		}
	}

	public ArrayList<String> getCelebrations(Date date) {
		ArrayList<String> items = m_celebrations.get(dayKey(date));
		return items == null ? new ArrayList<String>() : new ArrayList<String>(items);
	}

	public ArrayList<String> getEvents(Date date) {
		ArrayList<String> items = m_events.get(dayKey(date));
		return items == null ? new ArrayList<String>() : new ArrayList<String>(items);
	}

	/**
	 * The drawable of the day's picture, 0 when the day has none.
	 */
	public int getPictureId(Date date) {
		// A day without a picture looks up a null name, which HashMap answers with null, so the
		// result is 0.
		Integer id = m_pictureIds.get(m_pictures.get(dayKey(date)));
		return id == null ? 0 : id;
	}

	public boolean IsWeekend(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}
}
