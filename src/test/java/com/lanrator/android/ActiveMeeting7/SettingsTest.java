/*
 * Drives SettingActivity under Robolectric in two ways: reached through the app's toolbar, so its
 * result can be handed back to the running app, or built on its own after startApp. The tests
 * check that each tab's values are saved and shown again and reach the camera and audio objects.
 * They also cover the defaults, refusal of an empty echo time, and the three outcomes of the
 * update check, served by a local HTTP server set as the proxy.
 */
package com.lanrator.android.ActiveMeeting7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase
{
	/**
	 * Kept so a test can hand SettingActivity's result back to the app with the intent the app
	 * started it with.
	 */
	Intent settingIntent;

	/** The toolbar's way in: the options button, then the settings button. */
	SettingActivity openSettings()
	{
		app.findViewById(R.id.button_options).performClick();
		app.findViewById(R.id.button_setting).performClick();
		// Building the activity from the captured intent starts it as the app did, not with a
		// blank intent.
		settingIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();
	}

	SettingActivity settings()
	{
		startApp();	// the settings talk to the app's handler
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Clicks the tab's own view. In these tests index 1 holds the echo time and audio apply
	 * button, and index 2 holds the auto-login box and the update button.
	 */
	static void tab(SettingActivity s, int index)
	{
		((TabHost) s.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
	}

	/** The config that AudioRecPlay or VidEncWindow works with (private; they have no getter). */
	static ConfigEntity config(Object owner)
	{
		try {
			// getDeclaredField searches only the owner's own class. A missing field fails the test
			// as an AssertionError.
			Field f = owner.getClass().getDeclaredField("config");
			f.setAccessible(true);
			return (ConfigEntity) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String toast()
	{
		// String.valueOf gives "null" when no toast has been shown, so equals can be called on the
		// result inside waitFor.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Logs in and opens the device's camera from the toolbar. */
	void cameraOn()
	{
		// Registers camera 0 so the app finds a camera to open. Each test that calls this clears
		// the camera info in a finally block.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		logIn("小王", 0);
		app.findViewById(R.id.button_options).performClick();
		app.findViewById(R.id.checkVideo).performClick();
		waitFor(() -> ActiveMeeting7Activity.vidEncWnd.mPreviewRunning);
	}

	@Test
	public void eachTabKeptAndAppliedOnReturn()
	{
		try {
			cameraOn();
			Camera before = camera();
			SettingActivity s = openSettings();
			((Spinner) s.findViewById(R.id.spin_camara_fps)).setSelection(2);
			((Spinner) s.findViewById(R.id.spin_camara_size)).setSelection(1);	// 640*480 of the camera's sizes
			tab(s, 1);
			((EditText) s.findViewById(R.id.et_echotime)).setText("250");
			s.findViewById(R.id.btn_audio_apply).performClick();
			tab(s, 2);
			s.findViewById(R.id.checkbox_autologin).performClick();
			// A full back press, down then up, must finish the activity and save the values of
			// every tab, including those set before switching tabs.
			s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(s.isFinishing());
			ConfigEntity c = ConfigService.LoadConfig(app);
			assertEquals(250, c.echoTime);
			assertTrue(c.isAutoLogin);

			// Hands the result code back to the app, which must then reopen the camera with the
			// new size and frame rate.
			shadowOf(app).receiveResult(settingIntent, shadowOf(s).getResultCode(), null);
			assertNotSame(before, camera());	// reopened with the new size and frame rate
			Camera.Parameters p = camera().getParameters();
			assertEquals(640, p.getPreviewSize().width);
			assertEquals(480, p.getPreviewSize().height);
			assertEquals(15, p.getPreviewFrameRate());
			assertTrue(shadowOf(camera()).isPreviewing());

			// Opening the settings again must show the stored values.
			s = openSettings();
			assertEquals(2, ((Spinner) s.findViewById(R.id.spin_camara_fps)).getSelectedItemPosition());
			assertEquals("250", ((EditText) s.findViewById(R.id.et_echotime)).getText().toString());
			assertTrue(((CheckBox) s.findViewById(R.id.checkbox_autologin)).isChecked());
		} finally {
			// ShadowCamera's camera list is static, so it is cleared even when an assertion fails.
			ShadowCamera.clearCameraInfo();
		}
	}

	@Test
	public void cameraWithNoOfferedSizeKeepsTheStoredSize()
	{
		try {
			cameraOn();
			// Reaches the shadow behind the encoder's static camera parameters to change the sizes
			// the camera reports.
			ShadowCamera.ShadowParameters sizes = Shadow.extract(VidEncWindow.mParameters);
			sizes.initSupportedPreviewSizes();
			sizes.addSupportedPreviewSize(100, 100);	// none of the offered sizes: the size list is empty
			String stored = ConfigService.LoadConfig(app).previewSize;
			SettingActivity s = openSettings();
			// After default and back, the stored preview size must be unchanged, since no listed
			// size can replace it.
			s.findViewById(R.id.button_defult).performClick();
			s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(stored, ConfigService.LoadConfig(app).previewSize);
		} finally {
			ShadowCamera.clearCameraInfo();
			// VidEncWindow.mParameters is static, so it is reset for later tests.
			VidEncWindow.mParameters = null;
		}
	}

	@Test
	public void audioChangesReachTheAudio()
	{
		ActiveMeeting7Activity.audio = null;	// this start's own, made on a thread
		SettingActivity s = settings();
		// The audio object is made on another thread, so the test waits for it before touching the
		// audio tab.
		waitFor(() -> ActiveMeeting7Activity.audio != null);
		tab(s, 1);
		s.findViewById(R.id.checkbox_AEC).performClick();
		((Spinner) s.findViewById(R.id.spin_audio_algorithm)).setSelection(1);
		// Polls the audio's private config until the algorithm change shows. The AEC state is
		// checked only after that.
		waitFor(() -> config(ActiveMeeting7Activity.audio).audioAlgorithm == 1);
		assertFalse(config(ActiveMeeting7Activity.audio).isAECEnable);
		((EditText) s.findViewById(R.id.et_echotime)).setText("300");
		s.findViewById(R.id.btn_audio_apply).performClick();
		waitFor(() -> config(ActiveMeeting7Activity.audio).echoTime == 300);
	}

	@Test
	public void defaultButtonSetsTheDefaults()
	{
		SettingActivity s = settings();
		// Moves each video spinner off its value, to position 1 or to position 2 for the compact
		// spinner, so the default button has something to reset.
		for (int id : new int[] {R.id.spin_camara_fps, R.id.spin_camara_size, R.id.spin_camara_quality, R.id.spin_camara_flow, R.id.spin_video_compact})
			((Spinner) s.findViewById(id)).setSelection(id == R.id.spin_video_compact ? 2 : 1);
		s.findViewById(R.id.button_defult).performClick();
		s.findViewById(R.id.button_ok).performClick();
		ConfigEntity c = ConfigService.LoadConfig(s);
		// Clearing the "config" preferences makes the next LoadConfig give the values used when
		// nothing is stored, and the test takes these as the defaults.
		s.getSharedPreferences("config", Activity.MODE_PRIVATE).edit().clear().commit();
		ConfigEntity d = ConfigService.LoadConfig(s);
		assertEquals(d.frameRate, c.frameRate);
		assertEquals(d.previewSize, c.previewSize);
		assertEquals(d.quality, c.quality);
		assertEquals(d.flow, c.flow);
		assertEquals(d.videoCompact, c.videoCompact);
		assertEquals(d.hardware_expedite, c.hardware_expedite);
	}

	@Test
	public void emptyEchoTimeIsRefused()
	{
		SettingActivity s = settings();
		tab(s, 1);
		((EditText) s.findViewById(R.id.et_echotime)).setText("");
		s.findViewById(R.id.btn_audio_apply).performClick();
		// An empty field gives a toast and saves nothing, so the stored echo time stays 100.
		assertEquals("时间不可为空！", toast());
		assertEquals(100, ConfigService.LoadConfig(s).echoTime);
	}

	@Test
	public void checkUpdateNewerSameUnreachable() throws Exception
	{
		SettingActivity s = settings();
		tab(s, 2);
		// server_update (127.0.0.1:8089) is reached through this proxy, so the README's update server is not asked
		int closed;
		// Binds a free port and closes it at once, so a proxy set to that port refuses connections
		// and the first check fails.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		// An empty non-proxy list makes Java send requests for the local host through the proxy as
		// well. By default the local host bypasses the proxy.
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed));
		// A one-element array lets the handler lambda read a version that the test changes between
		// clicks.
		int[] version = {1};
		byte[] apk = "not really a package".getBytes(StandardCharsets.UTF_8);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// As the proxy, the server gets every request. Paths ending in .apk get the package bytes,
		// and any other path gets the version XML, whose url names an .apk path.
		http.createContext("/", x -> {
			byte[] body = x.getRequestURI().getPath().endsWith(".apk") ? apk
					: ("<info><version>" + version[0] + "</version><description>新版</description>"
						+ "<url>http://127.0.0.1:8089/new.apk</url></info>").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		try {
			s.findViewById(R.id.button_update).performClick();	// nothing listens
			// With the proxy refusing connections, the check must end in the update_error toast.
			waitFor(() -> toast().equals(s.getString(R.string.update_error)));

			http.start();
			System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
			s.findViewById(R.id.button_update).performClick();
			// With version 1 in the reply, the check must end in the update_undo toast.
			waitFor(() -> toast().equals(s.getString(R.string.update_undo)));

			version[0] = 2;
			s.findViewById(R.id.button_update).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_verioncode) != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_verioncode)).getText().toString());
			// Pressing update must download the package and start an ACTION_VIEW intent with the
			// package-archive type.
			dialog.findViewById(R.id.btn_update).performClick();
			Intent[] install = {null};
			waitFor(() -> (install[0] = shadowOf(s).getNextStartedActivity()) != null);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The file the intent points to must hold exactly the bytes served for the .apk path.
			assertEquals("not really a package", Files.readString(new File(install[0].getData().getPath()).toPath()));
		} finally {
			// System properties outlive the test, so the proxy settings are removed and the server
			// is stopped even on failure.
			http.stop(0);
			System.clearProperty("http.nonProxyHosts");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
