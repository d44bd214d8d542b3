/*
 * Binds a UDP socket to a port chosen by the OS and runs a daemon thread that receives datagrams
 * into a 2048-byte buffer until the socket closes. create must come before start. Also holds the
 * little-endian int helper that the payload parsers use.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPServer {

	private DatagramSocket mSocket = null;

	public UDPServer(Activity activity) {
	}

	public void create() {
		try {
			// Port 0 lets the OS pick a free port; on failure mSocket stays null and start() does
			// nothing.
			mSocket = new DatagramSocket(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		final DatagramSocket socket = mSocket;
		if (socket == null)
			return;
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				while (!socket.isClosed()) {
					try {
						socket.receive(packet);
					} catch (Exception e) {
						// Closing the socket in end() makes receive throw, which ends this loop.
						break;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void end() {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	public static int toIntegerLE(byte[] b) {
		// Masking stops sign extension; for example, bytes 0x01,0x02,0x00,0x00 give 0x0201 = 513.
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
	}
}
