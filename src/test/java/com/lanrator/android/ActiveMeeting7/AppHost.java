/*
 * run sets up the simulated device, restores the saved preferences, builds the main activity and
 * then replays commands. screens is a stack of live activities that follows what the app starts,
 * and requests holds the intent each pushed screen was started with, so that its result can go
 * back to the screen below. settle runs after every command to drain the main looper and push or
 * pop screens, and show then prints the top screen, any open dialog and any new toast. The
 * preferences directory is copied back however the run ends.
 */
package com.lanrator.android.ActiveMeeting7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start in its host, Robolectric (not a test; surefire leaves it out unless named):
 * mvn -B test -Dtest=AppHost [-Dhost.input=FILE_OR_FIFO]
 * ActiveMeeting7Activity starts through its own onCreate, LoginActivity opens, and each screen is
 * printed. Lines read from host.input act as a person would: show, type ID TEXT, click ID,
 * item ID POSITION (a list item or a spinner choice), dialog ok|cancel, key back|menu, touch ID|dialog X Y [X Y ...] (a finger down,
 * moving, up), preview N (N frames from the camera), frames (what the video, screen and whiteboard
 * views hold), photo FILE (the camera app answers the snapshot with this picture), wait SECONDS, quit. The device has two cameras and a microphone that hears a tone.
 * The app's settings are kept in target/host-prefs from one start to the next, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppHost
{
	private static final File SAVED_PREFS = new File("target/host-prefs");
	/**
	 * The top is the current screen; the bottom is the main activity, which settle never pops.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Deque<Intent> requests = new ArrayDeque<>();
	/**
	 * Remembered so that each toast is printed only once.
	 */
	private CharSequence lastToast;
	/**
	 * The last intent started for a result without an explicit component, such as the camera
	 * capture; photo answers it, and before any such intent it is null and the command reports an
	 * error.
	 */
	private Intent capture;

	@Test
	public void run() throws Exception
	{
		// Two camera infos make Camera.getNumberOfCameras() return 2, so the switch button cycles
		// between cameras 0 and 1.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// The samples form a sine with amplitude 8000 that repeats every 16 samples.
		ShadowAudioRecord.setSource(AppTestBase.microphone(n -> (int) (8000 * Math.sin(n * Math.PI / 8))));
		// Registers MediaStoreStandIn under the MediaStore authority so the app's media calls
		// resolve to it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		// Copied before the activity is built so that LoadConfig already sees the saved settings.
		copy(SAVED_PREFS, prefs);
		try {
			screens.push(Robolectric.buildActivity(ActiveMeeting7Activity.class).setup());
			settle();
			show();
			String input = System.getProperty("host.input");
			if (input != null)
				follow(input);
		} finally {
			copy(prefs, SAVED_PREFS);
		}
	}

	private static void copy(File from, File to) throws IOException
	{
		to.mkdirs();
		// listFiles is null when the source directory is missing, as on the first run, and then
		// nothing is copied.
		for (File f : from.listFiles() == null ? new File[0] : from.listFiles())
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void follow(String input) throws Exception
	{
		System.setSecurityManager(AppTestBase.EXIT_TRAP);
		try (BufferedReader in = new BufferedReader(new FileReader(input))) {
			// End of input or a quit line stops the replay; on a FIFO, readLine waits for the next
			// line.
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
				System.out.println("> " + line);
				try {
					// At most three parts, so "type name a b" keeps "a b" as one text. A
					// SecurityException stops the replay as the app having ended; any other
					// runtime error is printed and the replay goes on.
					act(line.trim().split("\\s+", 3));
					settle();
				} catch (SecurityException e) {
					System.out.println("[the app ended: " + e.getMessage() + "]");
					return;
				} catch (RuntimeException e) {
					System.out.println("error: " + e);
				}
				show();
				// settle has already popped finished screens above the root, so a finishing top
				// here means the root itself finished.
				if (top().isFinishing()) {
					System.out.println("[the app finished]");
					return;
				}
			}
		} finally {
			System.setSecurityManager(null);
		}
	}

	private Activity top()
	{
		return screens.peek().get();
	}

	private View find(String id)
	{
		// A name with no matching id yields 0. The showing dialog is searched first, so an id
		// present in both places resolves to the dialog's view.
		int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
		if (v == null)
			v = top().findViewById(res);
		if (v == null)
			throw new IllegalArgumentException("no view " + id);
		return v;
	}

	private void act(String[] w) throws InterruptedException, IOException
	{
		switch (w[0]) {
		case "type":
			((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "click":
			find(w[1]).performClick();
			break;
		case "item":
			AdapterView<?> list = (AdapterView<?>) find(w[1]);
			int pos = Integer.parseInt(w[2]);
			// Spinners take a selection, and other lists get an item click with no row view.
			if (list instanceof AbsSpinner)
				list.setSelection(pos);
			else
				list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
			break;
		case "dialog":
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(w[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			break;
		case "key":
			int code = w[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "wait":
			// "wait 1.5" settles every 20 ms for 1500 ms so that posted work and timers keep
			// running.
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
			while (System.currentTimeMillis() < end) {
				settle();
				Thread.sleep(20);
			}
			break;
		case "touch":
			// The command was split into at most three parts, so the target and coordinates are
			// joined and split again: "touch pad 10 20 30 40" gives pad and two points.
			String[] xy = (w[1] + " " + w[2]).split("\\s+");
			View target = xy[0].equals("dialog")
					? ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)
					: xy[0].matches("\\d+") ? top().findViewById(Integer.parseInt(xy[0])) : find(xy[0]);
			// last is the index of the final point. One point gives down and up at the same spot;
			// two points give a down and an up; three points give a down, a move and an up.
			int last = xy.length / 2 - 1;
			for (int i = 0; i <= Math.max(last, 1); i++) {
				int p = Math.min(i, last) * 2 + 1;
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i >= Math.max(last, 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				// Each event is stamped 20 ms after the previous one.
				target.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, Float.parseFloat(xy[p]), Float.parseFloat(xy[p + 1]), 0));
			}
			break;
		case "preview":
			// The private camera field is read by reflection, so the camera has to be open or the
			// command reports an error.
			Camera camera = ReflectionHelpers.getField(ActiveMeeting7Activity.vidEncWnd, "mCamera");
			Camera.Size size = camera.getParameters().getPreviewSize();
			byte[] nv21 = new byte[size.width * size.height * 3 / 2];
			// With luma and chroma all at 128, the frame is a uniform mid grey.
			java.util.Arrays.fill(nv21, (byte) 128);
			for (int i = 0; i < Integer.parseInt(w[1]); i++) {
				shadowOf(camera).invokePreviewCallback(nv21);
				// 100 ms gaps stay above the encoder's minimum interval at rates of 10 fps and up;
				// at 15 fps that interval is 66 ms.
				Thread.sleep(100);
			}
			break;
		case "frames":
			frame("video 1", ActiveMeeting7Activity.vidDecWnd1);
			frame("video 2", ActiveMeeting7Activity.vidDecWnd2);
			frame("screen", ActiveMeeting7Activity.screenDecWnd);
			Bitmap page = ActiveMeeting7Activity.surfaceEwb.getPageBitmap();
			System.out.printf("whiteboard: %dx%d view, %dx%d page, centre #%08x, drawing %s%n", ActiveMeeting7Activity.surfaceEwb.getWidth(),
					ActiveMeeting7Activity.surfaceEwb.getHeight(), page.getWidth(), page.getHeight(),
					page.getPixel(page.getWidth() / 2, page.getHeight() / 2), ActiveMeeting7Activity.surfaceEwb.getIsEdit() ? "on" : "off");
			break;
		case "photo":	// the camera app: takes this picture for the capture intent and answers OK
			Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The picture is written to the EXTRA_OUTPUT path before RESULT_OK is delivered, so
			// the app finds the file when the result arrives.
			Files.copy(new File(w[1]).toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			shadowOf(top()).receiveResult(capture, Activity.RESULT_OK, null);
			break;
		case "show":
			break;
		default:
			throw new IllegalArgumentException("unknown command " + w[0]);
		}
	}

	private static void frame(String name, VidDecWindow window)
	{
		if (window == null) {
			System.out.println(name + ": drawn by GL (hardware expedite on)");
			return;
		}
		Bitmap b = window.VideoBit;
		System.out.printf("%s: %s, %dx%d frame, centre #%08x%n", name, window.isOpen() ? "open" : "closed",
				b.getWidth(), b.getHeight(), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	/** Runs the main looper, opens activities that were started for a result and hands finished ones' results back. */
	private void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Activity top = top();
		// A finished screen is popped and its result code and intent are handed to the screen
		// below, together with the intent it was started with; the recursion repeats while
		// finished screens remain above the root.
		if (top.isFinishing() && screens.size() > 1) {
			screens.pop();
			shadowOf(top()).receiveResult(requests.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			settle();
			return;
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		// An explicit component is built and pushed as a new screen, so its class has to be
		// loadable.
		if (next != null && next.intent.getComponent() != null) {
			requests.push(next.intent);
			try {
				Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
				screens.push(Robolectric.buildActivity(c, next.intent).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			settle();
		} else if (next != null) {
			// An implicit intent is printed and kept for the photo command.
			System.out.println("[intent] " + next.intent);
			capture = next.intent;
		}
	}

	private void show()
	{
		System.out.println("=== " + top().getClass().getSimpleName());
		print(top().getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("--- dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		// A toast is printed only when its text differs from the last one, so the same text twice
		// in a row prints once.
		if (toast != null && !toast.equals(lastToast))
			System.out.println("[toast] " + toast);
		lastToast = toast;
	}

	private void print(View v, String indent)
	{
		// Views that are not visible are skipped together with their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// 0x7f is the app package's resource prefix, so app views print by entry name; other
		// positive ids print as numbers, which touch accepts.
		String id = (v.getId() >>> 24) == 0x7f ? "#" + v.getResources().getResourceEntryName(v.getId()) : v.getId() > 0 ? "#" + v.getId() : "";
		if (v instanceof TextView) {
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + state + (v.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) v).getText());
		} else if (v instanceof ProgressBar) {
			System.out.println(indent + "ProgressBar " + id + ": " + ((ProgressBar) v).getProgress());
		} else if (!id.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
