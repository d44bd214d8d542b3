/*
 * Acts as a second meeting client over a plain socket: the constructor connects, starts a daemon
 * reader thread, logs in and enters a room, blocking until the server answers each step. The
 * reader cuts incoming bytes into [kind][len][payload] frames and queues them. next and status
 * take frames off that queue, so any frame skipped while waiting for another is lost.
 */
package com.lanrator.android.ActiveMeeting7;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second meeting participant for tests: a plain client of the stand-in server's wire format. */
class Peer implements AutoCloseable
{
	static final Charset GBK = Charset.forName("GBK");
	final Socket socket;
	final BlockingQueue<ByteBuffer[]> frames = new LinkedBlockingQueue<>();
	int userID;

	Peer(int port, String name, int roomID) throws Exception
	{
		socket = new Socket("127.0.0.1", port);
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
		byte[] n = name.getBytes(GBK);
		// LOGIN: not anonymous, user type 0, the GBK name with its length, then a zero-length
		// password.
		send(1, le(0, 0, n.length), n, le(0));
		// A refused login gets LoginFailed instead of RoomList, so this waits out 5 seconds and
		// fails.
		status(ActiveMeeting7Activity.CNTS_RoomList);
		send(2, le(roomID, 0));
		// LoginInit's first word after the status is the id the server gave this peer.
		userID = status(ActiveMeeting7Activity.CNTS_LoginInit).getInt();
	}

	static byte[] le(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	/**
	 * Synchronized so that two threads never interleave one frame's header and parts. The header
	 * length is the parts' total, for example 8 for ENTER_ROOM.
	 */
	synchronized void send(int kind, byte[]... parts) throws IOException
	{
		int len = 0;
		for (byte[] p : parts)
			len += p.length;
		OutputStream out = socket.getOutputStream();
		out.write(le(kind, len));
		for (byte[] p : parts)
			out.write(p);
		out.flush();
	}

	private void read()
	{
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] head = new byte[8];
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				int kind = h.getInt();
				byte[] payload = new byte[h.getInt()];
				in.readFully(payload);
				// putInt returns the header buffer itself, and next reads the kind from it by
				// absolute index.
				frames.add(new ByteBuffer[] {h.putInt(0, kind), ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)});
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** The next frame of this kind (a status frame's status word already read), or null after the timeout. */
	ByteBuffer next(int kind, int status, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		for (ByteBuffer[] f; (f = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
			// A status frame's status word is compared by absolute index; the relative read below
			// then moves past it.
			if (f[0].getInt(0) == kind && (kind != 1 || f[1].getInt(0) == status)) {
				if (kind == 1)
					f[1].getInt();
				return f[1];
			}
		}
		return null;
	}

	ByteBuffer status(int status) throws InterruptedException
	{
		ByteBuffer b = next(1, status, 5000);
		if (b == null)
			throw new AssertionError("no status " + status);
		return b;
	}

	@Override
	public void close() throws IOException
	{
		// Closing the socket makes readFully throw, which ends the reader thread.
		socket.close();
	}
}
