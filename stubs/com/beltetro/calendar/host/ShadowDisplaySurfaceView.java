/*
 * Stand-in for the device's display (not part of the app): a Robolectric shadow that gives every
 * SurfaceView a surface. Its holder hands out a canvas on a bitmap of the view's size (the
 * display's size while the view has none), calls surfaceCreated and surfaceChanged when the view
 * is attached to its window and surfaceDestroyed when it is detached, and keeps the last frame
 * posted for a run to read. robolectric.properties names it.
 */
package com.beltetro.calendar.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * unlockCanvasAndPost swaps two bitmaps, so each lockCanvas draws on the frame before last;
 * getLastFrame returns a copy of the posted one.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

	private final Display m_holder = new Display();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return m_holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		Rect frame = m_holder.getSurfaceFrame();
		for (SurfaceHolder.Callback callback : m_holder.getCallbacks()) {
			callback.surfaceCreated(m_holder);
			callback.surfaceChanged(m_holder, PixelFormat.RGBA_8888, frame.width(), frame.height());
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback callback : m_holder.getCallbacks())
			callback.surfaceDestroyed(m_holder);
	}

	/** A copy of the last frame posted, or null before the first. */
	public Bitmap getLastFrame() {
		return m_holder.lastFrame();
	}

	public class Display extends FakeSurfaceHolder {

		private Bitmap m_drawing;
		private Bitmap m_posted;

		@Override
		public Rect getSurfaceFrame() {
			DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
			boolean sized = realView.getWidth() > 0 && realView.getHeight() > 0;
			return new Rect(0, 0, sized ? realView.getWidth() : metrics.widthPixels,
					sized ? realView.getHeight() : metrics.heightPixels);
		}

		@Override
		public synchronized Canvas lockCanvas() {
			Rect frame = getSurfaceFrame();
			if (m_drawing == null || m_drawing.getWidth() != frame.width() || m_drawing.getHeight() != frame.height())
				m_drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
			// A surface's canvas has no density, so bitmaps are drawn unscaled, as on a device.
			Canvas canvas = new Canvas(m_drawing);
			canvas.setDensity(Bitmap.DENSITY_NONE);
			return canvas;
		}

		/**
		 * The dirty rectangle is ignored, unlike Android, which keeps the pixels outside it from
		 * the last post; here those pixels hold the frame before last.
		 */
		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			Bitmap posted = m_posted;
			m_posted = m_drawing;
			m_drawing = posted;
		}

		synchronized Bitmap lastFrame() {
			return m_posted == null ? null : m_posted.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
