/*
 * Hosts the note canvas and forwards touches to a DrawThreadMakeNote that lives only between
 * surfaceCreated and surfaceDestroyed. While no thread exists, the field image holds the note: an
 * image set early is handed to a new thread, and when the surface goes away a copy of the thread's
 * overlay is kept there. getBitmap, setImage, clearBitmap and setColor act on the thread when
 * present and otherwise on that stored image.
 */
package com.beltetro.calendar.MakeNote;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MyMakeNotesSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	// ****************************************
	// Fields
	// ****************************************	
	
	DrawThreadMakeNote drawThread;
	private Bitmap image;
	
	
	/**
	 * Down and move report a point with drawing on. Up reports drawing off, so the next press
	 * starts a new stroke. Other actions, such as cancel, are ignored, and touches before the
	 * surface exists are dropped.
	 */
	public void touch(MotionEvent event)
	{
		
		if(drawThread!=null)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN ) // рисуем и двигаем нажали пальцем
			{
				drawThread.PaintData( true ,  event.getX(), event.getY() );
			}
			
			if(event.getAction()== MotionEvent.ACTION_MOVE)
			{
				
				drawThread.PaintData( true ,  event.getX(), event.getY() );
			}
			
			if(event.getAction()== MotionEvent.ACTION_UP) // отпустили
			{
				
				drawThread.PaintData(false ,  event.getX(), event.getY() );
			}		
		}
	}	
	
	
	
	
	// Constructor
	public MyMakeNotesSurfaceView(Context context) {
		super(context);

		getHolder().addCallback(this);
		
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch(event);
				// Consuming the event keeps the move and up events coming to this view.
				return true;
			}
		});

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// создаем объект класса для рисования
	
		drawThread = new DrawThreadMakeNote(getHolder());
		// The pending image is drawn into the overlay before the loop starts.
		if(image!=null)
		{
			drawThread.setImage(image);
							
		}
		
		drawThread.setRunning(true);
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// The flag stops the loop; join then waits for it to finish, retrying if interrupted.
		drawThread.setRunning(false);
		
		// The previous stored image was already drawn into the overlay, so it can be freed here.
		if(image !=null)
			image.recycle();
		
		// A copy of the note is kept for the surface that is created next.
		image = drawThread.getBitmap();
		if(image != null)
			image = image.copy(Bitmap.Config.ARGB_8888, false);
		
		// The overlay is recycled only after its copy has been made.
		drawThread.clearBitmap();
		
		while (retry) {
			try {
				drawThread.join();
				drawThread = null;
				retry = false;
				System.gc();
			} catch (InterruptedException e) {
			}
		}
	}

	
	
	public Bitmap getBitmap()
	{
		// Before the thread exists, the note is the image kept for surfaceCreated.
		Bitmap btm = image;
		
		if(drawThread!=null)
		{
			// The loop is stopped so the returned overlay is not drawn on while the caller uses
			// it.
			drawThread.setRunning(false);
			btm = drawThread.getBitmap();
		}
			
		return btm; 
			
	}

	public void setImage(Bitmap newImage) 
	{
		if(drawThread!=null)
			drawThread.setImage(newImage);
		else
			image = newImage;
	}

	/**
	 * With a thread, the overlay is replaced by a blank one. The stored image is freed either way,
	 * so a later surface starts empty.
	 */
	public void clearBitmap() {
		
		if(drawThread!=null)
			drawThread.clearImage();

		if(image!=null)
			
		{
			image.recycle();
			image = null;
		}
		
	}
	
	public void setColor(int color)
	{
		// Without a thread the colour is dropped, and each new thread starts with red.
		if(drawThread!=null)
					drawThread.setColor(color);
	}	
	
}
