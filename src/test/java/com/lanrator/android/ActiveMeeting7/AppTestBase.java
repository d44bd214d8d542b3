package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in meeting server in-process and the app as its own start joins it: onCreate, then LoginActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class AppTestBase
{
	/** The stand-in server (stubs/server, in the unnamed package, so reached by reflection). */
	Object server;
	int port;
	ActiveMeeting7Activity app;
	LoginActivity login;
	Intent loginIntent;

	@Before
	public void startServer() throws Exception
	{
		ActiveMeeting7Activity.isLogined = false;
		serve(0);
		configure(c -> {
			c.serverIP = "127.0.0.1";
			c.serverPort = port;
			c.hardware_expedite = 0;
		});
	}

	/** Starts the stand-in server on this port (0: any free one). */
	void serve(int at) throws Exception
	{
		File rooms = File.createTempFile("rooms", ".txt");
		Files.writeString(rooms.toPath(), "1;大厅;\n2;私密会议;123\n");
		server = Class.forName("MeetingServer").getConstructor(int.class, java.nio.file.Path.class).newInstance(at, rooms.toPath());
		server.getClass().getMethod("start").invoke(server);
		port = (Integer) server.getClass().getMethod("port").invoke(server);
	}

	@After
	public void stopServer() throws Exception
	{
		if (app != null)
			app.nativeLogoutServer();
		server.getClass().getMethod("close").invoke(server);
	}

	/** A host command typed into the stand-in server; returns what it prints. */
	String host(String line) throws Exception
	{
		return (String) server.getClass().getMethod("command", String.class).invoke(server, line);
	}

	interface Change
	{
		void apply(ConfigEntity c);
	}

	static void configure(Change change)
	{
		ConfigEntity c = ConfigService.LoadConfig(RuntimeEnvironment.getApplication());
		change.apply(c);
		ConfigService.SaveConfig(RuntimeEnvironment.getApplication(), c);
	}

	/** The app's own start: ActiveMeeting7Activity.onCreate, which opens LoginActivity. */
	LoginActivity startApp()
	{
		app = Robolectric.buildActivity(ActiveMeeting7Activity.class).setup().get();
		loginIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		return login;
	}

	/** Logs in by the login screen as a user would, picks the room at this position, and hands the result back. */
	void logIn(String name, int room)
	{
		if (login == null)
			startApp();
		((EditText) login.findViewById(R.id.editLoginUserName)).setText(name);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.findViewById(R.id.listMeeting) != null
				&& ((ListView) login.findViewById(R.id.listMeeting)).getCount() > room);
		ListView list = login.findViewById(R.id.listMeeting);
		list.performItemClick(null, room, list.getItemIdAtPosition(room));
		waitFor(() -> login.isFinishing());
		finishLogin();
	}

	/** Hands LoginActivity's result back to the meeting activity, as the system does. */
	void finishLogin()
	{
		ShadowActivity shadowLogin = shadowOf(login);
		shadowOf(app).receiveResult(loginIntent, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		waitFor(() -> ActiveMeeting7Activity.isLogined);
	}

	interface Action
	{
		void run() throws Exception;
	}

	/** Turns System.exit into a SecurityException "exit N"; everything else is allowed. */
	static final SecurityManager EXIT_TRAP = new SecurityManager() {
		@Override
		public void checkExit(int status)
		{
			throw new SecurityException("exit " + status);
		}

		@Override
		public void checkPermission(java.security.Permission perm)
		{
		}
	};

	/** Runs what reaches ActiveMeeting7Activity.exit() with its System.exit trapped; returns "exit N", or null when not reached. */
	static String trapExit(Action action) throws Exception
	{
		System.setSecurityManager(EXIT_TRAP);
		try {
			action.run();
			return null;
		} catch (Exception e) {
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof SecurityException)
					return t.getMessage();
			throw e;
		} finally {
			System.setSecurityManager(null);
		}
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	static boolean shown(View v)
	{
		return v.getVisibility() == View.VISIBLE && v.getParent() != null;
	}

	/** The host's microphone: 16-bit samples (sampleAt(n) for the n-th), blocking as a device's 8 kHz one does. */
	static ShadowAudioRecord.AudioRecordSource microphone(IntUnaryOperator sampleAt)
	{
		return new ShadowAudioRecord.AudioRecordSource() {
			int n;

			@Override
			public int readInByteArray(byte[] data, int off, int len, boolean blocking)
			{
				for (int i = off; i + 1 < off + len; i += 2) {
					int v = sampleAt.applyAsInt(n++);
					data[i] = (byte) v;
					data[i + 1] = (byte) (v >> 8);
				}
				try {
					Thread.sleep(len / 16);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return len;
			}
		};
	}

	/** The camera that VidEncWindow has open. */
	static Camera camera()
	{
		return ReflectionHelpers.getField(ActiveMeeting7Activity.vidEncWnd, "mCamera");
	}

	static void tap(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}
}
