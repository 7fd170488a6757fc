/*
 * Dialog for choosing the displayed date or switching to the automatic date. onCreateDialog loads
 * the picker with the stored CurrentDate minus one day and sets the toggle from IsAutoDate. OK
 * runs closeDialogNow, which adds the day back, saves both values and pushes the date to the
 * host's surface view. The host activity must be a SecondActivity.
 */
package com.beltetro.calendar.Dialogs;

import Visualisation.MySurfaceView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ToggleButton;

import com.beltetro.calendar.CalendarApplication;
import com.beltetro.calendar.R;
import com.beltetro.calendar.SecondActivity;

import java.util.Calendar;

public class SetDateDialog extends DialogFragment{
	
	private DatePicker m_picker;
	private ToggleButton m_chkAutoDate;
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View v = inflater.inflate(R.layout.set_date_dialog_layout, null);
		
		builder.setView(v);
				
		builder.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
           
			public void onClick(DialogInterface dialog, int id) {
               closeDialogNow();
           }
       });	 
		
		m_picker = (DatePicker) v.findViewById(R.id.dpDialog);
		m_chkAutoDate = (ToggleButton) v.findViewById(R.id.tglButtonAutoDateDialog);		
		
		Calendar cal = Calendar.getInstance();
		
		m_chkAutoDate.setChecked(CalendarApplication.getInstance().getSettings().IsAutoDate);
		
		cal.setTime(CalendarApplication.getInstance().getSettings().CurrentDate);
		// The picker shows the day before the stored date, since that is the page on screen: a
		// stored 10th appears as the 9th.
		cal.add(Calendar.DATE, -1);
		
		int year  = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
	    int day   = cal.get(Calendar.DATE);		
	    
		m_picker.updateDate(year, month, day);
		
		return builder.create();
	    }	
	
	private void closeDialogNow()
	{
		int day = m_picker.getDayOfMonth();
		int month = m_picker.getMonth();
		int year = m_picker.getYear(); 

		Calendar calendar = Calendar.getInstance();
		// set(year, month, day) keeps the hour, minute and second of "now", so the saved
		// CurrentDate carries the current time of day.
		calendar.set(year, month, day);
		
		//add one day because u see picture of previous day
		calendar.add(Calendar.DATE, 1);

		CalendarApplication.getInstance().getSettings().CurrentDate = calendar.getTime();
		CalendarApplication.getInstance().getSettings().IsAutoDate = m_chkAutoDate.isChecked();
		CalendarApplication.getInstance().getSettings().SaveData();
		
		// Throws ClassCastException if the dialog is shown from any activity other than
		// SecondActivity.
		SecondActivity parent = (SecondActivity)getActivity(); 
		
		MySurfaceView surf = parent.getM_SurfaceView();
		
		// The view gets the stored manual date even when the auto-date toggle is on.
		surf.setCurrentDate(CalendarApplication.getInstance().getSettings().CurrentDate);
		dismiss();
	}
}
