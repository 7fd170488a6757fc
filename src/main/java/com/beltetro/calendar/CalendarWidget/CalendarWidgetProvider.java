/*
 * Draws a calendar page into each home-screen or lock-screen widget and opens SecondActivity when
 * the picture is tapped. onUpdate first gets the settings and a Painter, creating each only if it
 * is missing. It then builds a RemoteViews for every widget id, wires a broadcast with the CLICK
 * action, renders the page for the day before the chosen date and hands the views to the
 * AppWidgetManager. onReceive picks up that same CLICK broadcast and starts the activity.
 * Subclasses supply only the intent that carries the broadcast.
 */
package com.beltetro.calendar.CalendarWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.beltetro.calendar.CalendarApplication;
import com.beltetro.calendar.HistoryData;
import com.beltetro.calendar.Logger;
import com.beltetro.calendar.MySettings;
import com.beltetro.calendar.Painter;
import com.beltetro.calendar.R;
import com.beltetro.calendar.SecondActivity;
import com.beltetro.calendar.Utilites;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses implement GetIntent, and onUpdate then sets the intent's action to CLICK. Settings,
 * painter and history are cached per provider instance.
 */
abstract class CalendarWidgetProvider extends AppWidgetProvider {
	
	//***********************************************//
	//*************** Fields     ********************//
	//***********************************************//
		
	Intent buttonPrevious;
	/**
	 * Set on the first onUpdate of this instance and reused afterwards, so later calls see the
	 * same settings object.
	 */
	private MySettings settings;
	/**
	 * Created once; its width comes from WidgetQuality at creation time. A later change of the
	 * quality setting does not resize an existing painter.
	 */
	private Painter m_Painter;
	private HistoryData m_history;
	
	/**
	 * Static, so every provider instance shares the id array of the most recent onUpdate.
	 */
	private static int[] IDs;	
	
	//***********************************************//
	//*************** Methods    ********************//
	//***********************************************//	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		
		// Lazy fetch; the application object owns the settings.
		if(settings==null)
		{
			Logger.Log("Widget onUpdate get settings");
			settings = CalendarApplication.getInstance().getSettings();
		}
		
		//get current date
		Configuration userConfig = context.getResources().getConfiguration();
        // This Calendar supplies "now" for the day count and is then reused to shift the drawing
        // date back one day.
        Calendar cal = Calendar.getInstance(userConfig.locale);
		long days = 0;
		
		// With a manual date, days counts whole days since LastCutDate.
		// Integer division truncates, so 36 hours gives 1. With the auto date it stays 0.
		if(!settings.IsAutoDate)
			days = (cal.getTime().getTime() - settings.LastCutDate)/Painter.MILLISECS_PER_DAY;
		
		Logger.Log("Widget update days "+days);
		
			if (m_Painter == null)
			{
				m_Painter = new Painter(context, CalendarApplication.getInstance().getHistory());
				
				m_Painter.setSettings(settings);
					// Quality maps to bitmap width: 200 becomes 285 and 100 becomes 200. Any other
					// value, for example 150, is used unchanged as the width.
					int progress = settings.WidgetQuality;
					// define bitmap size
					if(progress==200) // rus Даже не спрашивайте откуда это, 
						progress = 285; // еще может пригодится 
					else if(progress==100)
						progress = 200;

					m_Painter.setWidth(progress);
			}			
		
		final int N = appWidgetIds.length;
		CalendarWidgetProvider.IDs = appWidgetIds;
		
		for (int i=0; i<N; i++)
		{
			// Get the layout for the App Widget and attach an on-click listener to the button
			
			int appWidgetId = appWidgetIds[i];
			boolean isKeyguard = false; 
			
			// Host options exist only from API 16. On older systems, and when the category is
			// missing (default -1), the home-screen layout is used.
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			    Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			    int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			    isKeyguard = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
			}
			
			RemoteViews views;
			// Lock-screen hosts get their own layout, but both layouts must contain
			// imageViewWidget for the calls below.
			views = new RemoteViews(context.getPackageName(), isKeyguard?R.layout.widget_layout_keyguard : R.layout.widget_layout);
			
			//hook intent on button
			Intent buttonPrevious = GetIntent(context);
			buttonPrevious.setAction("com.beltetro.calendar.CLICK");
			// Request code 0 with no flags, so equal intents resolve to one shared PendingIntent
			// across all widget ids.
			PendingIntent pendingIntentButtonP = PendingIntent.getBroadcast(context, 0, buttonPrevious, 0);
			views.setOnClickPendingIntent(R.id.imageViewWidget, pendingIntentButtonP);
					
			Date date;
			
			// The auto date follows today; otherwise the date stored by the date dialog is used.
			if(settings.IsAutoDate)
				date = Utilites.getTodayDate();
			else
				date = settings.CurrentDate;
				
			// The page shown is for the previous day, matching the dialog's offset. A stored date
			// of the 10th draws the 9th.
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_YEAR, -1);					
			
			date = cal.getTime();
			
			//=================================================
			
			Bitmap back = m_Painter.getWidgetBitmap(date, settings.IsShowOldTexturesWidget, (int)days);
			
			// The bitmap travels inside the RemoteViews to the host process, so its size drives
			// the cost of each update.
			views.setImageViewBitmap(R.id.imageViewWidget, back);						
		

		//=================================================
		// Tell the widget manager
		appWidgetManager.updateAppWidget(appWidgetId, views);	
		} 
	} 			
	
	//********************Provider  ********************//
	
	protected abstract Intent GetIntent(Context context);
	
	//**************** image stuff ****************//

	private Bitmap GetBitmapMove(int step, Bitmap wave, Bitmap source, Context context) {

		Bitmap result = Bitmap.createBitmap(source);

		Canvas canvas = new Canvas(result);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));

		Bitmap stepBitmap = null;
		
		// The overlay is a fixed fraction of the source size. A 680-pixel-high source gives
		// (int)(680/3.396949f) = 200.
		int newHeight = (int) (source.getHeight()/3.396949f);
		int newWidth = (int) (source.getWidth()/2.076142f);
		
		// Steps pair up: 1–2 use move1, 3–4 move2 and 5–6 move3. Any other step leaves stepBitmap
		// null, and drawBitmap then throws NullPointerException.
		switch (step) {
		case 1:
			stepBitmap = getBitmapFromResource(R.drawable.move1, newWidth, newHeight, context);
			break;
		case 2: 
			stepBitmap = getBitmapFromResource(R.drawable.move1, newWidth, newHeight, context);
			break;
		case 3:
			stepBitmap = getBitmapFromResource(R.drawable.move2, newWidth, newHeight, context);
			break;
		case 4:
			stepBitmap = getBitmapFromResource(R.drawable.move2, newWidth, newHeight, context);
			break;
		case 5:
			stepBitmap = getBitmapFromResource(R.drawable.move3, newWidth, newHeight, context);
			break;
		case 6:
			stepBitmap = getBitmapFromResource(R.drawable.move3, newWidth, newHeight, context);
			break;
		}

		// The step picture is anchored to the bottom-right corner of the result.
		canvas.drawBitmap(stepBitmap, source.getWidth() - stepBitmap.getWidth(),
				source.getHeight() - stepBitmap.getHeight(), null);

		//стопы
		canvas.drawBitmap(wave, 0, source.getHeight() / 12 + wave.getHeight()
				/ 2.5f * step, null);
		
		// The step bitmap belongs only to this call, so its pixels are released once drawn into
		// the result.
		stepBitmap.recycle();

		return result;
	}	

/**
 * Decodes a drawable and returns it at newWidth by newHeight. A negative newHeight keeps the
 * aspect ratio: a 400x300 original with newWidth 200 gives scale 2 and height 150. If the decoded
 * size already matches, no copy is made. Otherwise the original is recycled, so the caller always
 * owns exactly one bitmap.
 */
private Bitmap getBitmapFromResource(int resource, int newWidth, int newHeight,
		Context context) {
	
	BitmapFactory.Options bfOptions=new BitmapFactory.Options();
	bfOptions.inScaled = true;
	bfOptions.inDither=false;                     //Disable Dithering mode
	bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
	bfOptions.inInputShareable=false;             //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
	bfOptions.inTempStorage=new byte[32 * 1024];
	bfOptions.inTargetDensity = 400;
	
	Bitmap original = BitmapFactory.decodeResource( context.getResources(), resource,  bfOptions); 
    original.setDensity(40);
    
		if (newHeight < 0) {
		float scale = (float) original.getWidth() / newWidth;
		// scale height too
		newHeight = (int) (original.getHeight() / scale);
	}
		
    if(original.getHeight() != newHeight || original.getWidth() != newWidth)
    {
    	Bitmap result = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    	original.recycle();
    	original = result;
    }
	
	
	return original;
}
	
	
	/**
	 * Lazily builds the history and calls MapId only on that first creation; later calls return
	 * the cached object.
	 */
	private HistoryData getHistory(Context context) {

		if (m_history == null) {
			m_history = new HistoryData(context);
			m_history.MapId();
		}

		return m_history;
	}	
	
	//******************public overrides************//
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    try
		{
			        // The base class runs first so it can dispatch update, delete and options
			        // broadcasts to their callbacks before the CLICK check.
			        super.onReceive(context, intent);
			        
	       // Any exception in this block, including one from an intent with no action, is logged
	       // and dropped.
	       if (intent.getAction().equals("com.beltetro.calendar.CLICK"))
	       {
	         System.out.println("Back Button Clicked ::::::::::::  ");
	         
	         Intent i = new Intent(context, SecondActivity.class);
	         // A receiver context has no activity task, so starting an activity from here needs
	         // NEW_TASK.
	         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	         context.startActivity(i);
	       }

	        }
	    catch (Exception e)
	        {
	    	Logger.Log("Widget receive error: " + e.getMessage());
	        }
	}	

}
