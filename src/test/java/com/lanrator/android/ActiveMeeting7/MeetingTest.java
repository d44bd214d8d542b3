/*
 * Covers the meeting screen after a real login to the hall, driving it by clicks, keys, touches
 * and broadcasts. Other attendees are Peer clients named 小李, and closing one ends its session.
 * Host commands go through the base class's server. Small helpers idle the main looper after each
 * click or key, so the work the app posts has run before any check. List rows are read through the
 * adapter, and icons are compared by the drawable resource they were made from.
 */
package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class MeetingTest extends AppTestBase
{
	View view(int id)
	{
		return app.findViewById(id);
	}

	void click(int id)
	{
		// performClick runs the listener at once, but anything it posts waits for the idle below.
		view(id).performClick();
		idle(0);
	}

	/** Opens the toolbar by the options button and clicks one of its views. */
	void tool(int id)
	{
		click(R.id.button_options);
		click(id);
	}

	void key(int code)
	{
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(0);
	}

	int rows()
	{
		ListAdapter a = app.mUserListView.getAdapter();
		// With no adapter yet the count is zero, so waits can start before the list is filled.
		return a == null ? 0 : a.getCount();
	}

	View row(int position)
	{
		// Builds a fresh row view from the adapter rather than reading the list's children, so
		// rows count whether or not they have been laid out.
		return app.mUserListView.getAdapter().getView(position, null, app.mUserListView);
	}

	int icon(int position, int id)
	{
		return shadowOf(((ImageView) row(position).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void toolbarShownAndHiddenByOptionsButtonAndMenuKey()
	{
		logIn("小王", 0);
		click(R.id.button_options);
		// button_exit is in the view tree only while the toolbar is open, so findViewById returns
		// null once the toolbar is hidden; the options button and the menu key each toggle it.
		assertNotNull(view(R.id.button_exit));
		click(R.id.button_options);
		assertNull(view(R.id.button_exit));
		key(KeyEvent.KEYCODE_MENU);
		assertNotNull(view(R.id.button_exit));
		key(KeyEvent.KEYCODE_MENU);
		assertNull(view(R.id.button_exit));
	}

	@Test
	public void userListFollowsLoginAndLogoutWithOnlineCount() throws Exception
	{
		logIn("小王", 0);
		tool(R.id.checkUserList);
		assertTrue(view(R.id.userList).isShown());
		waitFor(() -> rows() == 1);
		// The count text follows the rows: 1 alone, 2 with 小李, and 1 again once the peer closes.
		assertEquals("在线人数：1", text(R.id.tvCount));
		try (Peer li = new Peer(port, "小李", 1)) {
			waitFor(() -> rows() == 2);
			assertEquals("在线人数：2", text(R.id.tvCount));
			assertEquals("小李", ((TextView) row(1).findViewById(R.id.userName)).getText().toString());
			assertEquals(R.drawable.user_type_student, icon(1, R.id.userIcon));
		}
		waitFor(() -> rows() == 1);
		assertEquals("在线人数：1", text(R.id.tvCount));
	}

	@Test
	public void tappingAUserWithACameraOpensAndClosesTheirVideo() throws Exception
	{
		logIn("小王", 0);
		try (Peer li = new Peer(port, "小李", 1)) {
			waitFor(() -> rows() == 2);
			li.send(5, Peer.le(UserStatus.ST_HAVE_CAMERA, 1));
			// video_off marks a user who has a camera but no open video; the first tap opens it
			// and turns the icon to video_on, and a second tap closes it.
			waitFor(() -> icon(1, R.id.imageVideo) == R.drawable.user_status_video_off);
			app.mUserListView.performItemClick(null, 1, 1);
			waitFor(() -> ActiveMeeting7Activity.vidDecWnd1.isOpen());
			assertEquals(R.drawable.user_status_video_on, icon(1, R.id.imageVideo));
			app.mUserListView.performItemClick(null, 1, 1);
			waitFor(() -> !ActiveMeeting7Activity.vidDecWnd1.isOpen());
			assertEquals(R.drawable.user_status_video_off, icon(1, R.id.imageVideo));
		}
	}

	@Test
	public void chatReceivedShowsInBottomBarAndSentLineReachesThePeer() throws Exception
	{
		logIn("小王", 0);
		try (Peer li = new Peer(port, "小李", 1)) {
			// The chat line arrives as HTML and is shown as the name, 说:, then the text, with the
			// font tag, the link and the space entity gone.
			String html = "<span><Font face=宋体 color=228800><a href=\"iapp:userid=" + li.userID
					+ "\">小李:</a>&nbsp;大家好<br>  </Font></span>";
			li.send(4, html.getBytes());
			waitFor(() -> text(R.id.tv_chat).trim().equals("小李说:大家好"));
			assertTrue(view(R.id.layChat).isShown());
			// Tapping the chat bar opens the input box.
			click(R.id.tv_chat);
			assertTrue(view(R.id.edit_input).isShown());
			((EditText) view(R.id.edit_input)).setText("收到 <ok>");
			click(R.id.btn_send);
			// The line the app sent to the peer; the typed < and > must arrive escaped, and the
			// box must be emptied.
			ByteBuffer b = li.status(ActiveMeeting7Activity.CNTS_HtmlText);
			String sent = new String(b.array(), b.position(), b.remaining());
			assertTrue(sent, sent.contains("小王:</a>&nbsp;收到 &lt;ok&gt;"));
			assertEquals("", text(R.id.edit_input));
			key(KeyEvent.KEYCODE_BACK);
			assertFalse(view(R.id.edit_input).isShown());
		}
	}

	@Test
	public void noteSavedToTheGivenPathAndLoadedBackButNotWhenEmpty() throws Exception
	{
		logIn("小王", 0);
		tool(R.id.button_notepad);
		assertTrue(view(R.id.edit_notepad).isShown());
		click(R.id.btn_save);
		// An empty note only shows a toast; no path dialog opens.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.note_empty)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) view(R.id.edit_notepad)).setText("会议记录");
		click(R.id.btn_save);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		File file = File.createTempFile("note", ".txt");
		((EditText) shadowOf(dialog).getView()).setText(file.getPath());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(app.getString(R.string.note_save_success), ShadowToast.getTextOfLatestToast());
		assertEquals("会议记录", new String(Files.readAllBytes(file.toPath())));
		((EditText) view(R.id.edit_notepad)).setText("");
		click(R.id.btn_load);
		assertEquals("会议记录", text(R.id.edit_notepad));
		click(R.id.btn_close);
		assertFalse(view(R.id.edit_notepad).isShown());
	}

	/** Opens the layout select panel and taps these points (x, y pairs) on it. */
	void select(int... xy)
	{
		tool(R.id.button_layout);
		// The panel is the parent of checkBox_right; taps on it at these coordinates pick screen
		// areas in order.
		View panel = (View) view(R.id.checkBox_right).getParent();
		for (int i = 0; i < xy.length; i += 2)
			tap(panel, xy[i], xy[i + 1]);
		assertTrue(view(R.id.button_disScreen).isEnabled());
		click(R.id.button_disScreen);
	}

	@Test
	public void layoutsTwoViewsAndFullScreenAndBackToNormal()
	{
		logIn("小王", 0);
		// left and top give the centre of the video area; right lies 20 px in from the screen's
		// right edge.
		int left = app.mParamSet.width_video / 2, top = app.mParamSet.height_video / 2, right = app.mParamSet.width - 20;
		select(left, top, right, top);
		// Two views are chosen, so the layout shows two screens, and the online clock leaves the
		// view tree until back restores the normal layout.
		assertEquals(app.LS_TWOSCREENS, app.mLayoutState);
		assertNull(view(R.id.online_time));
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(app.LS_NORMAL, app.mLayoutState);
		assertNotNull(view(R.id.online_time));

		select(right, top);
		// The right side alone fills the screen with the whiteboard; the normal button that the
		// activity builds returns it.
		assertEquals(app.LS_EWBFULL, app.mLayoutState);
		assertNull(view(R.id.online_time));
		click(app.ID_BUTTON_NORMAL);
		assertEquals(app.LS_NORMAL, app.mLayoutState);
		assertNotNull(view(R.id.online_time));

		View ewb = view(app.ID_EWBLAYOUT);
		for (int i = 0; i < 4; i++) {	// double tap: two taps more than 50 ms apart
			tap(ewb, ewb.getWidth() / 2, ewb.getHeight() / 2);
			// i=0 taps and waits 150 ms, and i=1 taps again, making the double tap that fills the
			// screen; i=2 and i=3 repeat this and restore the normal layout.
			idle(i % 2 == 0 ? 150 : 0);
			if (i == 1) {
				assertEquals(app.LS_EWBFULL, app.mLayoutState);
				assertNull(view(R.id.online_time));
			}
		}
		assertEquals(app.LS_NORMAL, app.mLayoutState);
		assertNotNull(view(R.id.online_time));

		select(left, top, left, top * 3, right, top);	// video 1 and 2 on the left, the whiteboard on the right
		assertEquals(app.LS_THREESCREENS, app.mLayoutState);
		long t = SystemClock.uptimeMillis();	// dragged onto the lower part of the top left video
		ewb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, top, 0));
		ewb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, app.mParamSet.height / 2 - 5, 0));
		// Dropping the whiteboard at x 20, just above the middle, puts its id first in
		// m_fenpinarray, the top left slot.
		assertEquals(ewb.getId(), (int) app.mParamSet.m_fenpinarray.get(0));
	}

	@Test
	public void handUpReportedToTheRoomAndShownInTheList() throws Exception
	{
		logIn("小王", 0);
		try (Peer li = new Peer(port, "小李", 1)) {
			waitFor(() -> rows() == 2);
			tool(R.id.checkHand);
			// The status message holds the sender's id, the bit and its value, three ints in that
			// order.
			ByteBuffer b = li.status(ActiveMeeting7Activity.CNTS_UserStatus);
			assertEquals(UserStatus.mMyUserID, b.getInt());
			assertEquals(UserStatus.ST_HANDUP, b.getInt());
			assertEquals(1, b.getInt());
			// Row 0 is the app's own user, whose hand icon follows the check box.
			waitFor(() -> icon(0, R.id.imageHand) == R.drawable.user_status_hand);
			tool(R.id.checkHand);
			b = li.status(ActiveMeeting7Activity.CNTS_UserStatus);
			// The absolute read at position + 8 skips the id and the bit and reaches the value,
			// now 0.
			assertEquals(0, b.getInt(b.position() + 8));
			waitFor(() -> icon(0, R.id.imageHand) == R.drawable.user_status_null);
		}
	}

	@Test
	public void offeredFileReceivedIntoTheDownloadFolder() throws Exception
	{
		logIn("小王", 0);
		Path offered = Files.createTempFile("agenda", ".txt");
		Files.write(offered, "议程 1".getBytes("UTF-8"));
		String name = offered.getFileName().toString();
		// The host offers the file to everyone, and the app shows a dialog with its name and its
		// size in bytes.
		host("file all " + offered);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(name, ((TextView) dialog.findViewById(R.id.filename)).getText().toString());
		assertEquals(Files.size(offered) + " bytes", ((TextView) dialog.findViewById(R.id.filesize)).getText().toString());
		dialog.findViewById(R.id.button_receive).performClick();
		assertFalse(dialog.isShowing());
		// The received file lands under mLocalFilePath with the offered name; the toast gives that
		// path, and the bytes must match.
		String path = ActiveMeeting7Activity.mLocalFilePath + name;
		waitFor(() -> (app.getString(R.string.filesavepath) + path).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(offered), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void roomModesFromTheHostApplied() throws Exception
	{
		logIn("小王", 0);
		click(R.id.button_options);
		View speak = view(R.id.checkSpeak), sound = view(R.id.button_sound);
		assertTrue(speak.isEnabled());
		// Speak-free off disables both the speak check box and the sound button, and turning it
		// back on enables both.
		host("mode speakfree off");
		waitFor(() -> !speak.isEnabled());
		assertFalse(sound.isEnabled());
		try (Peer li = new Peer(port, "小李", 1)) {
			li.send(5, Peer.le(UserStatus.ST_HAVE_CAMERA, 1));
			waitFor(() -> rows() == 2 && icon(1, R.id.imageVideo) == R.drawable.user_status_video_off);
			// In admin mode the peer's camera icon is blanked to user_status_null.
			host("mode admin on");
			waitFor(() -> UserStatus.bAdminMode);
			waitFor(() -> icon(1, R.id.imageVideo) == R.drawable.user_status_null);
		}
		host("mode speakfree on");
		waitFor(() -> speak.isEnabled() && sound.isEnabled());
	}

	void confirm(String message)
	{
		// The dialog comes only after the app has handled the server's message, so the wait idles
		// until one exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void kickedOutByTheHostEndsTheMeetingScreen() throws Exception
	{
		logIn("小王", 0);
		// The host removes the user by name, and confirming the dialog ends the meeting screen.
		host("kick 小王");
		confirm("您被请出会议，退出！");
		assertTrue(app.isFinishing());
	}

	@Test
	public void connectionLostAsksToLogInAgain() throws Exception
	{
		logIn("小王", 0);
		// After the host's quit the app reports the lost connection; once confirmed, it clears
		// isLogined and starts LoginActivity for a result again.
		host("quit");
		confirm("网络中断！请检查网络并重新登录");
		assertFalse(ActiveMeeting7Activity.isLogined);
		Intent next = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backAsksThenExitLogsOutAndEndsTheApp() throws Exception
	{
		logIn("小王", 0);
		try (Peer li = new Peer(port, "小李", 1)) {
			waitFor(() -> rows() == 2);
			key(KeyEvent.KEYCODE_BACK);
			// Back asks first; confirming logs out and reaches System.exit(0), which the trap
			// turns into the returned string.
			assertEquals("exit 0", trapExit(() -> confirm(app.getString(R.string.exit_not))));
			assertTrue(app.isFinishing());
			// The peer receives the logout message carrying the app's own user id.
			assertEquals(UserStatus.mMyUserID, li.status(ActiveMeeting7Activity.CNTS_UserLogout).getInt());
			String time = text(R.id.online_time);
			idle(1500);
			assertEquals(time, text(R.id.online_time));	// the online clock ends with the screen
		}
	}

	@Test
	public void notificationWhilePausedClearedOnResume()
	{
		logIn("小王", 0);
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		// Pausing posts one notification titled with the user name, and resuming cancels it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);
		assertEquals(1, notifications.size());
		ShadowNotification shown = shadowOf(notifications.getNotification(0));
		assertEquals("小王", shown.getContentTitle().toString());
		assertEquals(app.getString(R.string.notification_content), shown.getContentText().toString());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(app);
		assertEquals(0, notifications.size());
	}

	@Test
	public void headsetPlugTurnsTheSpeakerphoneOffAndUnplugOn()
	{
		startApp();
		AudioManager audio = app.getSystemService(AudioManager.class);
		// The speakerphone is on from startup, before any login; a plug broadcast with state 1
		// turns it off and state 0 turns it back on.
		assertTrue(audio.isSpeakerphoneOn());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle(0);
		assertFalse(audio.isSpeakerphoneOn());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle(0);
		assertTrue(audio.isSpeakerphoneOn());
	}
}
