/*
 * All page state (the bitmap, its canvas, its size and the stroke being drawn) is guarded by
 * mLock, because library data, file loads, pastes and touch input can all change the page while
 * render copies it to the surface. Incoming data either replaces the page or draws a stroke onto
 * it. Local touches draw segment by segment into the page as the finger moves, and on lift the
 * whole stroke is encoded in the same STROKE layout and passed to the activity's nativeEWBData.
 * render draws only between surfaceCreated and surfaceDestroyed, and every change calls it to
 * repaint the background, the fitted page and the controls.
 */
package com.lanrator.android.ewb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanrator.android.ActiveMeeting7.ActiveMeeting7Activity;
import com.lanrator.android.ActiveMeeting7.R;
import com.lanrator.android.util.ColorPickerDialog2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Whiteboard: a page bitmap shown scaled to fit (centred), filled by the library's EWB data
 * ([int kind] 1 PAGE [w][h][argb], 2 STROKE [argb][width][n][x,y]*n, little-endian), by
 * downloaded JPGs and by pasted snapshots. Two controls in the top-left corner: drawing on/off
 * and (while drawing) the pen colour.
 */
public class SurfaceEwb extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "SurfaceEwb";
	public static final int EWB_PAGE = 1;
	public static final int EWB_STROKE = 2;
	private static final int PEN_WIDTH = 3;

	/**
	 * These follow the current page size through setPage; pageRect and the touch mapping both
	 * depend on them.
	 */
	public int mBkgSizeX = 800;
	public int mBkgSizeY = 600;

	private final Object mLock = new Object();
	private Bitmap mPage;
	private Canvas mPageCanvas;
	/**
	 * Read in render outside mLock, so it is volatile.
	 */
	private volatile boolean mSurfaceOk = false;
	private boolean mIsEdit = false;
	private int mPenColor = Color.RED;
	private final int mBkgColor;
	private final Bitmap mIconEdit;
	private final int mCtrlSize;
	private final Rect mRectEdit;
	private final Rect mRectColor;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Grows by doubling in addPoint; only the first 2*mPointCount entries are valid.
	 */
	private int[] mPoints = new int[64];	// 正在画的笔迹 (页面坐标 x,y)
	private int mPointCount = 0;
	private boolean mDrawing = false;

	public SurfaceEwb(Context context) {
		super(context);
		getHolder().addCallback(this);
		mBkgColor = context.getResources().getColor(R.color.color_ewb_bkg);
		mIconEdit = BitmapFactory.decodeResource(context.getResources(), R.drawable.ewb_control_edit);
		// The controls are 40dp squares. At density 2.0 that is 80 px with an 8 px gap, so the
		// colour box spans x 88 to 168.
		mCtrlSize = (int) (40 * context.getResources().getDisplayMetrics().density);
		int gap = mCtrlSize / 10;
		mRectEdit = new Rect(0, 0, mCtrlSize, mCtrlSize);
		mRectColor = new Rect(mCtrlSize + gap, 0, 2 * mCtrlSize + gap, mCtrlSize);
		newPage(mBkgSizeX, mBkgSizeY, Color.WHITE);
	}

	public boolean getIsEdit() {
		return mIsEdit;
	}

	public Bitmap getPageBitmap() {
		return mPage;
	}

	private void newPage(int w, int h, int color) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		setPage(bmp);
	}

	private void setPage(Bitmap bmp) {
		synchronized (mLock) {
			mPage = bmp;
			mPageCanvas = new Canvas(bmp);
			mBkgSizeX = bmp.getWidth();
			mBkgSizeY = bmp.getHeight();
			// A new page cancels a local stroke in progress: sendStroke then sends nothing and
			// later moves are ignored until the next press.
			mDrawing = false;
		}
	}

	public void onRcvRawData(byte[] data, int len) throws Exception {
		// Only the first len bytes are read; a short message throws a BufferUnderflowException to
		// the caller. A two-point stroke takes 4 + 12 + 16 = 32 bytes.
		ByteBuffer bb = ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		int kind = bb.getInt();
		if (kind == EWB_PAGE) {
			int w = bb.getInt();
			int h = bb.getInt();
			int color = bb.getInt();
			newPage(w, h, color);
		} else if (kind == EWB_STROKE) {
			int color = bb.getInt();
			int width = bb.getInt();
			int n = bb.getInt();
			int[] pts = new int[n * 2];
			for (int i = 0; i < pts.length; i++)
				pts[i] = bb.getInt();
			synchronized (mLock) {
				drawStroke(color, width, pts, n);
			}
		} else {
			// An unknown kind throws before anything is drawn or rendered.
			throw new Exception("unknown ewb kind " + kind);
		}
		render();
	}

	public void ViewJpgFile(String fileName, boolean b) {
		// A relative name is appended straight to mLocalFilePath, so that path has to end with a
		// separator.
		String path = fileName.startsWith("/") ? fileName : ActiveMeeting7Activity.mLocalFilePath + fileName;
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null) {
			Log.e(TAG, "can't decode " + path);
			return;
		}
		// The decoded bitmap is copied as a mutable ARGB_8888 bitmap so strokes can be drawn on
		// it; the page takes the picture's size.
		setPage(bmp.copy(Bitmap.Config.ARGB_8888, true));
		if (b)
			render();
	}

	public void pasteBmp(Bitmap bmp) {
		synchronized (mLock) {
			// Pasted at the page origin without scaling; any part beyond the page is clipped.
			mPageCanvas.drawBitmap(bmp, 0, 0, mBmpPaint);
		}
		render();
	}

	// 调用者持有 mLock
	private void drawStroke(int color, int width, int[] pts, int n) {
		// pts holds x,y pairs. n of 0 or less draws nothing and n of 1 draws a single round dot.
		if (n <= 0)
			return;
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		if (n == 1) {
			mPageCanvas.drawPoint(pts[0], pts[1], mPaint);
			return;
		}
		Path path = new Path();
		path.moveTo(pts[0], pts[1]);
		for (int i = 1; i < n; i++)
			path.lineTo(pts[2 * i], pts[2 * i + 1]);
		mPageCanvas.drawPath(path, mPaint);
	}

	// 页面在视图中的位置：按比例缩放并居中
	private RectF pageRect() {
		int vw = getWidth(), vh = getHeight();
		// Before layout the view has no size, so the page is placed unscaled at the origin.
		if (vw <= 0 || vh <= 0)
			return new RectF(0, 0, mBkgSizeX, mBkgSizeY);
		// For a 1000x500 view and an 800x600 page, scale = min(1.25, 0.833) = 0.833, which gives a
		// 667x500 page at ox 166.7 and oy 0.
		float scale = Math.min((float) vw / mBkgSizeX, (float) vh / mBkgSizeY);
		float ox = (vw - mBkgSizeX * scale) / 2, oy = (vh - mBkgSizeY * scale) / 2;
		return new RectF(ox, oy, ox + mBkgSizeX * scale, oy + mBkgSizeY * scale);
	}

	private void render() {
		if (!mSurfaceOk)
			return;
		synchronized (mLock) {
			SurfaceHolder holder = getHolder();
			// lockCanvas returns null when the surface is not ready, and nothing is drawn then.
			Canvas c = holder.lockCanvas();
			if (c == null)
				return;
			try {
				c.drawColor(mBkgColor);
				c.drawBitmap(mPage, null, pageRect(), mBmpPaint);
				drawControls(c);
			} finally {
				// Unlocking in finally keeps the surface from staying locked if a draw throws.
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	private void drawControls(Canvas c) {
		// The controls are drawn in view coordinates on top of the fitted page.
		Paint p = new Paint();
		p.setColor(Color.LTGRAY);
		c.drawRect(mRectEdit, p);
		if (mIconEdit != null)
			c.drawBitmap(mIconEdit, null, mRectEdit, mBmpPaint);
		if (!mIsEdit)
			return;
		p.setColor(mPenColor);
		c.drawRect(mRectColor, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3);
		p.setColor(Color.RED);	// 编辑状态：红框
		c.drawRect(mRectEdit, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int x = (int) event.getX(), y = (int) event.getY();
		// A press on a control is consumed and never starts a stroke.
		if (action == MotionEvent.ACTION_DOWN) {
			if (mRectEdit.contains(x, y)) {
				mIsEdit = !mIsEdit;
				render();
				return true;
			}
			if (mIsEdit && mRectColor.contains(x, y)) {
				new ColorPickerDialog2(getContext(), new ColorPickerDialog2.OnColorChangedListener() {
					public void colorChanged(int color) {
						mPenColor = color;
						render();
					}
				}, mPenColor).show();
				return true;
			}
			// With drawing off, false passes the touch on to the parents.
			if (!mIsEdit)
				return false;
			synchronized (mLock) {
				mPointCount = 0;
				mDrawing = true;
			}
		}
		if (!mIsEdit)
			return false;
		synchronized (mLock) {
			// After a page replacement ends the stroke, the rest of the gesture is swallowed.
			if (!mDrawing)
				return true;
			RectF r = pageRect();
			float scale = r.width() / mBkgSizeX;
			// This is the inverse of pageRect. In the 1000x500 example, a touch at (500, 250) maps
			// to ((500-166.7)/0.833, 250/0.833) = (400, 300), the page centre.
			addPoint((int) ((x - r.left) / scale), (int) ((y - r.top) / scale));
		}
		render();
		// The lift point has already been added above, so it is part of the stroke that is sent.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			sendStroke();
		return true;
	}

	// 调用者持有 mLock
	private void addPoint(int px, int py) {
		int n = mPointCount;
		// A repeat of the last point is skipped, so move events that don't move the finger add
		// nothing.
		if (n > 0 && mPoints[2 * n - 2] == px && mPoints[2 * n - 1] == py)
			return;
		// 64 ints hold 32 points; the 33rd point grows the array to 128.
		if (2 * n + 2 > mPoints.length)
			mPoints = Arrays.copyOf(mPoints, mPoints.length * 2);
		mPoints[2 * n] = px;
		mPoints[2 * n + 1] = py;
		mPointCount = n + 1;
		// Only the newest segment, or a dot for the first point, is drawn, so the page keeps up
		// without redrawing the whole stroke.
		int[] seg = (n == 0) ? new int[] { px, py } : new int[] { mPoints[2 * n - 2], mPoints[2 * n - 1], px, py };
		drawStroke(mPenColor, PEN_WIDTH, seg, seg.length / 2);
	}

	private void sendStroke() {
		ByteBuffer bb;
		synchronized (mLock) {
			if (!mDrawing)
				return;
			mDrawing = false;
			// A 16-byte header of four ints is followed by 8 bytes per point, the same layout
			// onRcvRawData reads. The buffer is filled under the lock and sent after it is
			// released.
			bb = ByteBuffer.allocate(16 + 8 * mPointCount).order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(EWB_STROKE).putInt(mPenColor).putInt(PEN_WIDTH).putInt(mPointCount);
			for (int i = 0; i < 2 * mPointCount; i++)
				bb.putInt(mPoints[i]);
		}
		// The buffer is sized exactly, so the backing array is the whole message.
		byte[] data = bb.array();
		((ActiveMeeting7Activity) getContext()).nativeEWBData(data, data.length);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceOk = true;
		render();
	}

	/**
	 * Repaints so the page is fitted again to the new surface size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		render();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceOk = false;
	}
}
