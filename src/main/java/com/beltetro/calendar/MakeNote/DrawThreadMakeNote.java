/*
 * Runs the render loop for the note screen. It centres the page for the day before CurrentDate on
 * the surface and lays a transparent overlay bitmap (forw) on top, into which finger strokes are
 * drawn. The UI thread reports touches through PaintData, which shifts them into overlay
 * coordinates. About every 10 ms, drawForward joins the last point to the current one and the
 * frame is posted. The surface holder is the lock for the run flag, frame drawing and overlay
 * recycling.
 */
package com.beltetro.calendar.MakeNote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.SurfaceHolder;

import com.beltetro.calendar.CalendarApplication;
import com.beltetro.calendar.Painter;

import java.util.Date;

class DrawThreadMakeNote extends Thread {

	// ****************************************
	// Fields
	// ****************************************

	private final Object sync = new Object();

	private SurfaceHolder surfaceHolder;
	private long prevTime;
	/**
	 * Starts true, so getBitmap returns the overlay, even a blank one, until clearBitmap sets it
	 * false. Any later stroke sets it true again.
	 */
	public boolean IsWasPainted = true;
	private boolean runFlag = false;
	/**
	 * -1 marks "no previous point", so the next stroke starts at its own first point.
	 */
	private float oldX = -1;
	private float oldY = -1;
	
	private Paint pnt = new Paint();


	// ****************************************
	// C-tor
	// ****************************************
	public DrawThreadMakeNote(SurfaceHolder surfaceHolder) {

		this.surfaceHolder = surfaceHolder;
		prevTime = System.currentTimeMillis();
	}

	// ****************************************
	// Methods
	// ****************************************

	public void setRunning(boolean run) {
		synchronized (surfaceHolder) {
			runFlag = run;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		surfaceHolder = null;
	}

	/**
	 * Setup happens once, with the first canvas used only for measuring; then it loops until
	 * setRunning(false).
	 */
	@Override
	public void run() {

		// Установка состояний моделей расчета
		Date dt = new Date();
		
		// The picture is for the day before CurrentDate.
		dt.setTime(CalendarApplication.getInstance().getSettings().CurrentDate.getTime() - Painter.MILLISECS_PER_DAY);

		Canvas canvas = surfaceHolder.lockCanvas(null);
		
		// установка моделей
		if (canvas.getHeight() > canvas.getWidth()) {
			// The painter is sized by the canvas's narrower side: width in portrait, height
			// otherwise.
			CalendarApplication.getInstance().getPainter().setWidth(canvas.getWidth());
		} else {
			CalendarApplication.getInstance().getPainter().setHeight(canvas.getHeight());
		}
		
		painter().setMakeNoteFlag(false);
		
		// The background is rendered with the make-note flag off; the flag is left on afterwards.
		final Bitmap back = painter().getBitmap(dt, Painter.WHOLESHEET, false);
		
		CalendarApplication.getInstance().getPainter().setMakeNoteFlag(true);

	
		// An overlay already made by setImage is kept, so a restored note survives. A new one
		// matches the background size so pixels line up.
		if (forw == null) 
		{
			forw = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
		}
		
		yCorrection = canvas.getHeight() - forw.getHeight();
		xCorrection = canvas.getWidth() - forw.getWidth();
		
		// Centring offsets, also used by PaintData. A 1080-wide canvas with a 1000-wide page gives
		// centerX 40.
		int centerX = canvas.getWidth() / 2 - back.getWidth() / 2;
		int centerY = canvas.getHeight() / 2 - back.getHeight() / 2;
		
		yCorrection = centerY;
		xCorrection = centerX;
		
		pnt.setStyle(Paint.Style.FILL); 
		pnt.setColor(Color.RED);
		pnt.setStrokeWidth(canvas.getWidth()/100); // 1 проц от ширины 
		surfaceHolder.unlockCanvasAndPost(canvas);

		while (runFlag) {
			
			long now = System.currentTimeMillis();
			
			// A frame is drawn only when more than 10 ms have passed; otherwise the loop spins
			// without sleeping.
			if (now - prevTime > 10)
			{
				prevTime = now;	
				canvas = null;
				
				try {
					canvas = surfaceHolder.lockCanvas(null);
					
					synchronized (surfaceHolder) {
						
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(back, centerX,
								centerY, null);	
						
											
						// continue inside the try still reaches finally, so the canvas is always
						// posted.
						if(forw==null)
								continue;
						
						if(forw.isRecycled()) continue;
						
								drawForward(forw);
										
								canvas.drawBitmap(forw, centerX,
											centerY, null);
							
						
						
					}
				} catch (RuntimeException e) {
				} finally {
					if (canvas != null)
						surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		// Only the background is freed here; the overlay stays for getBitmap after the loop ends.
		back.recycle();
		
	}
	
	/**
	 * Written by the UI thread in PaintData and read by the render thread, without a lock.
	 */
	private float curX, curY;
	private boolean isPaint;
	private int yCorrection = 0;
	private int xCorrection = 0;

	/**
	 * Draws one segment per frame from the previous point to the current one. The first frame of a
	 * press draws a zero-length segment, which appears as a dot. Points that arrive between frames
	 * are skipped, so fast moves become straight chords.
	 */
	private void drawForward(Bitmap forw)
	{
		Canvas canvas = new Canvas(forw);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
								
		//рисуем 		
		if(isPaint)
		{
			
			// корректируем первое нажатие
			if(oldX==-1)
				oldX= curX;
			
			if(oldY==-1)
				oldY= curY;
			
			IsWasPainted = true;
			
			canvas.drawLine(curX,  curY, oldX, oldY, pnt);
						
			oldX= curX;
			oldY= curY;			
		}				
		else //отпустили -- больше не рисуем
		{
			oldX= -1;
			oldY= -1;
		} 	
		
	}
	
	
	private Painter painter()
	{
		return CalendarApplication.getInstance().getPainter();
	}
	
	/**
	 * Converts view coordinates to overlay coordinates: a touch at x=540 with centerX 40 becomes
	 * 500. Before run sets the offsets, they are 0.
	 */
	public void PaintData( boolean b, float x, float y)
	{
		isPaint = b;
		curX = x - xCorrection;
		curY = y - yCorrection;
	}
	
	/**
	 * Returns the live overlay, not a copy, so a caller must copy it before the thread recycles
	 * it.
	 */
	public Bitmap getBitmap()
	{
		if(!IsWasPainted)
			return null;
		
		return forw;	
	}

	private Bitmap forw;

	/**
	 * Afterwards forw is recycled but not null, so the render loop skips it until clearImage
	 * allocates a new one.
	 */
	public void clearBitmap() {
		
		// The render loop draws forw under this lock, so it is never recycled mid-frame.
		synchronized (surfaceHolder) {
			if(forw!=null)
					forw.recycle();
			IsWasPainted= false;
		}
		
	}
	
	/**
	 * A null image is ignored. Otherwise the image is painted at 0,0 over any existing strokes. A
	 * missing overlay is sized from the page for CurrentDate, which is used only for its
	 * dimensions.
	 */
	public void setImage(Bitmap image) {
		
		if(image!=null)
		{
				if(forw==null)
				{
				final Bitmap back = painter().getBitmap(CalendarApplication.getInstance().getSettings().CurrentDate, Painter.WHOLESHEET, false);
				CalendarApplication.getInstance().getPainter().setMakeNoteFlag(true);
				forw = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
				back.recycle();
				}
			
				Canvas canvas = new Canvas(forw);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				
				canvas.drawBitmap(image, 0, 0, null);				
		}
		
	}

	/**
	 * Leaves a fresh blank overlay with IsWasPainted false, so getBitmap returns null until the
	 * next stroke.
	 */
	public void clearImage() {

		clearBitmap();
		
		final Bitmap back = painter().getBitmap(CalendarApplication.getInstance().getSettings().CurrentDate, Painter.WHOLESHEET, false);
		forw = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
		back.recycle();
		
	}
	
	/**
	 * Only segments drawn later use the new colour; run resets the pen to red on every new thread.
	 */
	public void setColor(int color)
	{
		if(pnt!=null)
				pnt.setColor(color);
	}	

} // end of unit
