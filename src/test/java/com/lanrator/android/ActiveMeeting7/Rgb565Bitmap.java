package com.lanrator.android.ActiveMeeting7;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Host: Robolectric's legacy Bitmap copies only 4-byte pixels from a buffer, and its native graphics
 * have no Linux Arm build; the decode windows copy RGB565 frames into RGB_565 bitmaps, as on a device.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class Rgb565Bitmap extends ShadowLegacyBitmap
{
	@Implementation
	@Override
	protected void copyPixelsFromBuffer(Buffer src)
	{
		if (getConfig() != Bitmap.Config.RGB_565 || !(src instanceof ByteBuffer)) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		int w = getWidth(), h = getHeight();
		ByteBuffer b = ((ByteBuffer) src).duplicate().order(ByteOrder.LITTLE_ENDIAN);
		if (b.remaining() < w * h * 2)
			throw new RuntimeException("Buffer not large enough for pixels");
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			int v = b.getShort() & 0xffff, r = v >> 11, g = v >> 5 & 63, bl = v & 31;
			argb[i] = 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | bl << 3 | bl >> 2;
		}
		src.position(src.position() + w * h * 2);
		realBitmap.setPixels(argb, 0, w, 0, 0, w, h);
	}
}
