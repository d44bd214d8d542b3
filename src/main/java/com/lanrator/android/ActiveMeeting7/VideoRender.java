/*
 * Tracks a video view's open flag and a recorded video size, and while the view is closed paints a
 * background bitmap over its whole surface.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoRender {
	private final SurfaceView view;
	private Bitmap background = null;
	private boolean open = false;
	private int width = 0, height = 0;

	public VideoRender(Activity act, int index, SurfaceView v, boolean b) {
		view = v;
	}

	public void setBackgroundBitmap(Bitmap b) {
		background = b;
	}

	public void refresh() {	// the library draws the video; a closed view shows the background
		SurfaceHolder holder = view.getHolder();
		Surface s = holder.getSurface();
		// Nothing is drawn while the view is open, when there is no background, or when the
		// surface is missing or invalid, which is when lockCanvas would fail.
		if (open || background == null || s == null || !s.isValid())
			return;
		Canvas c = holder.lockCanvas();
		if (c != null) {
			// A null source rectangle and a destination that covers the canvas stretch the bitmap
			// to fill it, without keeping its aspect ratio.
			c.drawBitmap(background, null, new Rect(0, 0, c.getWidth(), c.getHeight()), null);
			holder.unlockCanvasAndPost(c);
		}
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean b) {
		open = b;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Only stored for getWidth and getHeight; refresh does not use it.
	 */
	public void setVideoSize(int w, int h) {
		width = w;
		height = h;
	}
}
