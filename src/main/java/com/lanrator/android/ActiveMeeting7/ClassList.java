/*
 * Parses the server's room-list payload into RoomInfo records and decodes names with the server
 * charset through LocalHelper. Each parse replaces the held list as a whole.
 */
package com.lanrator.android.ActiveMeeting7;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/* The server's room list (CNTS_RoomList) */
public class ClassList {

	public static class RoomInfo {
		public int id;
		public String name;
		public int online;
		public boolean locked;
	}

	private LocalHelper localHelper;
	private List<RoomInfo> mRoomList = new ArrayList<RoomInfo>();

	public ClassList(Activity activity) {
		localHelper = new LocalHelper(activity);
	}

	public List<RoomInfo> getRoomList() {
		return mRoomList;
	}

	/* [int count] then per room [int id][int nameLen][name][int online][byte locked] */
	public void OnGetRoomListData(byte[] data, int len) {
		// The list is built in a local and assigned at the end, so the previous list stays in
		// place if parsing throws partway through.
		List<RoomInfo> rooms = new ArrayList<RoomInfo>();
		int count = readInt(data, 0);
		int off = 4;
		for (int i = 0; i < count; i++) {
			RoomInfo room = new RoomInfo();
			room.id = readInt(data, off);
			int nameLen = readInt(data, off + 4);
			off += 8;
			room.name = localHelper.getStringFromeServerString(data, off, nameLen);
			off += nameLen;
			room.online = readInt(data, off);
			room.locked = data[off + 4] != 0;
			// Each record takes 8 + nameLen + 5 bytes; for a 6-byte name, the next record starts
			// 19 bytes later.
			off += 5;
			rooms.add(room);
		}
		mRoomList = rooms;
	}

	private static int readInt(byte[] data, int off) {
		byte[] c = new byte[4];
		System.arraycopy(data, off, c, 0, 4);
		// Little-endian int taken from the four bytes at off.
		return UDPServer.toIntegerLE(c);
	}
}
