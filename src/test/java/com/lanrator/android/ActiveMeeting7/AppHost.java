package com.lanrator.android.ActiveMeeting7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric (not a test; surefire leaves it out unless named):
 * mvn -B test -Dtest=AppHost [-Dhost.input=FILE_OR_FIFO]
 * ActiveMeeting7Activity starts through its own onCreate, LoginActivity opens, and each screen is
 * printed. Lines read from host.input act as a person would: show, type ID TEXT, click ID,
 * item ID POSITION, dialog ok|cancel, key back|menu, wait SECONDS, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppHost
{
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Deque<Intent> requests = new ArrayDeque<>();
	private CharSequence lastToast;

	@Test
	public void run() throws Exception
	{
		screens.push(Robolectric.buildActivity(ActiveMeeting7Activity.class).setup());
		settle();
		show();
		String input = System.getProperty("host.input");
		if (input == null)
			return;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm)
			{
			}
		});
		try (BufferedReader in = new BufferedReader(new FileReader(input))) {
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
				System.out.println("> " + line);
				try {
					act(line.trim().split("\\s+", 3));
					settle();
				} catch (SecurityException e) {
					System.out.println("[the app ended: " + e.getMessage() + "]");
					return;
				} catch (RuntimeException e) {
					System.out.println("error: " + e);
				}
				show();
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
		int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
		if (v == null)
			v = top().findViewById(res);
		if (v == null)
			throw new IllegalArgumentException("no view " + id);
		return v;
	}

	private void act(String[] w) throws InterruptedException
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
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
			while (System.currentTimeMillis() < end) {
				settle();
				Thread.sleep(20);
			}
			break;
		case "show":
			break;
		default:
			throw new IllegalArgumentException("unknown command " + w[0]);
		}
	}

	/** Runs the main looper, opens activities that were started for a result and hands finished ones' results back. */
	private void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Activity top = top();
		if (top.isFinishing() && screens.size() > 1) {
			screens.pop();
			shadowOf(top()).receiveResult(requests.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			settle();
			return;
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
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
			System.out.println("[intent] " + next.intent);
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
		if (toast != null && !toast.equals(lastToast))
			System.out.println("[toast] " + toast);
		lastToast = toast;
	}

	private void print(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = (v.getId() >>> 24) == 0x7f ? "#" + v.getResources().getResourceEntryName(v.getId()) : v.getId() > 0 ? "#" + v.getId() : "";
		if (v instanceof TextView) {
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + state + (v.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) v).getText());
		} else if (!id.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
