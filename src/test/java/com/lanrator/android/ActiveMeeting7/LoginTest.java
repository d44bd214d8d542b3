package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase
{
	@Test
	public void loginReachesMeetingScreenWithRoomName()
	{
		startApp();
		logIn("小王", 0);
		TextView name = app.findViewById(R.id.meeting_name);
		assertEquals("大厅", name.getText().toString());
		assertEquals("00:00:01", ((TextView) app.findViewById(R.id.online_time)).getText().toString());
		assertEquals("小王", app.mUserName);
	}
}
