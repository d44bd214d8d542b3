/*
 * Login screen that collects the server, port and credentials, saves them to the config and starts
 * the native connect. A ViewFlipper switches between the form (child 0) and a room list (child 1).
 * Results come back as messages on the static myHandler. A room-list notice shows the list. Login
 * success returns roomName and userName with RESULT_OK. Failure shows a toast and may flip back to
 * the form. Picking a room sends a room login, first asking for a password if the room is locked.
 */
package com.lanrator.android.ActiveMeeting7;

import java.io.File;

import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;
import com.lanrator.android.util.AnimationFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class LoginActivity extends Activity {

	/**
	 * Static so other code can post to it; onCreate replaces it on each creation and binds it to
	 * the main looper, so handleMessage runs on the UI thread.
	 */
	public static Handler myHandler;

	/* Messages for the error codes of CNTS_LoginFailed, index = code */
	private static final int[] LOGIN_ERRORS = { R.string.login_error_internet,
		R.string.login_error_userwrong, R.string.login_error_userlogined,
		R.string.login_error_countlimit, R.string.login_error_noslaver,
		R.string.login_error_nopower, R.string.login_error_internet,
		R.string.tip_password_error };

	private ConfigEntity configEntity;
	private LocalHelper localHelper;
	private ViewFlipper flipper;
	private View layAdvance;
	private EditText editServerIP, editServerPort, editUserName, editPassword, editPasswordMeeting;
	private CheckBox checkSavePwd, checkAnonymous;
	private View btnLogin;
	private ListView listMeeting;
	private String mRoomName;
	/**
	 * Stored when a room is picked or a login starts, and returned to the caller on success.
	 */
	private String mUserName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localHelper = new LocalHelper(this);
		configEntity = ConfigService.LoadConfig(this);
		LayoutInflater inflater = getLayoutInflater();
		View layLogin = inflater.inflate(R.layout.login, null);
		View layMeeting = inflater.inflate(R.layout.layout_meetinglist, null);
		flipper = new ViewFlipper(this);
		flipper.addView(layLogin);
		flipper.addView(layMeeting);
		// The flipper starts on child 0, the login form.
		setContentView(flipper);

		editServerIP = (EditText) layLogin.findViewById(R.id.editServerIP);
		editUserName = (EditText) layLogin.findViewById(R.id.editLoginUserName);
		editPassword = (EditText) layLogin.findViewById(R.id.editLoginPassword);
		editPasswordMeeting = (EditText) layLogin.findViewById(R.id.editLoginPasswordMeeting);
		checkSavePwd = (CheckBox) layLogin.findViewById(R.id.checkbox_savePwd);
		checkAnonymous = (CheckBox) layLogin.findViewById(R.id.checkbox_anonymous);
		btnLogin = layLogin.findViewById(R.id.btnLogin);

		/* The port is in advance_setting, shown below the server row by btnAdvance */
		layAdvance = inflater.inflate(R.layout.advance_setting, null);
		editServerPort = (EditText) layAdvance.findViewById(R.id.editServerPort);
		// Climbs from the server field until it reaches a vertical LinearLayout or the top
		// ViewGroup, keeping in row the direct child of that layout. Example: for EditText →
		// horizontal row → vertical form, row ends as the horizontal row, and the panel is
		// inserted right after it.
		View row = editServerIP;
		ViewGroup form = (ViewGroup) row.getParent();
		while (!(form instanceof LinearLayout && ((LinearLayout) form).getOrientation() == LinearLayout.VERTICAL)
				&& form.getParent() instanceof ViewGroup) {
			row = form;
			form = (ViewGroup) form.getParent();
		}
		form.addView(layAdvance, form.indexOfChild(row) + 1);
		// Stays hidden until btnAdvance toggles it or login() finds an unparsable port.
		layAdvance.setVisibility(View.GONE);

		editServerIP.setText(configEntity.serverIP);
		editServerPort.setText(String.valueOf(configEntity.serverPort));
		editUserName.setText(configEntity.userName);
		checkSavePwd.setChecked(configEntity.isSavePassword);
		// The password is restored only if it was saved.
		if (configEntity.isSavePassword) {
			editPassword.setText(configEntity.password);
		}
		// setChecked fires this listener only when the state changes. A saved anonymous flag
		// therefore disables the name and password fields, while the unchecked default leaves them
		// enabled.
		checkAnonymous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editUserName.setEnabled(!isChecked);
				editPassword.setEnabled(!isChecked);
			}
		});
		checkAnonymous.setChecked(configEntity.isAnonymous);

		layLogin.findViewById(R.id.btnAdvance).setOnClickListener(clickListener);
		layAdvance.findViewById(R.id.btn_ok).setOnClickListener(clickListener);
		btnLogin.setOnClickListener(clickListener);
		layLogin.findViewById(R.id.btnCancel).setOnClickListener(clickListener);
		layMeeting.findViewById(R.id.btn_return).setOnClickListener(clickListener);
		listMeeting = (ListView) layMeeting.findViewById(R.id.listMeeting);
		listMeeting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickRoom((ClassList.RoomInfo) parent.getItemAtPosition(position));
			}
		});

		myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after finish() has been called are dropped.
				if (isFinishing()) {
					return;
				}
				if (msg.what == ActiveMeeting7Activity.NOTIFY_SHOWROOMLIST) {
					showRoomList();
				} else if (msg.what == ActiveMeeting7Activity.NOTIFY_LoginSuccess) {
					Intent intent = new Intent();
					intent.putExtra("roomName", mRoomName);
					intent.putExtra("userName", mUserName);
					setResult(RESULT_OK, intent);
					finish();
				} else if (msg.what == ActiveMeeting7Activity.NOTIFY_LoginFailed) {
					int code = msg.getData().getInt("ERRORCODE");
					// Code 0 and out-of-range codes fall back to the internet error; for example,
					// code 3 shows the count-limit message and code 7 the password message.
					Toast.makeText(LoginActivity.this, code > 0 && code < LOGIN_ERRORS.length
							? LOGIN_ERRORS[code] : R.string.login_error_internet, Toast.LENGTH_LONG).show();
					btnLogin.setEnabled(true);
					// Code 7 keeps the room list on screen so the room can be picked again with
					// another password; other failures flip back to the form if the list is
					// showing.
					if (code != 7 && flipper.getDisplayedChild() == 1) {
						showForm();
					}
				}
			}
		};

		/* Auto-login with a saved login */
		if (configEntity.isAutoLogin && configEntity.serverIP.length() > 0 && (configEntity.isAnonymous
				|| (configEntity.userName.length() > 0 && configEntity.password.length() > 0))) {
			// Runs login() with the same checks as a tap; this needs auto-login, a server, and
			// either anonymous mode or both a saved name and password.
			btnLogin.performClick();
		}
	}

	/**
	 * Dispatches on view ID for the advanced toggle and OK, login, cancel and return-to-form
	 * buttons.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnAdvance:
				layAdvance.setVisibility(layAdvance.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.btn_ok:
				layAdvance.setVisibility(View.GONE);
				break;
			case R.id.btnLogin:
				login();
				break;
			case R.id.btnCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.btn_return:
				showForm();
				break;
			}
		}
	};

	/**
	 * Checks the inputs, saves them, then initializes the native library and starts the connect;
	 * the outcome arrives later through myHandler.
	 */
	private void login() {
		String server = editServerIP.getText().toString().trim();
		String name = editUserName.getText().toString().trim();
		String password = editPassword.getText().toString();
		boolean anonymous = checkAnonymous.isChecked();
		if (server.length() == 0) {
			Toast.makeText(this, R.string.login_hint_server_name, Toast.LENGTH_SHORT).show();
			return;
		}
		// A name is required only for non-anonymous logins.
		if (!anonymous && name.length() == 0) {
			Toast.makeText(this, R.string.login_hint_username, Toast.LENGTH_SHORT).show();
			return;
		}
		int port;
		try {
			// An empty or non-numeric port opens the advanced panel so the field is visible.
			port = Integer.parseInt(editServerPort.getText().toString().trim());
		} catch (NumberFormatException e) {
			layAdvance.setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.login_text_serverport, Toast.LENGTH_SHORT).show();
			return;
		}
		configEntity.serverIP = server;
		configEntity.serverPort = port;
		configEntity.userName = name;
		configEntity.isSavePassword = checkSavePwd.isChecked();
		// With the save box unchecked an empty password is stored, so a non-anonymous auto-login
		// will not fire on the next start.
		configEntity.password = configEntity.isSavePassword ? password : "";
		configEntity.isAnonymous = anonymous;
		ConfigService.SaveConfig(this, configEntity);

		new File(ActiveMeeting7Activity.mLocalFilePath).mkdirs();
		/* Anonymous logins send no name or password */
		mUserName = anonymous ? getString(R.string.login_anonymous) : name;
		// Stays disabled until a room list or a failure message re-enables it, so the button
		// cannot start a second connect while one is pending.
		btnLogin.setEnabled(false);
		// Native calls run in this order: init, file directories, user info, then connect.
		ActiveMeeting7Activity.nativeInit(ActiveMeeting7Activity.mode);
		// The paths and server address use the platform default charset, while the credentials use
		// the server charset.
		ActiveMeeting7Activity.nativeSetFileDir(ActiveMeeting7Activity.mLocalFilePath.getBytes(),
				getFilesDir().getPath().getBytes());
		nativeSetUserInfo(localHelper.getServerBytes(anonymous ? "" : name),
				localHelper.getServerBytes(anonymous ? "" : password), anonymous ? 1 : 0);
		ActiveMeeting7Activity.nativeConnectServer(server.getBytes(), port, 0);
	}

	/**
	 * Re-enables login and binds the list to mClassList's current rooms.
	 */
	private void showRoomList() {
		btnLogin.setEnabled(true);
		listMeeting.setAdapter(new ArrayAdapter<ClassList.RoomInfo>(this, R.layout.list_meeting_item,
				R.id.meeting_name, ActiveMeeting7Activity.mClassList.getRoomList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses the row; the name is then set from room.name,
				// and the online count and lock mark are added.
				View view = super.getView(position, convertView, parent);
				ClassList.RoomInfo room = getItem(position);
				((TextView) view.findViewById(R.id.meeting_name)).setText(room.name);
				((TextView) view.findViewById(R.id.meeting_status)).setText(
						room.online + "人在线" + (room.locked ? " (加密)" : ""));
				return view;
			}
		});
		// Flips forward only from the form, so a refresh while the list is showing does not move
		// the flipper again.
		if (flipper.getDisplayedChild() == 0) {
			flipper.setInAnimation(AnimationFactory.inFromRightAnimation());
			flipper.setOutAnimation(AnimationFactory.outToLeftAnimation());
			flipper.showNext();
		}
	}

	/**
	 * Callers use this only while the list (child 1) is showing, so showPrevious lands on the
	 * form.
	 */
	private void showForm() {
		flipper.setInAnimation(AnimationFactory.inFromLeftAnimation());
		flipper.setOutAnimation(AnimationFactory.outToRightAnimation());
		flipper.showPrevious();
	}

	/**
	 * Unlocked rooms are entered with an empty password; locked rooms open a prompt prefilled from
	 * the meeting password field.
	 */
	private void pickRoom(final ClassList.RoomInfo room) {
		if (!room.locked) {
			enterRoom(room, "");
			return;
		}
		final EditText editPass = new EditText(this);
		editPass.setText(editPasswordMeeting.getText());
		new AlertDialog.Builder(this)
			.setTitle(R.string.meeting_password_title)
			.setView(editPass)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					enterRoom(room, editPass.getText().toString());
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void enterRoom(ClassList.RoomInfo room, String password) {
		// Set before the request so the success message can return it.
		mRoomName = room.name;
		byte[] pass = localHelper.getServerBytes(password);
		// A nonzero return counts as an immediate failure; otherwise the server's answer arrives
		// through myHandler.
		if (ActiveMeeting7Activity.nativeLoginRoom(room.id, pass, pass.length) != 0) {
			Toast.makeText(this, R.string.login_error_internet, Toast.LENGTH_LONG).show();
			showForm();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held Back key is handled; from the list, it returns to the
		// form instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (flipper.getDisplayedChild() == 1) {
				showForm();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static native void nativeSetUserInfo(byte[] userName, byte[] password, int anonymous);
}
