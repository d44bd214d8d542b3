/*
 * Holds the user status bits and room-mode flags. Local status changes are reported to the native
 * layer; none of the setters changes local state. Incoming status and room payloads become CMD
 * strings posted to the activity's handler. The room-mode flags are also kept as statics that
 * other classes, such as the list adapter, read.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

public class UserStatus {

	/**
	 * Bit flags combined in a user's status word.
	 */
	public static final int ST_HAVE_CAMERA = 0x01;
	public static final int ST_VIDEOCAST = 0x02;
	public static final int ST_VOICE = 0x04;
	public static final int ST_HANDUP = 0x08;
	public static final int ST_DESKTOP = 0x10;

	/**
	 * Bit flags in the room-mode word read by OnSetRoomStatus.
	 */
	static final int RS_ADMIN = 1;
	static final int RS_BANTEXT = 2;
	static final int RS_CASTVIDEO = 4;
	static final int RS_SPEAKFREE = 8;

	/**
	 * Static, so every instance and the adapter share these.
	 */
	public static int mMyUserID = 0;
	public static boolean bAdminMode = false;
	public static boolean bBanText = false;

	public UserStatus(Activity activity) {
	}

	public void SetHaveCamera(int n) {
		changeStatus(ST_HAVE_CAMERA, n);
	}

	/* isMine: 本人操作；否则为服务器开始/停止我的语音，同样是本人状态，照样上报 */
	public void SetStartVoice(int n, boolean isMine) {
		changeStatus(ST_VOICE, n);
	}

	public void SetHandup(int n) {
		changeStatus(ST_HANDUP, n);
	}

	public void SetVideoCast(int n) {
		changeStatus(ST_VIDEOCAST, n);
	}

	/* 上报服务器；服务器把状态变化发给房间里的每个人，本人也在内 */
	private void changeStatus(int bit, int n) {
		// Sends the bit and its new value (n) to the native layer.
		ActiveMeeting7Activity.nativeChangeStatus(bit, n);
	}

	private static void sendCmd(String cmd) {
		Bundle bundle = new Bundle();
		bundle.putString("CMD", cmd);
		Message msg = new Message();
		msg.setData(bundle);
		ActiveMeeting7Activity.mHandler.sendMessage(msg);
	}

	private static int readInt(byte[] data, int off) {
		byte[] c = new byte[4];
		System.arraycopy(data, off, c, 0, 4);
		return UDPServer.toIntegerLE(c);
	}

	/**
	 * The payload is three little-endian ints: user id, status bits and set flag. They are
	 * forwarded as a message rather than applied here.
	 */
	public void OnSetUserStatus(byte[] data, int len) {
		Bundle bundle = new Bundle();
		bundle.putString("CMD", "NOTIFY_USER_STATUSCHAGNE");
		bundle.putInt("UserID", readInt(data, 0));
		bundle.putInt("Status", readInt(data, 4));
		bundle.putInt("bSet", readInt(data, 8));
		Message msg = new Message();
		msg.setData(bundle);
		ActiveMeeting7Activity.mHandler.sendMessage(msg);
	}

	/**
	 * Updates the statics first, then posts one command for each of the four mode bits in fixed
	 * order; a banned-text bit posts DisableText. Example: modes 0x05 posts EnableAdminMode,
	 * EnableText, EnableCastVideo, DisableSpeakFreeMode.
	 */
	public void OnSetRoomStatus(byte[] data, int len) {
		int modes = readInt(data, 0);
		bAdminMode = (modes & RS_ADMIN) != 0;
		bBanText = (modes & RS_BANTEXT) != 0;
		if (bAdminMode)
			sendCmd("EnableAdminMode");
		else
			sendCmd("DisableAdminMode");
		if (bBanText)
			sendCmd("DisableText");
		else
			sendCmd("EnableText");
		if ((modes & RS_CASTVIDEO) != 0)
			sendCmd("EnableCastVideo");
		else
			sendCmd("DisableCastVideo");
		if ((modes & RS_SPEAKFREE) != 0)
			sendCmd("EnableSpeakFreeMode");
		else
			sendCmd("DisableSpeakFreeMode");
	}
}
