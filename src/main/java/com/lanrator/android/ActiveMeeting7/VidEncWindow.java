/*
 * Drives the device camera for the local video feed and hands each preview frame to the inner
 * Encoder, which compresses it and sends it through the activity's native calls. openCamera picks
 * the preview size and frame rate from the saved config, attaches the preview to the SurfaceView
 * once its surface exists, and registers this object for frames; closeCamera undoes that in
 * reverse. The encoder only works between StartVideoCompress and StopVideoCompress, and it
 * throttles frames to the configured rate. mPreviewRunning is shared by the camera code and the
 * encoder, and the activity learns the camera's state through OnCheckCameraStatus.
 */
package com.lanrator.android.ActiveMeeting7;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;

import java.io.IOException;
import java.util.List;

public class VidEncWindow implements SurfaceHolder.Callback, Camera.PreviewCallback, OnClickListener {
	/**
	 * Read back from the camera after each successful open, so it holds what the camera accepted
	 * rather than what was requested; closing the camera leaves it unchanged.
	 */
	public static Camera.Parameters mParameters = null;
	public ImageView btnChangeCamara;
	public View laySetting = null;
	public boolean mPreviewRunning = false;
	public Encoder mEncoder = new Encoder();
	private final ActiveMeeting7Activity act;
	private ConfigEntity config;
	private SurfaceView view = null;
	/**
	 * True between surfaceCreated and surfaceDestroyed; openCamera attaches the preview display
	 * only while it is set, and otherwise surfaceCreated attaches it later.
	 */
	private boolean surfaceReady = false;
	private Camera mCamera = null;
	/**
	 * width and height hold the preview size actually chosen, which onPreviewFrame passes to the
	 * encoder; cameraId is the index that onClick cycles through.
	 */
	private int cameraId = 0, width, height;

	public VidEncWindow(ActiveMeeting7Activity act) {
		this.act = act;
		config = ConfigService.LoadConfig(act);
		btnChangeCamara = new ImageView(act);
		btnChangeCamara.setImageResource(R.drawable.camara_change);
		btnChangeCamara.setOnClickListener(this);
	}

	/**
	 * Only remembers the view and registers for its surface callbacks; those callbacks then drive
	 * surfaceReady and the preview display.
	 */
	public void createCv(SurfaceView v, int w, int h, int index) {
		view = v;
		v.getHolder().addCallback(this);
	}

	public void startOrStopCamera() {
		if (mPreviewRunning) {
			StopPreview();
			act.OnCheckCameraStatus(false);
		} else {
			act.OnCheckCameraStatus(openCamera());
		}
	}

	/**
	 * The camera is closed first so no further frames arrive; end(true) then reports a running
	 * cast as stopped.
	 */
	public void StopPreview() {
		closeCamera();
		mEncoder.end(true);
	}

	/**
	 * A running preview is restarted so the new size and rate take effect; end(false) keeps the
	 * cast status as it is, and the next frame begins a fresh compressor.
	 */
	public void setVideoParams() {
		config = ConfigService.LoadConfig(act);
		if (mPreviewRunning) {
			closeCamera();
			mEncoder.end(false);
			reopen();
		}
	}

	public void onClick(View v) {	// switch camera
		int n = Camera.getNumberOfCameras();
		if (mPreviewRunning && n > 1) {
			closeCamera();
			// With two cameras this cycles 0, 1, 0.
			cameraId = (cameraId + 1) % n;
			reopen();
		}
	}

	/**
	 * If the camera will not open again, the whole preview is shut down and the activity is told
	 * the camera is off.
	 */
	private void reopen() {
		if (!openCamera()) {
			StopPreview();
			act.OnCheckCameraStatus(false);
		}
	}

	private boolean openCamera() {
		try {
			// Camera.open throws a RuntimeException when the camera is busy or unavailable; that
			// case is handled the same as null.
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null)
			return false;
		config = ConfigService.LoadConfig(act);
		Camera.Parameters p = mCamera.getParameters();
		// The 320x240 defaults stay in place when previewSize is malformed; "640*480" splits on
		// the literal '*' into 640 and 480.
		int w = 320, h = 240, best = Integer.MAX_VALUE;
		try {
			String[] s = config.previewSize.split("\\*");
			w = Integer.parseInt(s[0].trim());
			h = Integer.parseInt(s[1].trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		width = w;
		height = h;
		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		if (sizes != null)	// the wanted size, or the nearest supported one
			for (Camera.Size z : sizes) {
				// The distance is the sum of the width and height differences. For a wanted
				// 640x480, 640x360 scores 120 and 720x480 scores 80, so 720x480 wins; on a tie the
				// earlier size is kept, and with no list the requested size is used as it is.
				int d = Math.abs(z.width - w) + Math.abs(z.height - h);
				if (d < best) {
					best = d;
					width = z.width;
					height = z.height;
				}
			}
		p.setPreviewSize(width, height);
		List<Integer> rates = p.getSupportedPreviewFrameRates();
		// The rate is set only when the camera lists it exactly; otherwise the camera's own
		// default stays.
		if (rates != null && rates.contains(config.frameRate))
			p.setPreviewFrameRate(config.frameRate);
		// NV21 is the layout the encoder relies on when it copies w*h*3/2 bytes per frame.
		p.setPreviewFormat(ImageFormat.NV21);
		try {
			mCamera.setParameters(p);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (surfaceReady)
			setDisplay(view.getHolder());
		// The callback is registered before startPreview so the first frames already reach the
		// encoder.
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
		mPreviewRunning = true;
		mParameters = mCamera.getParameters();
		return true;
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopPreview and release so no frame arrives for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Cleared even when no camera was open, so onFrame drops any late frame.
		mPreviewRunning = false;
	}

	private void setDisplay(SurfaceHolder holder) {
		try {
			if (mCamera != null)
				mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data != null)
			mEncoder.onFrame(data, width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		setDisplay(null);
	}

	/**
	 * Every method locks the encoder, so end() called from the camera side cannot run in the
	 * middle of onFrame.
	 */
	public class Encoder {
		/**
		 * sending becomes true after the first successful send and falls back only through
		 * end(true).
		 */
		private boolean allowed = false, sending = false;
		private long handle = 0, lastTime = 0;
		private int encW, encH;
		private byte[] buf = null;

		public synchronized void StartVideoCompress() {
			allowed = true;
		}

		public synchronized void StopVideoCompress() {
			allowed = false;
			end(true);
		}

		/**
		 * A non-null buf means a native compressor was begun under handle; dropping buf makes the
		 * next frame begin a new one.
		 */
		synchronized void end(boolean report) {
			if (buf != null)
				act.nativeCompressEnd(handle);
			buf = null;
			if (report && sending) {
				sending = false;
				if (ActiveMeeting7Activity.mUserStatus != null)
					ActiveMeeting7Activity.mUserStatus.SetVideoCast(0);
			}
		}

		synchronized void onFrame(byte[] data, int w, int h) {
			long now = System.currentTimeMillis();
			// At 15 fps the minimum gap is 1000/15 = 66 ms, so a frame 50 ms after the last one is
			// dropped; a frame rate of 0 or less turns the throttle off and avoids a division by
			// zero.
			if (!allowed || !mPreviewRunning || (config.frameRate > 0 && now - lastTime < 1000 / config.frameRate))
				return;
			lastTime = now;
			if (buf == null || w != encW || h != encH) {
				end(false);
				encW = w;
				encH = h;
				// For 320x240 the buffer is 8 + 153600 bytes, more than the 115200-byte NV21
				// frame; the frame is copied into it and it is then sent with the byte count that
				// compression returns.
				buf = new byte[8 + w * h * 2];
				handle = act.nativeCompressBegin(w, h, config.flow, config.frameRate,
						config.frameRate * 2, config.quality, buf);
			}
			// Caps the copy at one NV21 frame, 320*240*3/2 = 115200 bytes, whether the camera's
			// array is shorter or longer.
			int len = Math.min(data.length, w * h * 3 / 2);
			System.arraycopy(data, 0, buf, 0, len);
			int out = act.nativeCompressBuffer(handle, len, buf.length);
			// SetVideoCast(1) is called once per run, on the first frame that both compresses and
			// sends, instead of on every frame.
			if (out > 0 && act.nativeSendCmpVideo(UserStatus.mMyUserID, 0, buf, out) > 0 && !sending) {
				sending = true;
				if (ActiveMeeting7Activity.mUserStatus != null)
					ActiveMeeting7Activity.mUserStatus.SetVideoCast(1);
			}
		}
	}
}
