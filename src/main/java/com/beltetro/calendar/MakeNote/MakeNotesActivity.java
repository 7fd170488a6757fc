/*
 * Full-screen portrait editor for a handwritten note on the day before CurrentDate. onCreate loads
 * any saved PNG for that day into the surface view and stacks the tool buttons on top; these clear
 * the note or choose the pen colour. onPause saves the view's note as a PNG, or deletes the day's
 * file when the view reports none, so erasing everything removes the file. Files are named by date
 * inside a folder on external storage.
 */
package com.beltetro.calendar.MakeNote;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltetro.calendar.CalendarApplication;
import com.beltetro.calendar.Logger;
import com.beltetro.calendar.Painter;
import com.beltetro.calendar.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MakeNotesActivity extends FragmentActivity {

	private MyMakeNotesSurfaceView m_SurfaceView;
	private Date dt;
	/**
	 * Mutable static folder name, read by getPath on each call.
	 */
	public static String fileStoragePathe = "CalendarNotesBitmaps"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    
	    m_SurfaceView = new MyMakeNotesSurfaceView(this);	    
		
		dt = new Date();
		
		// dt is fixed here; both the load and every onPause use it, so a date change made
		// elsewhere while this screen is open does not move the note.
		dt.setTime(CalendarApplication.getInstance().getSettings().CurrentDate.getTime() - Painter.MILLISECS_PER_DAY);
		
		Logger.Log("Make Activities started Date set to " + dt.toString());
		
		// loadImage returns null when no file exists, and the view then simply starts blank.
		m_SurfaceView.setImage(loadImage(dt));
		
		LinearLayout linear = new LinearLayout(this);		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout layout = new RelativeLayout(this);
		
		layout.addView(m_SurfaceView);
		
		View tools = layoutInflater.inflate(R.layout.graph_tools, null, false);
		
		layout.addView(tools);
		
		layout.addView(linear);
		
		setContentView(layout);
		
		ImageButton buttonClear = (ImageButton)findViewById(R.id.btnEraser);  
	    buttonClear.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	// Clearing only resets the drawing; the file is deleted at the next pause, when
	        	// the view reports no note.
	        	m_SurfaceView.clearBitmap();
	        }
	        
	    });		
	    
	    ImageButton buttonRed = (ImageButton)findViewById(R.id.btnRed);  
	    buttonRed.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	m_SurfaceView.setColor(Color.RED);
	        }
	        
	    });	
	    
	    ImageButton buttonBlack = (ImageButton)findViewById(R.id.btnBlack);  
	    buttonBlack.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	m_SurfaceView.setColor(Color.BLACK);
	        }
	        
	    });	
	    
	    ImageButton buttonBlue = (ImageButton)findViewById(R.id.btnBlue);  
	    buttonBlue.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	m_SurfaceView.setColor(Color.BLUE);
	        }
	        
	    });	
	    
	    ImageButton buttonGreen = (ImageButton)findViewById(R.id.btnGreen);  
	    buttonGreen.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	m_SurfaceView.setColor(Color.GREEN);
	        }
	        
	    });	    
	    
	    
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);		
	    
	    Toast.makeText(this, R.string.beatMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A file that does not exist is not an error; it is only logged as "not deleted".
	 */
	private void deleteImage(Date dt) {
		
		String filePath = getPath(dt);
		
		File file = new File(filePath);
		
		boolean deleted = file.delete();
		
		if(deleted)
			Logger.Log("Image deleted "+filePath);
		else
			Logger.Log("Image was not deleted "+filePath);
	}

	@Override
	protected void onPause() {
		
		// Asking the view for its note also stops its render loop.
		Bitmap btm = m_SurfaceView.getBitmap();
		
		if(btm != null)
		{
			storeImage(btm, dt);	
		}
		else
		{
			// Null means the note was cleared and nothing has been drawn since, so any older file
			// for this date is removed.
			deleteImage(dt);
			
		}
		super.onPause();		
	}

	
	/**
	 * Writes a lossless PNG, where the quality value 100 has no effect. Returns false on an I/O
	 * failure, leaving the file as far as it was written.
	 */
	private boolean storeImage(Bitmap imageData, Date dt) {

		boolean result = false;
		BufferedOutputStream bos = null;
		
		try {

			String filePath = getPath(dt);

			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			bos = new BufferedOutputStream(fileOutputStream);

			// PNG keeps the overlay's transparency, so a reloaded note still shows the page
			// beneath it.
			imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);

			bos.flush();
			bos.close();

			Logger.Log("Image saved " + filePath);
			
			result = true;

		} catch (FileNotFoundException e) {
			Logger.Log("Error saving image file: " + e.getMessage());
		} catch (IOException e) {
			Logger.Log("Error saving image file: " + e.getMessage());
		} finally {
			// After a failed write the stream is still closed.
			if(bos != null)
				try { bos.close(); } catch (IOException e) { }
		}
		
		return result;
		
	}			

	
	/**
	 * Returns null when the file is missing or cannot be decoded, and also after a logged
	 * exception or out-of-memory error. ARGB_8888 keeps the alpha channel.
	 */
	public static Bitmap loadImage(Date dt) {

		Bitmap bitmap = null;

		try {

			String filePath = getPath(dt);

			BitmapFactory.Options options=new BitmapFactory.Options();
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    
		    bitmap = BitmapFactory.decodeFile(filePath, options);

		} catch (Exception e) {
			Logger.Log("Error loading image file: " + e.getMessage());
		}
		catch(OutOfMemoryError e)
		{
			Logger.Log("Error out of memory image file: " + e.getMessage());
		}
		return bitmap;

	}

	/**
	 * One file per calendar day (dd_MM_yyyy.png), so saving again overwrites it. The folder is
	 * created on every call, including loads, so writes never fail for a missing folder.
	 */
	private static String getPath(Date dt) {
		final DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");

		String filename = dateFormat.format(dt) + ".png";
		
		String notesStoragePath = Environment.getExternalStorageDirectory() + File.separator + fileStoragePathe;
		
		File notesStorageDir = new File(notesStoragePath);
		
		notesStorageDir.mkdirs();

		return notesStorageDir.toString() + File.separator + filename;
	}	
	
	
}
