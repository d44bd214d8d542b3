/*
 * Parses the server's user payloads and holds the room's user list. The parsers return new
 * UserInfo objects, ids or channel counts. The add, remove and set methods then apply these to
 * mUserList. mUserList is a CopyOnWriteArrayList, so one thread can iterate it while another
 * changes it. Each UserInfo keeps an "all videos" entry at index 0 and one VideoShowInfo per
 * camera channel after it, resized whenever the channel count changes.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserList {

	private Activity mActivity;
	/* 视频开关回调在协议库线程上查找用户 */
	public List<UserInfo> mUserList = new CopyOnWriteArrayList<UserInfo>();

	public UserList(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Channel -1 is the "all videos" entry; camera channels are shown 1-based.
	 */
	public class VideoShowInfo {
		private int channel;
		private boolean showing = false;

		VideoShowInfo(int channel) {
			this.channel = channel;
		}

		public int getChannel() {
			return channel;
		}

		public void setShowing(boolean showing) {
			this.showing = showing;
		}

		public boolean isShowing() {
			return showing;
		}

		public String getName() {
			if (channel < 0)
				return mActivity.getString(R.string.all_video);
			// Channel 0 shows as the video string followed by 1.
			return mActivity.getString(R.string.video) + (channel + 1);
		}
	}

	public class UserInfo {
		public int userID;
		public String nickName;
		public int status;
		public int userType;
		/**
		 * This field is separate from isShowing(), which derives from the per-channel flags; the
		 * list adapter reads the field.
		 */
		public boolean isShowing = false;
		/* 第0项为全部视频，其后每路摄像头一项 */
		private List<VideoShowInfo> capArray = new ArrayList<VideoShowInfo>();

		UserInfo() {
			// Index 0 always holds the channel -1 entry.
			capArray.add(new VideoShowInfo(-1));
		}

		/**
		 * Negative counts become 0. The list is trimmed or extended at its tail, so entries
		 * 1..count hold channels 0..count-1 and existing entries keep their showing flag. Example:
		 * count 2 from an empty list adds channels 0 and 1, giving a size of 3.
		 */
		void setChannelCount(int count) {
			if (count < 0)
				count = 0;
			while (capArray.size() > count + 1)
				capArray.remove(capArray.size() - 1);
			while (capArray.size() < count + 1)
				capArray.add(new VideoShowInfo(capArray.size() - 1));
		}

		public boolean isShowing() {
			// Starts at 1, so the "all videos" entry never counts.
			for (int i = 1; i < capArray.size(); i++) {
				if (capArray.get(i).isShowing())
					return true;
			}
			return false;
		}

		public VideoShowInfo findByChannel(int channel) {
			// Returns null for channel -1 or for a channel beyond the current count.
			for (int i = 1; i < capArray.size(); i++) {
				if (capArray.get(i).getChannel() == channel)
					return capArray.get(i);
			}
			return null;
		}

		public int getCapCount() {
			return capArray.size();
		}

		public List<VideoShowInfo> getCapArray() {
			return capArray;
		}
	}

	public class UserOtherStatus {
		public int userID;
		public int channelCount;
	}

	private static int readInt(byte[] data, int off) {
		byte[] c = new byte[4];
		System.arraycopy(data, off, c, 0, 4);
		return UDPServer.toIntegerLE(c);
	}

	/* USER: [int userID][int userType][int status][int channelCount][int nameLen][name]，返回下一条的偏移，出错返回-1 */
	private int readUser(byte[] data, int off, int len, UserInfo user) {
		// The fixed header is 20 bytes; if it does not fit, nothing is read.
		if (off + 20 > len)
			return -1;
		user.userID = readInt(data, off);
		user.userType = readInt(data, off + 4);
		user.status = readInt(data, off + 8);
		user.setChannelCount(readInt(data, off + 12));
		int nameLen = readInt(data, off + 16);
		off += 20;
		// A negative name length, or one that runs past len, rejects the record.
		if (nameLen < 0 || off + nameLen > len)
			return -1;
		// The name stays empty if decoding throws.
		user.nickName = "";
		try {
			user.nickName = ActiveMeeting7Activity.localHelper.getStringFromeServerString(data, off, nameLen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The next record's offset; for example, starting at 4 with a 6-byte name gives 4 + 20 + 6
		// = 30.
		return off + nameLen;
	}

	public List<UserInfo> onGetUserListData(byte[] data, int len) {
		// Returns null rather than an empty list when even the count is missing.
		if (len < 4)
			return null;
		int count = readInt(data, 0);
		int off = 4;
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (int i = 0; i < count; i++) {
			UserInfo user = new UserInfo();
			off = readUser(data, off, len, user);
			// A malformed record stops parsing, but the users read before it are still returned.
			if (off < 0)
				break;
			list.add(user);
		}
		return list;
	}

	public UserInfo onUserLogin(byte[] data, int len) {
		UserInfo user = new UserInfo();
		if (readUser(data, 0, len, user) < 0)
			return null;
		return user;
	}

	public int onUserLogout(byte[] data, int len) {
		if (len < 4)
			return -1;
		// Returns -1 when the payload is shorter than 4 bytes.
		return readInt(data, 0);
	}

	public UserOtherStatus onUserOtherStatus(byte[] data, int len) {
		if (len < 8)
			return null;
		UserOtherStatus uos = new UserOtherStatus();
		uos.userID = readInt(data, 0);
		uos.channelCount = readInt(data, 4);
		return uos;
	}

	public UserInfo getUserById(int userID) {
		// Linear scan; the first user with this id wins.
		for (UserInfo user : mUserList) {
			if (user.userID == userID)
				return user;
		}
		return null;
	}

	public void removeUserById(int userID) {
		UserInfo user = getUserById(userID);
		if (user != null)
			mUserList.remove(user);
	}

	public void addUser(UserInfo user) {
		mUserList.add(user);
	}

	public void addUserList(List<UserInfo> list) {
		mUserList.clear();
		mUserList.addAll(list);
	}

	public void onSetStatus(int userID, int bit, int bSet) {
		UserInfo user = getUserById(userID);
		if (user == null)
			return;
		// A nonzero bSet ORs the bits in, zero clears them; for example, status 0x05 with bit 0x04
		// and bSet 0 becomes 0x01. Unknown users are ignored.
		if (bSet != 0)
			user.status |= bit;
		else
			user.status &= ~bit;
	}

	public void setUserOtherStatus(UserOtherStatus uos) {
		UserInfo user = getUserById(uos.userID);
		if (user != null)
			user.setChannelCount(uos.channelCount);
	}
}
