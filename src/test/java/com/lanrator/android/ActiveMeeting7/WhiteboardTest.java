/*
 * Checks the whiteboard against the test server. Pages, strokes and JPG pictures sent by host
 * commands must land on the page bitmap. A stroke drawn in edit mode with a picked colour must
 * reach a second client in page coordinates, and a camera snapshot must show, cancel, or paste
 * scaled onto the page. The helpers read the page through its Robolectric shadow, whose
 * description records each draw.
 */
package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrator.android.ewb.SurfaceEwb;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WhiteboardTest extends AppTestBase
{
	@Test
	public void pageStrokeAndJpgFromServerAreDrawn() throws Exception
	{
		logIn("小王", 0);
		host("page 400 300 FF00FF00");
		// The page arrives over the socket, so its size is polled before pixels are read.
		waitFor(() -> surfaceEwb().mBkgSizeX == 400 && surfaceEwb().mBkgSizeY == 300);
		assertEquals(0xFF00FF00, page().getPixel(200, 150));
		host("stroke FFFF0000 4 10 20 130 140");
		// The points 10,20 and 130,140 become a move-to and a line-to in the shadow's record of
		// the path.
		waitFor(() -> description().contains("Path [Point(10.0,20.0,MOVE_TO), Point(130.0,140.0,LINE_TO)]"));
		File jpg = jpg(64, 48, 0x0000FF);
		host("jpg " + jpg);
		waitFor(() -> surfaceEwb().mBkgSizeX == 64);
		assertEquals(48, surfaceEwb().mBkgSizeY);
		// JPEG is lossy, so the pixel is compared channel by channel within a tolerance.
		assertNear(0xFF0000FF, page().getPixel(32, 24));
	}

	@Test
	public void strokeDrawnInPickedColourReachesThePeer() throws Exception
	{
		logIn("小王", 0);
		// The peer must share the app's room, since the server forwards whiteboard frames only to
		// the others in the sender's room.
		try (Peer peer = new Peer(port, "小李", 1)) {
			SurfaceEwb ewb = surfaceEwb();
			// ctrl is 40 dp in pixels. A tap at half of it hits the edit control, and a tap at 1.6
			// times it opens the colour picker.
			float ctrl = 40 * app.getResources().getDisplayMetrics().density;
			tap(ewb, ctrl / 2, ctrl / 2);
			assertTrue(ewb.getIsEdit());
			tap(ewb, ctrl * 1.6f, ctrl / 2);
			Dialog picker = ShadowDialog.getLatestDialog();
			assertTrue(picker.isShowing());
			View swatches = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
			tap(swatches, 300, 30);	// row 0, column 4: blue
			assertFalse(picker.isShowing());

			// Only in edit mode is the down event consumed. Down, move and up make a stroke of 3
			// points.
			assertTrue(ewb.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150)));
			ewb.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 180));
			ewb.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 200));
			// Kind 2 is the server's whiteboard frame. The status argument matters only for status
			// frames.
			ByteBuffer frame = peer.next(2, 0, 5000);
			assertNotNull("no whiteboard frame", frame);
			// The payload holds 2 for a stroke, the colour, a width skipped here, the point count,
			// then the x,y pairs.
			assertEquals(2, frame.getInt());
			assertEquals(0xFF0000FF, frame.getInt());
			frame.getInt();
			assertEquals(3, frame.getInt());
			// The page is fitted into the view by the smaller ratio and centred, so a view point
			// maps back as (point - margin) / scale. For example, a 480x800 view and a 400x300
			// page give scale 1.2 and an x margin of 0, so x 200 becomes about 166.7.
			float scale = Math.min((float) ewb.getWidth() / ewb.mBkgSizeX, (float) ewb.getHeight() / ewb.mBkgSizeY);
			// A delta of 1 allows for the frame's whole-number coordinates.
			assertEquals((200 - (ewb.getWidth() - ewb.mBkgSizeX * scale) / 2) / scale, frame.getInt(), 1);	// page coordinates
			assertEquals((150 - (ewb.getHeight() - ewb.mBkgSizeY * scale) / 2) / scale, frame.getInt(), 1);

			tap(ewb, ctrl / 2, ctrl / 2);
			assertFalse(ewb.getIsEdit());
			assertFalse(ewb.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150)));
		}
	}

	@Test
	public void snapshotIsShownPastedScaledAndCancelled() throws Exception
	{
		logIn("小王", 0);
		host("page 400 300 FFFFFFFF");
		waitFor(() -> surfaceEwb().mBkgSizeX == 400);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		app.findViewById(R.id.button_options).performClick();
		app.findViewById(R.id.button_snapshot).performClick();
		// The snapshot button starts an image-capture intent for a result, aimed at the app's
		// image path.
		Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.fromFile(new File(app.imageFilePath)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes a 200x100 red JPG at that path, as the camera would.
		ImageIO.write(image(200, 100, 0xFF0000), "jpg", new File(app.imageFilePath));

		shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView snapshot = app.findViewById(R.id.imageSnapshot);
		assertTrue(shown(snapshot));
		assertNotNull(snapshot.getDrawable());
		// Kept to prove that cancelling leaves the page's draw record unchanged.
		String blank = description();
		app.findViewById(R.id.button_snapshot_cancel).performClick();
		assertNull(app.findViewById(R.id.imageSnapshot));
		assertEquals(blank, description());

		// The same result shows the snapshot again. Pasting it onto the whiteboard removes the
		// view.
		shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
		app.findViewById(R.id.button_snapshot_ewb).performClick();
		assertNull(app.findViewById(R.id.imageSnapshot));
		// Robolectric's legacy graphics (native graphics has no Linux Arm build) scales no pixels but records each draw on the page:
		// the 200x100 snapshot scaled by 2 to fit the 400x300 page, drawn at its top left
		assertTrue(description(), description().endsWith(new File(app.imageFilePath).getName()
				+ " at (0,0) with width 200 and height 100 using matrix Matrix[pre=[], set={scale=2.0 2.0}, post=[]]"));
	}

	static SurfaceEwb surfaceEwb()
	{
		return ActiveMeeting7Activity.surfaceEwb;
	}

	static Bitmap page()
	{
		return surfaceEwb().getPageBitmap();
	}

	static String description()
	{
		// Robolectric's legacy bitmap shadow keeps a text record of the draws made on it.
		return shadowOf(page()).getDescription();
	}

	static MotionEvent touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	static BufferedImage image(int w, int h, int rgb)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		return img;
	}

	static File jpg(int w, int h, int rgb) throws Exception
	{
		File f = File.createTempFile("ewb", ".jpg");
		ImageIO.write(image(w, h, rgb), "jpg", f);
		return f;
	}

	static void assertNear(int expected, int actual)
	{
		// Checks that each of the four 8-bit channels, alpha included, differs by less than 16,
		// and reports the actual colour in hex.
		for (int shift = 0; shift < 32; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 16);
	}
}
