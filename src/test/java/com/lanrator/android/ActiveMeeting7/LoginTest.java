/*
 * Drives the login screen as a user would against the meeting server the base class starts for
 * each test. A good login reaches the meeting screen with the room name and a running online
 * clock. Each login error shows its own toast and leaves the screen open. Cancel ends the app with
 * exit status 0.
 */
package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase
{
	@Test
	public void loginReachesMeetingScreenWithRoomName()
	{
		startApp();
		idle(3000);	// the online clock stands until the login starts it
		assertEquals("", ((TextView) app.layout_bottom.findViewById(R.id.online_time)).getText().toString());
		// Taken before the click so that the upper bound on the seconds grows with however long
		// the login itself took.
		long clicked = System.currentTimeMillis();
		logIn("小王", 0);
		TextView name = app.findViewById(R.id.meeting_name);
		assertEquals("大厅", name.getText().toString());
		String time = ((TextView) app.findViewById(R.id.online_time)).getText().toString();
		int seconds = Integer.parseInt(time.substring(time.lastIndexOf(':') + 1));
		// The clock must show at least one second, and no more than two plus the seconds since the
		// click; a login taking 1.4 s allows 00:00:01 up to 00:00:03.
		assertTrue(time, time.startsWith("00:00:") && seconds >= 1
				&& seconds <= 2 + (System.currentTimeMillis() - clicked) / 1000.0);
		assertEquals("小王", app.mUserName);
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception
	{
		startApp();
		ListView rooms = login.findViewById(R.id.listMeeting);
		login.findViewById(R.id.btnLogin).performClick();	// no user name
		assertEquals(login.getString(R.string.login_hint_username), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

		((EditText) login.findViewById(R.id.editLoginUserName)).setText("小王");
		login.findViewById(R.id.btnAdvance).performClick();
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening on it, so connecting there fails.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		((EditText) login.findViewById(R.id.editServerPort)).setText(String.valueOf(closed));
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.getString(R.string.login_error_internet).equals(ShadowToast.getTextOfLatestToast()));

		((EditText) login.findViewById(R.id.editServerPort)).setText(String.valueOf(port));
		((EditText) login.findViewById(R.id.editLoginPasswordMeeting)).setText("999");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> rooms.getCount() > 1);
		rooms.performItemClick(null, 1, rooms.getItemIdAtPosition(1));	// the locked room asks its password
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> login.getString(R.string.tip_password_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void cancelLeavesTheApp() throws Exception
	{
		startApp();
		login.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		// The canceled result reaches the meeting activity as the system would send it; the
		// activity then calls System.exit(0), which the trap turns into the returned message.
		assertEquals("exit 0", trapExit(() -> shadowOf(app).receiveResult(loginIntent, Activity.RESULT_CANCELED, null)));
		assertTrue(app.isFinishing());
	}
}
