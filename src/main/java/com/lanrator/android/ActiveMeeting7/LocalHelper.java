package com.lanrator.android.ActiveMeeting7;

import java.nio.charset.Charset;

import android.app.Activity;

/* Converts strings to and from the server's encoding: UTF-8 when mbServerUtf8, else GBK */
public class LocalHelper {

	public LocalHelper(Activity activity) {
	}

	private static Charset serverCharset() {
		return Charset.forName(ActiveMeeting7Activity.mbServerUtf8 ? "UTF-8" : "GBK");
	}

	public String getStringFromeServerString(byte[] b, int off, int len) {
		return new String(b, off, len, serverCharset());
	}

	public byte[] getServerBytes(String s) {
		return s.getBytes(serverCharset());
	}
}
