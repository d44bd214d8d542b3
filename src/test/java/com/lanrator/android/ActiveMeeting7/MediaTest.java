/*
 * Exercises the media paths end to end. The app logs in to the hall and a Peer client joins; the
 * tests then feed microphone samples, camera preview frames and peer messages through the app.
 * They check what reaches the peer, the volume bars, the audio played back and the decoded
 * bitmaps. await and awaitStatus poll the peer while idling the main looper. stopMedia ends the
 * audio and clears the Robolectric microphone source and camera list, so one test's devices do not
 * carry over into the next.
 */
package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Voice, local camera, remote video and screen share through the stand-in library and server. */
public class MediaTest extends AppTestBase
{
	static final int VOICE_IN = 3, VIDEO_IN = 4, VOICE_OUT = 8, VIDEO_OUT = 9, OPEN_VIDEO = 6;
	/**
	 * Set inside the await lambda, which cannot assign a local, and handed back once the wait
	 * ends.
	 */
	ByteBuffer got;

	@After
	public void stopMedia()
	{
		if (ActiveMeeting7Activity.audio != null)
			ActiveMeeting7Activity.audio.end();
		ShadowAudioRecord.clearSource();
		ShadowCamera.clearCameraInfo();
	}

	/** Logs the app in to the hall and lets a peer join it. */
	Peer meeting() throws Exception
	{
		// Cleared first so the wait below sees the audio object this login creates, not one left
		// in the static field by an earlier test.
		ActiveMeeting7Activity.audio = null;
		logIn("小王", 0);
		Peer peer = new Peer(port, "小李", 1);
		// Two rows means both the app's own user and the peer are listed.
		waitFor(() -> ActiveMeeting7Activity.audio != null && app.mUserListView.getCount() == 2);
		return peer;
	}

	/** Opens the toolbar with the menu key and clicks one of its views. */
	View toolbar(int id)
	{
		app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View v = app.findViewById(id);
		v.performClick();
		return v;
	}

	ByteBuffer await(Peer p, int kind, int status)
	{
		waitFor(() -> {
			try {
				// A null from next means nothing of this kind and status has come yet; waitFor
				// then idles the main looper and polls again until its 8 s limit.
				return (got = p.next(kind, status, 1)) != null;
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return got;
	}

	/** Waits for the app's user status change of this bit to reach the peer. */
	void awaitStatus(Peer p, int bit, int set)
	{
		waitFor(() -> {
			ByteBuffer b = await(p, 1, ActiveMeeting7Activity.CNTS_UserStatus);
			// Reads user id, bit and value in turn. A status message for another user or bit fails
			// the check, and the outer wait takes the next message, so earlier unrelated changes
			// are skipped.
			return b.getInt() == UserStatus.mMyUserID && b.getInt() == bit && b.getInt() == set;
		});
	}

	int progress(int id)
	{
		return ((ProgressBar) app.findViewById(id)).getProgress();
	}

	@Test
	public void voiceGoesBothWaysWithVolumes() throws Exception
	{
		ShadowAudioRecord.setSource(microphone(n -> 0x4000));	// 16384: volume 50
		AtomicReference<byte[]> played = new AtomicReference<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			// Only the voice-call stream counts, so other tracks the app plays cannot satisfy the
			// wait.
			if (track.getAudioAttributes().getVolumeControlStream() == AudioManager.STREAM_VOICE_CALL)
				played.set(data);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try (Peer peer = meeting()) {
			toolbar(R.id.checkSpeak);	// speak-free mode is on
			ByteBuffer voice = await(peer, VOICE_IN, 0);
			assertEquals(UserStatus.mMyUserID, voice.getInt());
			// The first sample follows the sender's id and equals the constant 0x4000 the
			// microphone gives.
			assertEquals(0x4000, voice.getShort());
			// 16384 is half of 32768, the largest 16-bit magnitude, which matches the bar's 50.
			waitFor(() -> progress(R.id.progressBar_volume_out) == 50);

			// 320 bytes are 160 little-endian samples with a zero low byte. The high byte
			// alternates 0x20 and 0xE0, giving 0x2000 = 8192 and 0xE000 = -8192, a quarter of
			// 32768.
			byte[] pcm = new byte[320];
			for (int i = 0; i < pcm.length; i += 2)
				pcm[i + 1] = (byte) (i % 4 == 0 ? 0x20 : 0xE0);	// +-8192: volume 25
			peer.send(VOICE_OUT, pcm);
			waitFor(() -> played.get() != null && progress(R.id.progressBar_volume_in) == 25);
			// The peer's bytes must reach the voice track unchanged.
			assertArrayEquals(pcm, played.get());

			toolbar(R.id.button_sound);	// the sound button stops it as the check box does
			awaitStatus(peer, UserStatus.ST_VOICE, 0);	// sent after the recording stopped
			idle(300);
			// With 300 ms gone and no voice packet queued, nothing was recorded after the status
			// change.
			assertNull(peer.next(VOICE_IN, 0, 1));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void cameraOpensCastsWhileAllowedSwitchesAndCloses() throws Exception
	{
		// Two cameras are listed so the switch button has camera 1 to move to.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		try (Peer peer = meeting()) {
			CheckBox check = (CheckBox) toolbar(R.id.checkVideo);
			awaitStatus(peer, UserStatus.ST_HAVE_CAMERA, 1);
			assertTrue(check.isChecked());
			assertTrue(ActiveMeeting7Activity.vidEncWnd.mPreviewRunning);

			peer.send(OPEN_VIDEO, Peer.le(UserStatus.mMyUserID, 0));
			Camera cam = camera();
			Camera.Size size = cam.getParameters().getPreviewSize();
			int w = size.width, h = size.height;
			// NV21 holds a w*h luma plane followed by w*h/2 bytes of interleaved chroma; luma 126
			// with neutral chroma 128 makes every pixel the same.
			byte[] nv21 = new byte[w * h * 3 / 2];
			Arrays.fill(nv21, 0, w * h, (byte) 126);
			Arrays.fill(nv21, w * h, nv21.length, (byte) 128);	// grey 0x8410
			// The cast message is awaited before the preview frame is fed, so the frame arrives
			// only once casting has begun.
			await(peer, 1, ActiveMeeting7Activity.CNTS_VideoCast);
			shadowOf(cam).invokePreviewCallback(nv21);
			ByteBuffer frame = await(peer, VIDEO_IN, 0);
			// The frame message carries 0, the width and the height ahead of w*h RGB565 pixels of
			// two bytes each; the first and last pixels are both checked.
			assertEquals(0, frame.getInt());
			assertEquals(w, frame.getInt());
			assertEquals(h, frame.getInt());
			assertEquals(w * h * 2, frame.remaining());
			assertEquals((short) 0x8410, frame.getShort());
			assertEquals((short) 0x8410, frame.getShort(frame.limit() - 2));
			awaitStatus(peer, UserStatus.ST_VIDEOCAST, 1);

			// Once the host turns casting off, the same preview frame must not reach the peer.
			host("mode castvideo off");
			awaitStatus(peer, UserStatus.ST_VIDEOCAST, 0);
			idle(300);
			shadowOf(cam).invokePreviewCallback(nv21);
			idle(500);
			assertNull(peer.next(VIDEO_IN, 0, 1));

			tap(app.encodeView, 10, 10);	// the local video shows the switch button
			ImageView change = ActiveMeeting7Activity.vidEncWnd.btnChangeCamara;
			assertTrue(shown(change));
			change.performClick();
			// Switching releases the open camera and opens id 1 with its preview running; camera()
			// now returns the new one.
			assertTrue(shadowOf(cam).isReleased());
			assertEquals(1, ShadowCamera.getLastOpenedCameraId());
			assertTrue(shadowOf(camera()).isPreviewing());

			toolbar(R.id.checkVideo);
			// Unchecking closes the camera: the peer sees the camera bit cleared and the preview
			// stops.
			awaitStatus(peer, UserStatus.ST_HAVE_CAMERA, 0);
			assertFalse(check.isChecked());
			assertFalse(ActiveMeeting7Activity.vidEncWnd.mPreviewRunning);
		}
	}

	/**
	 * Fills w*h pixels with one RGB565 value, low byte first; 24x16 gives 768 bytes.
	 */
	static byte[] rgb565(int w, int h, int v)
	{
		byte[] b = new byte[w * h * 2];
		for (int i = 0; i < b.length; i += 2) {
			b[i] = (byte) v;
			b[i + 1] = (byte) (v >> 8);
		}
		return b;
	}

	@Test
	public void peerVideoShowsInDecodeView1() throws Exception
	{
		try (Peer peer = meeting()) {
			showsFrameFrom(peer, 0x001F, 0xFF0000FF);	// blue
		}
	}

	/** Opens the peer's video from the user list; one 24x16 frame of this RGB565 colour shows in decode view 1. */
	void showsFrameFrom(Peer peer, int rgb565, int argb) throws Exception
	{
		// The peer announces a camera; the wait makes sure the app holds that bit before the row
		// is tapped.
		peer.send(5, Peer.le(UserStatus.ST_HAVE_CAMERA, 1));
		waitFor(() -> (ActiveMeeting7Activity.mUserList.getUserById(peer.userID).status & UserStatus.ST_HAVE_CAMERA) != 0);
		// The row tapped is the peer's index in the app's user list, so its place among the users
		// does not matter.
		int pos = ActiveMeeting7Activity.mUserList.mUserList.indexOf(ActiveMeeting7Activity.mUserList.getUserById(peer.userID));
		app.mUserListView.performItemClick(null, pos, pos);
		waitFor(() -> ActiveMeeting7Activity.vidDecWnd1.isOpen());

		// The header 0, 24, 16 comes ahead of the pixels; 0x001F is full blue in RGB565 and reads
		// back as 0xFF0000FF in the bitmap.
		peer.send(VIDEO_OUT, Peer.le(0, 24, 16), rgb565(24, 16, rgb565));
		waitFor(() -> {
			Bitmap b = ActiveMeeting7Activity.vidDecWnd1.VideoBit;
			synchronized (b) {	// the library's thread copies frames in under this lock
				// Opposite corners cover the first and last pixel of the frame.
				return b.getWidth() == 24 && b.getHeight() == 16 && b.getPixel(0, 0) == argb && b.getPixel(23, 15) == argb;
			}
		});
	}

	@Test
	public void screenShareShowsAndEnds() throws Exception
	{
		// A 40x30 all-red PNG for the host to share; red 0xFF0000 reads back as the opaque
		// 0xFFFF0000.
		File png = File.createTempFile("screen", ".png");
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				img.setRGB(x, y, 0xFF0000);
		ImageIO.write(img, "png", png);
		logIn("小王", 0);
		View screen = ReflectionHelpers.getField(app, "screenView");
		// The host's reply starts with ok when it has taken the file.
		assertTrue(host("screen on " + png).startsWith("ok"));
		waitFor(() -> {
			Bitmap b = ActiveMeeting7Activity.screenDecWnd.VideoBit;
			return shown(screen) && b.getWidth() == 40 && b.getPixel(39, 29) == 0xFFFF0000;
		});
		// While the share shows, the whiteboard surface is gone; screen off hides the share view
		// again and shows the whiteboard.
		assertEquals(View.GONE, ActiveMeeting7Activity.surfaceEwb.getVisibility());
		assertTrue(ActiveMeeting7Activity.screenDecWnd.isOpen());

		host("screen off");
		waitFor(() -> screen.getVisibility() == View.GONE);
		assertTrue(shown(ActiveMeeting7Activity.surfaceEwb));
		assertFalse(ActiveMeeting7Activity.screenDecWnd.isOpen());
	}
}
