/*
 * Keeps the running application in a static field that onCreate sets. It builds its three shared
 * objects lazily under the instance lock. The Painter is built last, from the History and Settings
 * getters, so every screen shares one of each.
 */
package com.beltetro.calendar;

import android.app.Application;

/**
 * The application singleton: it creates the one MySettings, HistoryData and Painter when they are
 * first asked for.
 */
public class CalendarApplication extends Application {

	private static CalendarApplication m_instance;

	private MySettings m_settings;
	private HistoryData m_history;
	private Painter m_painter;

	public static CalendarApplication getInstance() {
		return m_instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_instance = this;
	}

	public synchronized MySettings getSettings() {
		if (m_settings == null)
			m_settings = new MySettings(this);
		return m_settings;
	}

	public synchronized HistoryData getHistory() {
		if (m_history == null) {
			m_history = new HistoryData(this);
			// Picture ids are mapped at once; without this, getPictureId would give 0 for every
			// day.
			m_history.MapId();
		}
		return m_history;
	}

	public synchronized Painter getPainter() {
		if (m_painter == null) {
			m_painter = new Painter(this, getHistory());
			m_painter.setSettings(getSettings());
		}
		return m_painter;
	}
}
