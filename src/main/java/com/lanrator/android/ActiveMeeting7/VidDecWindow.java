/*
 * Draws decoded video onto a SurfaceView from its own daemon thread, polling every 40 ms until the
 * activity is destroyed. While open, it scales the current VideoBit to fill the surface. While
 * closed, it paints black and a background drawable once for each request. setOpen, refresh and
 * the surface callbacks all raise a new request through drawBack. SetBitmapSize swaps in a new
 * bitmap when the size changes, and each bitmap is locked while it is drawn.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VidDecWindow implements SurfaceHolder.Callback, Runnable {
	/**
	 * A 16×16 placeholder until SetBitmapSize sets the real frame size.
	 */
	public Bitmap VideoBit = Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565);
	private final Activity act;
	private SurfaceView view = null;
	private Drawable background;
	private volatile boolean open = false, surfaceReady = false, drawBack = true;

	public VidDecWindow(Activity act) {
		this.act = act;
	}

	/**
	 * The view is stored before the thread starts, because run() reads it straight away; each call
	 * starts another drawing thread.
	 */
	public void createVv(SurfaceView v, int w, int h, int index) {
		view = v;
		background = act.getResources().getDrawable(R.drawable.background_video);
		v.getHolder().addCallback(this);
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public void SetBitmapSize(int w, int h) {
		// A same-size call keeps the existing bitmap.
		if (VideoBit.getWidth() != w || VideoBit.getHeight() != h)
			VideoBit = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean b) {
		open = b;
		drawBack = true;
	}

	public void refresh() {
		drawBack = true;
	}

	public void run() {	// draws the video while open, the background once when closed
		while (!act.isDestroyed()) {
			SurfaceHolder holder = view.getHolder();
			Surface s = holder.getSurface();
			// Draws only if open or a background paint is pending, and only if the surface
			// callback reported it ready or it is already valid.
			if ((open || drawBack) && (surfaceReady || (s != null && s.isValid()))) {
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						Rect dst = new Rect(0, 0, c.getWidth(), c.getHeight());
						if (open) {
							// A local copy, so the same bitmap is locked and drawn even if
							// SetBitmapSize replaces the field meanwhile.
							Bitmap b = VideoBit;
							synchronized (b) {
								c.drawBitmap(b, null, dst, null);
							}
						} else {
							// Cleared before painting, so each request paints the background once.
							drawBack = false;
							c.drawColor(Color.BLACK);
							background.setBounds(dst);
							background.draw(c);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Unlocks only if the lock succeeded; unlock failures are logged and the loop
					// carries on.
					if (c != null)
						try {
							holder.unlockCanvasAndPost(c);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
			try {
				// 40 ms gives about 25 checks per second.
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		drawBack = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		drawBack = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
