/*
 * Shows a MySurfaceView as its whole content and adds two menu entries: one opens the
 * SetDateDialog fragment, and the other starts MakeNotesActivity.
 */
package com.beltetro.calendar;

import Visualisation.MySurfaceView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.beltetro.calendar.Dialogs.SetDateDialog;
import com.beltetro.calendar.MakeNote.MakeNotesActivity;

/**
 * The calendar screen: the sheet of the chosen day, with a menu to pick the day and to draw a note.
 */
public class SecondActivity extends FragmentActivity {

	/**
	 * Menu item ids; ScreenTest clicks the items by these values.
	 */
	static final int MENU_SET_DATE = 1;
	static final int MENU_MAKE_NOTE = 2;

	private MySurfaceView m_SurfaceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_SurfaceView = new MySurfaceView(this);
		setContentView(m_SurfaceView);
	}

	/**
	 * Gives tests the surface to read frames from.
	 */
	public MySurfaceView getM_SurfaceView() {
		return m_SurfaceView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SET_DATE, Menu.NONE, R.string.MenuSetDate);
		menu.add(Menu.NONE, MENU_MAKE_NOTE, Menu.NONE, R.string.MenuMakeNote);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SET_DATE:
			// Shown under the tag "SetDateDialog", by which the fragment can be found again.
			new SetDateDialog().show(getSupportFragmentManager(), "SetDateDialog");
			return true;
		case MENU_MAKE_NOTE:
			startActivity(new Intent(this, MakeNotesActivity.class));
			return true;
		}
		// Other items go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
