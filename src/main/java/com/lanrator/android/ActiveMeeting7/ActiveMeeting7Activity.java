/*
 * Runs the main meeting screen. On creation it picks a native library and rendering path from the
 * platform level and the saved config, builds every panel in code, starts audio and the UDP link,
 * and opens LoginActivity while a waiting layout is shown. The static callback methods take raw
 * byte payloads and read little-endian fields. They hand UI work to the main thread by posting a
 * Bundle whose "CMD" string MainHandler passes to HandleStatusMessage. Four movable panels (two
 * decoders, the local camera and the whiteboard container) are arranged by mLayoutState, and
 * m_fenpinarray holds the ids that LayoutParamSet maps onto screen slots. exit logs out, stops
 * audio, network and camera, and then ends the process.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;
import com.lanrator.android.domain.UpdataInfo;
import com.lanrator.android.engine.DownLoadFileTask;
import com.lanrator.android.engine.UpdataInfoService;
import com.lanrator.android.ewb.SurfaceEwb;
import com.lanrator.android.util.LayoutParamSet;
import com.lanrator.android.util.MyTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveMeeting7Activity extends Activity implements OnTouchListener,OnClickListener
{
	/**
	 * Built on a background thread started in init, so it is still null for a short time after
	 * startup; callbackVocData and the toolbar sound button check for null before using it.
	 */
	static AudioRecPlay audio = null;
	protected static final String TAG = "ActiveMeeting";
    /**
     * Becomes true on the first LoginSuccess command and false again on ReLoginFailure. It decides
     * whether the menu key opens the toolbar, whether CMD_LAYOUT refreshes the panels, and whether
     * a login failure goes to LoginActivity or becomes a reconnect dialog.
     */
    static boolean isLogined = false;
    public final static int MODE_P2P = 1;
    public final static int MODE_MEETING = 2;
    /**
     * In MODE_P2P, refreshUI only uses the camera and the first decoder, backListener goes
     * straight to the exit dialog, and startWorkView hides the meeting-only toolbar buttons.
     */
    public static int mode = MODE_MEETING;
    /**
     * Width in pixels of the edge strips that mFrameTop reacts to. onCreate resets it to 3% of the
     * display height, e.g. a 720 px high display gives 720 * 3 / 100 = 21 px.
     */
    public static int WIDTH_BORDER = 10;
    public static LocalHelper localHelper = null;
    /**
     * Gates every branch that handles decoder index 1 in callbackVideoData and callbackStatus.
     */
    private static Boolean mFlagDecode2 = true;
    /**
     * True on API 9 and above unless the config turns hardware acceleration off, and it selects
     * the VideoRender path. Every check tests mFlagAboveGingerbread2 first, so this path applies
     * only when that flag is false.
     */
    public static Boolean mFlagAboveGingerbread = false;
    /**
     * Set under the same conditions as mFlagAboveGingerbread in onCreate. When true, the GL path
     * (GLRenderer inside DrawGLSurfaceView) is used, the full native library is loaded and draw
     * mode 0 is passed to native code.
     */
    public static Boolean mFlagAboveGingerbread2 = false;
    /**
     * True from API 11, which View.setAlpha needs; it only controls the translucent drag
     * placeholder in initUI and ignores the hardware setting.
     */
    public static Boolean mFlagAboveGingerbread3 = false;
    public static VidEncWindow vidEncWnd = null;
    static SurfaceEwb surfaceEwb = null;
    static VidDecWindow screenDecWnd = null;
    
    static VidDecWindow vidDecWnd1 = null;
    static VidDecWindow vidDecWnd2 = null;
    
    static VideoRender vidRender1 = null;
    static VideoRender vidRender2 = null;
    
    static GLRenderer render1 = null;
    static GLRenderer render2 = null;
    
    /**
     * Pixel buffers for the shared screen and for the bitmap decoding path, at two bytes per
     * pixel. Each ByteBuffer wraps its byte array, and both are replaced together when a frame
     * arrives with a new size, e.g. 320 x 240 needs 153600 bytes.
     */
    static ByteBuffer bmpBufferScreen = null;
    static ByteBuffer bmpBufferVideo1 = null;
    static ByteBuffer bmpBufferVideo = null;
    static byte[] mPixelScreen = null;
    static byte[] mPixelVideo1 = null;
    static byte[] mPixelVideo = null;
    
    /**
     * Holds the first payload byte of the latest failure reported after login; it stays zero until
     * such a failure arrives.
     */
    static int nErrorCode = 0;
    public static String mLocalFilePath = Environment.getExternalStorageDirectory() + "/ActiveMeeting7/";
    /**
     * Default note file. The save dialog replaces it with whatever path the user confirms, and
     * loadNote reads from the current value.
     */
    static String mNotefilePath = "/mnt/sdcard/note.txt";
    static int SCR_MODE_WEB = 0;
    static int SCR_MODE_SCR = 1;
    /**
     * Tracks which child of lay_EwbScr is visible: SCR_MODE_WEB while the whiteboard shows,
     * SCR_MODE_SCR while a shared screen is cast.
     */
    static int mCurScreenMode = SCR_MODE_WEB;
    public static UserStatus mUserStatus = null; 
    public static ClassList mClassList = null;
    public static UserList mUserList = null;
    public static boolean mbServerUtf8 = false;
    public final static Object xlock = new Object();
    public static SurfaceView decodeView1 = null;
    public static SurfaceView decodeView2 = null;
    private static Boolean mbExpand = false;
	/**
	 * Full chat history as HTML, holding both received fragments and the user's own sent lines;
	 * NotifyWebChat reloads the whole string into web_chat each time.
	 */
	private static String mStrRcvText = new String();
	/**
	 * Holds only the latest received fragment. The NotifyWebChat handler builds the one-line
	 * preview from it and then clears it, so a post from sendText refreshes the history without a
	 * preview.
	 */
	private static String rcvText = null;
	private static String mRoomName = null;
	
	/**
	 * Status codes passed as the status argument of callbackStatus and callbackEWBData; each code
	 * selects how the payload is parsed.
	 */
	public static int CNTS_LoginFailed = 0x01; 
	public static int CNTS_LoginInit = 0x02; 
	public static int CNTS_UserLogin = 0x03; 
	public static int CNTS_UserLogout = 0x04; 
	public static int CNTS_UserStatus = 0x05; 
	public static int CNTS_StartVoice = 0x06; 
	public static int CNTS_StopVoice = 0x07; 
	public static int CNTS_EWBPage = 0x08; 
	public static int CNTS_EWBFileDown = 0x09; 
	public static int CNTS_ClassStatus = 0x0A; 
	public static int CNTS_HtmlText = 0x0B; 
	public static int CNTS_RoomList = 0x0C; 
	public static int CNTS_VideoCast = 0x0D; 
	public static int CNTS_USERLIST = 0x0E;
	public static int CNTS_USER_OTHER_STATUS = 0x0F;
    public static int CNTS_RoomName = 0x10;
    public static int CNTS_ScreenCast = 0x11;
    public static int CNTS_KICKOUT = 0x12;
    
    /**
     * Incoming file offer; callbackStatus parses the payload and showRcvFileDialog presents it.
     */
    public static int CNT_SEND_FILE = 0x16;
	/**
	 * Message.what values sent to LoginActivity.myHandler rather than to this activity's handler.
	 */
	public static final int NOTIFY_SHOWROOMLIST = 0x65;
	public static final int NOTIFY_LoginFailed = 0x66;
	public static final int NOTIFY_LoginSuccess = 0x67;
	
	/**
	 * Details of the last file offer, written by callbackStatus and read by the receive dialog and
	 * its button. sendFileName is also overwritten when a type 0 download completes, so the toast
	 * names that file.
	 */
	private static int sendFileSrcID;
	private static int sendFileSize;
	private static String sendFileName;
	private static int fileType;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	UDPServer udpServer;

	/**
	 * Menu item ids and activity request codes overlap in value (MENU_LAYOUT and REQ_SNAPSHOT are
	 * both Menu.FIRST + 10). This does no harm because one set is compared only with item ids and
	 * the other only with onActivityResult request codes.
	 */
	private static final int MENU_LAYOUT_NORMAL = Menu.FIRST;
	private static final int MENU_LAYOUT_MYVIDFULL = Menu.FIRST + 1;
	private static final int MENU_LAYOUT_EWBFULL = Menu.FIRST + 2;
	private static final int MENU_LAYOUT_VIDDECFULL = Menu.FIRST + 3;
	private static final int MENU_LAYOUT_VIDDECFULL2 = Menu.FIRST + 4;
	private static final int MENU_LAYOUT = Menu.FIRST + 10;
	private static final int MENU_OPENCAMERA = Menu.FIRST + 11;
	private static final int MENU_CHAT_TEXT = Menu.FIRST + 12;
	private static final int MENU_NOTEPAD = Menu.FIRST + 13;
	private static final int MENU_EXIT = Menu.FIRST + 14;
	private static final int REQ_LOGIN = Menu.FIRST + 9;
	private static final int REQ_SNAPSHOT = Menu.FIRST + 10;
	private static final int REQ_SETTING = Menu.FIRST + 11;
	/**
	 * Extra result code a login screen can return. onActivityResult takes no action for it, since
	 * the working view opens only when the LoginSuccess command arrives.
	 */
	public static final int RESULT_LoginSuccess = 21;

	/**
	 * Cached by onCreate for getVersionInfo, which is static and so cannot query the package
	 * manager itself.
	 */
	private static String versionName = null;
	private HeadsetPlugReceiver headsetPlugReceiver;
	
	private ConfigEntity configEntity;
	private NotificationManager mNotificationManager;
	private PendingIntent mPendingIntent;
	private Intent mIntent;
	private Notification mNotification;
	protected String mUserName;
	private AudioManager am;
	
	/**
	 * Creation order matters here. The native library must be loaded before the first native call,
	 * and LayoutParamSet must exist before any view is built. init must create the handler before
	 * LoginActivity starts, because the login status callback posts to mHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		// The waiting layout stays until the first LoginSuccess, when startWorkView swaps in
		// mFrameMain.
		setContentView(R.layout.waiting);
		
		/* Get Configs */
		configEntity = ConfigService.LoadConfig(this);

		/* Hardware acceleration depends on the platform version and the config */
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		{ 
			mFlagAboveGingerbread3 = true;	
		} 
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) 
		{ 
			mFlagAboveGingerbread2 = true;
			mFlagAboveGingerbread = true;	
		} 
		// A hardware_expedite value of 0 forces the software paths even on newer platforms.
		// mFlagAboveGingerbread3 is left alone because it only controls view alpha.
		if (configEntity.hardware_expedite == 0) {
		    mFlagAboveGingerbread2 = false;
            mFlagAboveGingerbread = false;  
        }
		
		// The two native libraries are chosen by the GL flag. The load must come before
		// nativeSetDrawMode, the first native call here.
		if (mFlagAboveGingerbread2)
		{
			System.loadLibrary("amProtocolJni");
		}
		else
		{
			System.loadLibrary("amProtocolJni_2.2");
		}
		
		if (mFlagAboveGingerbread2)
		{
			// Draw mode 0 goes with the GL renderers and mode 1 with the SurfaceView renderers.
			nativeSetDrawMode(0);	
		}
		else
		{
			nativeSetDrawMode(1);
		}
		
		/* Get Screen Resolution */
		WindowManager windowManager = getWindowManager(); 
		Display display = windowManager.getDefaultDisplay(); 
		int displayWidth = display.getWidth(); 
		int displayHeight = display.getHeight();
		
		WIDTH_BORDER = displayHeight * 3 / 100;
		// LayoutParamSet derives every panel size and slot rectangle from these display
		// dimensions, so it must exist before init builds the views.
		mParamSet = new LayoutParamSet(displayWidth, displayHeight, this);
		localHelper = new LocalHelper(this);
		
		/* Set Fullscreen Mode */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display on for the whole meeting, in addition to the full-screen flag set just
		// before.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* Initialize Local File Path */
	    mLocalFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "ActiveMeeting7/";
	    versionName = getVersionName();
	    Log.i(TAG, mLocalFilePath);
	    
	    // Hardware volume keys now adjust the voice-call stream.
	    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	    am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    // With no wired headset and no Bluetooth A2DP output, audio goes to the loudspeaker.
	    if(!am.isWiredHeadsetOn()&& !am.isBluetoothA2dpOn())
        {
            am.setSpeakerphoneOn(true);
        }
	    
	    // Registered here and unregistered in exit.
	    registerHeadsetPlugReceiver();
		init();
		goLoginActivity();
	}

	/**
	 * Builds one multi-line string of telephony and build properties and writes it to the debug
	 * log. The TelephonyManager getters for device id, line number, SIM serial and subscriber id
	 * need the phone-state permission.
	 */
	private void loadPhoneStatus() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String str = "";
		str += "DeviceId(IMEI) = " + tm.getDeviceId() + "\n";
		str += "DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion() + "\n";
		str += "Line1Number = " + tm.getLine1Number() + "\n";
		str += "NetworkCountryIso = " + tm.getNetworkCountryIso() + "\n";
		str += "NetworkOperator = " + tm.getNetworkOperator() + "\n";
		str += "NetworkOperatorName = " + tm.getNetworkOperatorName() + "\n";
		str += "NetworkType = " + tm.getNetworkType() + "\n";
		str += "honeType = " + tm.getPhoneType() + "\n";
		str += "SimCountryIso = " + tm.getSimCountryIso() + "\n";
		str += "SimOperator = " + tm.getSimOperator() + "\n";
		str += "SimOperatorName = " + tm.getSimOperatorName() + "\n";
		str += "SimSerialNumber = " + tm.getSimSerialNumber() + "\n";
		str += "SimState = " + tm.getSimState() + "\n";
		str += "SubscriberId(IMSI) = " + tm.getSubscriberId() + "\n";
		str += "VoiceMailNumber = " + tm.getVoiceMailNumber() + "\n";
		
		str += "\nMODE:" + Build.MODEL + ", SDK:" + Build.VERSION.SDK 
			+ ", RELEASE:" + Build.VERSION.RELEASE;
		
		Log.d(TAG, str);
	}
	
	/**
	 * Static so the static callback methods and other classes can post to the activity; init
	 * points it at the same MainHandler instance as mMainHandler.
	 */
	public static MainHandler mHandler;
	MainHandler mMainHandler;

	public void init(){
		// Constructed without a Looper argument on the thread running init (the main thread, via
		// onCreate), so every message posted to it is handled on the UI thread.
		mMainHandler = new MainHandler();
		mHandler = mMainHandler;
		/* Create Audio Player */
		new Thread(new Runnable(){
			public void run() {
				// AudioRecPlay is built off the UI thread, and audio stays null until this
				// finishes.
				audio = new AudioRecPlay(ActiveMeeting7Activity.this);
			}
		}).start();
		/* Create UDP Link */
		if (udpServer == null){
			// Guarded so a repeated init does not open a second UDP link.
			udpServer = new UDPServer(this);
			udpServer.create();
			udpServer.start();
		}

		/* Initialize Views */
		mUserStatus = new UserStatus(this);
		// The status, class list and user list models exist before initUI, because its list click
		// handler and the callbacks read them.
		mClassList = new ClassList(this);
		mUserList = new UserList(this);
		// The order of these calls is required. initUI creates the views the others use, and
		// initLayout adds mButtonToolBar, which exists only after initToolbar.
		initUI();
		initScreenLayout();
		initToolbar();
		initLayout();
		initNotification();
		
		// Counts a pending long press down and starts a drag only if the finger is still down and
		// has not moved; mCounter is raised on each ACTION_DOWN.
		mLongPressRunnable = new Runnable() {

			public void run() {
				mCounter--;
				if (mCounter <= 0 && !(isReleased) && !isMoved) {
					startDragView();
				}
			}
			
		};
		
		// Progress dialog for the update download; it is passed to DownLoadFileTask.getFile and
		// dismissed by the worker thread.
		pd = new ProgressDialog(this); //获取ProgressDialog实例
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //设置风格为长形
		pd.setMessage("正在下载,请稍等...");
	}
	
	private void goLoginActivity() 
	{
		/* Create LoginActivity */
		Intent intent = new Intent(this, LoginActivity.class);
		// Copies the launching intent's data string, if any, onto the login intent so
		// LoginActivity sees the same URI. The result comes back to onActivityResult under
		// REQ_LOGIN.
		Intent mIntent = getIntent();
		String params = mIntent.getDataString();
		if(params != null)
		{
			intent.setData(Uri.parse(params));
		}
		startActivityForResult(intent, REQ_LOGIN);
	}

	/**
	 * Only the first event of a key press acts. Back goes to backListener, and menu toggles the
	 * toolbar when logged in and in P2P or the normal layout. Returning false leaves menu to the
	 * system. Repeats and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ret = backListener();
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			if (isLogined && (mode == MODE_P2P || mLayoutState == LS_NORMAL)){
				showToolbar();	
			} else {
				ret = false;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Each back press closes only the topmost open item, in this order: camera settings panel,
	 * layout selector, toolbar, notepad, chat panel, then any non-normal layout. Only when none
	 * applies, or in P2P mode, does it ask to exit. It always returns true.
	 */
	private Boolean backListener() {
		if(mode != MODE_P2P)
		{
			if ((vidEncWnd != null) && (vidEncWnd.laySetting != null) && mFrameTop.equals(vidEncWnd.laySetting.getParent())) 
			{	
				mFrameTop.removeView(vidEncWnd.laySetting);								
				return true;
			}			
			
			if ((mRLaySelectLayout != null) && (mFrameTop.equals(mRLaySelectLayout.getParent()))) 
			{	
				mFrameTop.removeView(mRLaySelectLayout);								
				return true;
			}
			
			
			if ((mLayToolbar != null) && (mFrameTop.equals(mLayToolbar.getParent())))
			{
				mFrameTop.removeView(mLayToolbar);
				return true;
			}
			if (mbNoting && lay_Notepad != null)
			{
				mbNoting = false;
				showNotepad(mbNoting);
				return true;
			}		
			if (mbExpand && lay_chatText != null)
			{
				mbExpand = false;
				expandChatView(mbExpand);
				return true;
			}
			if(mLayoutState != LS_NORMAL)
			{
				// The reset goes through the handler as CMD_LAYOUT, so refreshUI runs only when
				// the user is logged in.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				mLayoutState = LS_NORMAL;
				bundle.putString("CMD", "CMD_LAYOUT");
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				return true;
			}
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.prompt))
			.setMessage(getString(R.string.exit_not))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					exit();
				}
			}).setNegativeButton(getString(R.string.cancel), 	
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		return true ;
	}

	/**
	 * Tear-down order: log out of the server first, then stop audio, the UDP link and the camera
	 * preview, stop mDcTime and drop the notification. System.exit(0) after finish ends the
	 * process, so every static field starts fresh on the next launch.
	 */
	public void exit() {
		nativeLogoutServer();
		if (audio != null)
		    audio.end();
		if (udpServer != null) 
		    udpServer.end();
		if (vidEncWnd != null) 
	        vidEncWnd.StopPreview();
		mDcTime.stop();
		dismissNotification();
		unregisterReceiver(headsetPlugReceiver);
		/* Deleted Cache */
		if(configEntity.isDeleteCache){
			// When the config asks for it, the whole local folder is removed, including the
			// snapshots saved there.
			File file = new File(mLocalFilePath);
			deleteFile(file);
		}
		finish();
		System.exit(0);		

	}

	/* Deleted Cache Method */
	public boolean deleteFile(File file){
		// Deletes depth-first, removing children before their directory because File.delete fails
		// on a non-empty directory. Each delete result is ignored and true is always returned. It
		// takes a File, so it overloads rather than overrides Context.deleteFile(String).
		if(file.isDirectory()){
			File[] files = file.listFiles();
			for(File f : files){
				deleteFile(f);
			}
		}
		file.delete();		
		return true;
	}
	
	/**
	 * Consumes every long press so none reaches the default handling.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return true;
	}
	
	/**
	 * Toggles the layout selector overlay. Opening it clears the selection state (checkboxes,
	 * mListLayout, mSelectCount, m_fenpinarray) and disables both action buttons, so every
	 * selection starts from nothing.
	 */
	private void showScreenLayout() {
		if (mRLaySelectLayout != null) {
			if (mFrameTop.equals(mRLaySelectLayout.getParent())) {
				mRLaySelectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
				mFrameTop.removeView(mRLaySelectLayout);
			} else {
				/* 初始化屏幕选择界面 */
				m_fenpinarray.clear();
				mCheckBox_leftTop.setChecked(false);
				mCheckBox_leftCenter.setChecked(false);
				mCheckBox_leftBottom.setChecked(false);
				mCheckBox_right.setChecked(false);
				mListLayout.clear();
				mSelectCount = 0;
				mButton_disScreen.setEnabled(false);
				mButton_inScreen.setEnabled(false);
				mFrameTop.addView(mRLaySelectLayout);
				mRLaySelectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
			}
			// PopupWindow variant of the same selector; it is shown or hidden only when
			// mPopupLayout has been set.
			if (mPopupLayout != null)
			{
				if (mPopupLayout.isShowing()) {
					mPopupLayout.dismiss();
				} else {
					mCheckBox_leftTop.setChecked(false);
					mCheckBox_leftCenter.setChecked(false);
					mCheckBox_leftBottom.setChecked(false);
					mCheckBox_right.setChecked(false);
					mListLayout.clear();
					m_fenpinarray.clear();
					mSelectCount = 0;
					mButton_disScreen.setEnabled(false);
					mButton_inScreen.setEnabled(false);
					mPopupLayout.showAtLocation(mLayoutTop, Gravity.CENTER, 0, 0);
				}
			}
		}
	}
	
	private void initScreenLayout() {
		initLayoutSelect();
	}
	

	/**
	 * Screen coordinates of the latest touch. startDragView centres the floating params on them
	 * and FindInWhitchIndex maps them to a slot.
	 */
	public int mRawX;
	public int mRawY;
	private int mLastMotionX;
	private int mLastMotionY;
	/**
	 * Pixels a finger must travel on either axis from its ACTION_DOWN point before ACTION_MOVE
	 * counts as a drag.
	 */
	public static final int TOUCH_SLOP = 20;

	
	LayoutInflater inflater = null;
	/**
	 * mFrameMain is the root content view. It holds mLayoutMain (the panel area mLayoutTop plus
	 * the bottom bar area mLayoutBottom) and the overlay mFrameTop above both.
	 */
	FrameLayout mFrameMain = null; 
	FrameLayout mLayoutMain = null;

	/**
	 * Container that receives panels enlarged by dropView's full-screen branch.
	 */
	public FrameLayout mLayoutFull = null;
	FrameLayout mLayoutTwo = null;
	FrameLayout mLayoutThree = null;
	FrameLayout mLayoutFour = null;
	
	FrameLayout mLayoutTop = null;
	FrameLayout mLayoutBottom = null;
	FrameLayout mLayoutLeft = null;
	public FrameLayout mLayoutRight = null;
	

 	////////////////////////Select Layout/////////////////////////////////////////////
    public FrameLayout mLayoutLeft_top = null;
    public FrameLayout mLayoutLeft_center = null;
    public FrameLayout mLayoutLeft_bottom = null;
	
    public FrameLayout mLayoutTwo_left = null;
    public FrameLayout mLayoutTwo_right = null;
    
	public FrameLayout mLayoutThree_left_top = null;
	public FrameLayout mLayoutThree_left_bottom = null;
	public FrameLayout mLayoutThree_right = null;
	
	public FrameLayout mLayoutFour_left = null;
	public FrameLayout mLayoutFour_right = null;
	public FrameLayout mLayoutFour_left_top=null;
	public FrameLayout mLayoutFour_left_bottom =null;
	public FrameLayout mLayoutFour_right_top =null;
	public FrameLayout mLayoutFour_right_bottom =null;
	
	private PopupWindow mPopupLayout = null;
	private RelativeLayout mRLaySelectLayout = null;
	private CheckBox mCheckBox_leftTop = null;
	private CheckBox mCheckBox_leftCenter = null;
	private CheckBox mCheckBox_leftBottom = null;
	private CheckBox mCheckBox_right = null;
	private ImageView mButton_disScreen;
	private ImageView mButton_inScreen;
	private ImageView mButton_cancelScreen;
	
	LinearLayout layout_bottom = null;
    FrameLayout mFrameTop_top = null;
	public FrameLayout mFrameTop = null;

	private Button mBtnNormal = null;
	public LayoutParamSet mParamSet = null;
	/**
	 * Values of mLayoutState. refreshUI maps each one to a layout method, and onTouch,
	 * startDragView and dropView use them to choose between swapping slots and moving a single
	 * view.
	 */
	public final int LS_NORMAL = 0;
	public final int LS_EWBFULL = 1;
	public final int LS_MYVIDFULL = 2;
	public final int LS_DECVIDFULL = 3;
	public final int LS_DECVIDFULL2 = 4;
	public final int LS_TWOSCREENS = 5;
	public final int LS_THREESCREENS = 6;
	public final int LS_FOURSCREENS = 7;
	public final int LS_SCREENINSCREEN = 8;

    /**
     * layoutTwoScreens, layoutThreeScreens and layoutFourScreens set this themselves; callers of
     * layoutNormal and layoutViewFullScreen must set it.
     */
    public int mLayoutState = LS_NORMAL;
	private final int SCRS_NORMAL = 0;
    private final int SCRS_MYVIDEO = 1;
    private final int SCRS_DECVIDEO = 2;
    private final int SCRS_DECVIDEO2 = 3;
	private int mScreenState = SCRS_NORMAL;
	
	/**
	 * Builds the panel tree from scratch. Each panel is detached from any other parent before
	 * being added, because a View that already has a parent cannot be added elsewhere. The
	 * check-then-add pattern leaves a view already in the right parent where it is.
	 */
	public void initLayout()
	{
		mFrameMain.removeAllViews();
		mFrameTop.removeAllViews();
		mLayoutFull.removeAllViews();
		mLayoutMain.removeAllViews();
		
		/* 屏幕集合，用于排列 */
		m_Viewarray.clear();
		// Fixed order of the four movable panels; the layout methods loop over this list to shrink
		// every panel that is not shown.
		m_Viewarray.add(decodeView1);
		m_Viewarray.add(decodeView2);
		m_Viewarray.add(encodeView);
		m_Viewarray.add(lay_EwbScr);
	
		/* 初始化屏幕分屏数组，表示是否需要放到分屏的某个位置 */
		m_fenpinarray.clear();
		// Default slot order for the normal layout, which InitIndex turns into the slot-to-view
		// map used by touches and drag swaps.
		m_fenpinarray.add(ID_DECODE);
		m_fenpinarray.add(ID_DECODE2);
		m_fenpinarray.add(ID_ENCODE);
		m_fenpinarray.add(ID_EWB);
		
		/* 为分屏数组赋值，用来存储分屏索引，主要用于分屏替换屏的时候*/
		if (m_fenpinarray!= null && m_fenpinarray.size() > 0){
			mParamSet.InitIndex(m_fenpinarray);
		}
		
		/* encodeView */
        encodeView.setZOrderOnTop(false);
		// The camera preview goes at the bottom-left of the top area, decoder 1 at top-left and
		// decoder 2 at centre-left.
		FrameLayout.LayoutParams params1 = mParamSet.fpm_video();
		params1.gravity = Gravity.BOTTOM|Gravity.LEFT;
		if (encodeView.getParent() != null && !encodeView.getParent().equals(mLayoutTop)){
			((ViewGroup)encodeView.getParent()).removeView(encodeView);
		}
		
		if (encodeView.getParent() == null){
			mLayoutTop.addView(encodeView, params1);
		}

		params1 = mParamSet.fpm_match_parent();
		// The screen-share view and the whiteboard share lay_EwbScr, which sits at the top right;
		// only one of them is visible at a time.
		if (screenView.getParent() != null && !screenView.getParent().equals(lay_EwbScr)){
			((ViewGroup)screenView.getParent()).removeView(screenView);
		}
			
		if (screenView.getParent() == null){
			lay_EwbScr.addView(screenView, params1);
		}
		
		if(surfaceEwb.getParent() != null && !surfaceEwb.getParent().equals(lay_EwbScr)){
			((ViewGroup)surfaceEwb.getParent()).removeView(surfaceEwb);
		}
		
		if (surfaceEwb.getParent() == null){
			lay_EwbScr.addView(surfaceEwb, params1);
		}

		if (lay_EwbScr.getParent() != null && !lay_EwbScr.getParent().equals(mLayoutTop)){
			((ViewGroup)lay_EwbScr.getParent()).removeView(lay_EwbScr);
		}
        
        params1 = mParamSet.fpm_top_right();
		
		if (lay_EwbScr.getParent() == null){
			mLayoutTop.addView(lay_EwbScr, params1);
		}
		
		// The drag placeholder is always removed and added again hidden, so each layout starts
		// without it; startDragView brings it to the front when a drag begins.
		if (m_SurfaceView.getParent() != null){
			((ViewGroup)m_SurfaceView.getParent()).removeView(m_SurfaceView);
		}

		params1 = mParamSet.fpm_moving_video();
		m_SurfaceView.setVisibility(View.GONE);	
		mLayoutTop.addView(m_SurfaceView, params1);
		
		/* decodeView1 */
		params1 = mParamSet.fpm_video();
		params1.gravity = Gravity.TOP|Gravity.LEFT;
		if (decodeView1.getParent() != null && !decodeView1.getParent().equals(mLayoutTop)){
			((ViewGroup)decodeView1.getParent()).removeView(decodeView1);
		}
		
		if (decodeView1.getParent() == null){
			mLayoutTop.addView(decodeView1, params1);
		}
		
		/* decodeView2 */
		
		params1 = mParamSet.fpm_video();
		params1.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
		if (decodeView2.getParent() != null && !decodeView2.getParent().equals(mLayoutTop)){
			((ViewGroup)decodeView2.getParent()).removeView(decodeView2);
		}
		
		if (decodeView2.getParent() == null){
			mLayoutTop.addView(decodeView2, params1);
		}
		
		params1 = mParamSet.fpm_bottom();
		if (layout_bottom.getParent() == null){
			mLayoutBottom.addView(layout_bottom,params1);
		}

		// LinearLayout params are used because both views sit in the LinearLayout lay_EwbScr.
		LinearLayout.LayoutParams lp = mParamSet.lpm_match_parent();
		screenView.setLayoutParams(lp);
		surfaceEwb.setLayoutParams(lp);
			
		// Notepad, chat and user list all use the top-right rectangle and are shown or hidden over
		// the whiteboard area, not laid out side by side.
		if (lay_Notepad.getParent() != null){
			((ViewGroup)lay_Notepad.getParent()).removeView(lay_Notepad);
		}
		if (lay_Notepad.getParent() == null){
			mLayoutTop.addView(lay_Notepad, mParamSet.fpm_top_right());
		}

		if (lay_chatText.getParent() != null){
			((ViewGroup)lay_chatText.getParent()).removeView(lay_chatText);
		}
		if (lay_chatText.getParent() == null){
			mLayoutTop.addView(lay_chatText, mParamSet.fpm_top_right());	
	    }
		
		if (mLayUserList.getParent() != null){
			((ViewGroup)mLayUserList.getParent()).removeView(mLayUserList);
		}
		
		if (mLayUserList.getParent() == null){
			mLayoutTop.addView(mLayUserList, mParamSet.fpm_top_right());
		}

        // The floating toolbar button lives on the overlay so it stays reachable above the panels.
        mFrameTop.addView(mButtonToolBar,mParamSet.fpm_rightbottom());

        mLayoutTop.setBackgroundColor(getResources().getColor(R.color.color_theme_bkg));
		
		params1 = mParamSet.fpm_top();		    
		mLayoutMain.addView(mLayoutTop, params1);
		   
		params1 = mParamSet.fpm_bottom();
		mLayoutMain.addView(mLayoutBottom, params1);
		   
		params1 = mParamSet.fpm_match_parent();   
		mFrameMain.addView(mLayoutMain, params1);
		// mFrameTop goes in at index 1 above mLayoutMain and is brought to the front, so its
		// edge-strip listener sees touches first.
		mFrameMain.addView(mFrameTop, 1, params1);
		mFrameTop.bringToFront();
	}
	
	/**
	 * Inflates the layout selector and places its four checkboxes on the slot rectangles from
	 * LayoutParamSet, so a tap on the overlay lines up with the panel below it. The checkboxes get
	 * no listener of their own; SelectTouchListener handles taps for the whole overlay.
	 */
	void initLayoutSelect() {
		/* 分屏 */
		mRLaySelectLayout = (RelativeLayout) inflater.inflate(
				R.layout.view_layout_select, null);
		mCheckBox_leftTop = (CheckBox) mRLaySelectLayout
				.findViewById(R.id.checkBox_leftTop);
		mCheckBox_leftCenter = (CheckBox) mRLaySelectLayout
				.findViewById(R.id.checkBox_leftCenter);
		mCheckBox_leftBottom = (CheckBox) mRLaySelectLayout
				.findViewById(R.id.checkBox_leftBottom);
		mCheckBox_right = (CheckBox) mRLaySelectLayout
				.findViewById(R.id.checkBox_right);

		mButton_disScreen = (ImageView) mRLaySelectLayout
				.findViewById(R.id.button_disScreen);
		mButton_inScreen = (ImageView) mRLaySelectLayout
				.findViewById(R.id.button_inScreen);
		mButton_cancelScreen = (ImageView) mRLaySelectLayout
				.findViewById(R.id.button_cancelScreen);

		mCheckBox_leftTop.setLayoutParams(mParamSet.rpm_left_top());
		mCheckBox_leftCenter.setLayoutParams(mParamSet.rpm_left_center());
		mCheckBox_leftBottom.setLayoutParams(mParamSet.rpm_left_bottom());
		mCheckBox_right.setLayoutParams(mParamSet.rpm_right());

		mButton_disScreen.setOnClickListener(layoutListener);
		mButton_inScreen.setOnClickListener(layoutListener);
		mButton_cancelScreen.setOnClickListener(layoutListener);

		mRLaySelectLayout.setOnTouchListener(new SelectTouchListener());
	}

	/**
	 * Toggles one slot each time a finger lifts. FindInWhitchIndex maps the touch to slot 0 to 3,
	 * and -1 (outside any slot) leaves the event unconsumed; getSufaceIndex then gives the view id
	 * in that slot. After each event, the split button needs at least one selection and the
	 * screen-in-screen button exactly two. For example, taps on slots 0 and 3 give a count of 2
	 * and enable both.
	 */
	public class SelectTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			if (event.getAction() == MotionEvent.ACTION_UP) {
				int touch = mParamSet.FindInWhitchIndex(x, y);
				if (touch == -1)
					return false;
				int viewId = mParamSet.getSufaceIndex(touch);
				if (touch == 0) {
					if (mCheckBox_leftTop.isChecked()) {
						mCheckBox_leftTop.setChecked(false);
						Remove_View(viewId);
						mSelectCount--;
					} else {
						mCheckBox_leftTop.setChecked(true);
						Add_View(viewId);
						mSelectCount++;
					}
				} else if (touch == 1) {
					if (mCheckBox_leftCenter.isChecked()) {
						mCheckBox_leftCenter.setChecked(false);
						Remove_View(viewId);
						mSelectCount--;
					} else {
						mCheckBox_leftCenter.setChecked(true);
						Add_View(viewId);
						mSelectCount++;
					}
				} else if (touch == 2) {
					if (mCheckBox_leftBottom.isChecked()) {
						mCheckBox_leftBottom.setChecked(false);
						Remove_View(viewId);
						mSelectCount--;
					} else {
						mCheckBox_leftBottom.setChecked(true);
						Add_View(viewId);
						mSelectCount++;
					}

				} else if (touch == 3) {
					if (mCheckBox_right.isChecked()) {
						mCheckBox_right.setChecked(false);
						Remove_View(viewId);
						mSelectCount--;
					} else {
						mCheckBox_right.setChecked(true);
						Add_View(viewId);
						mSelectCount++;
					}
				}
			}
			if (mSelectCount == 0) {
				mButton_disScreen.setEnabled(false);
			} else {
				mButton_disScreen.setEnabled(true);
			}
			if (mSelectCount != 2) {
				mButton_inScreen.setEnabled(false);
			} else {
				mButton_inScreen.setEnabled(true);
			}

			return true;
		}
	}

	

	/**
	 * Ordered ids of the views occupying layout slots; every layout method rewrites it and passes
	 * it to mParamSet.InitIndex. While the selector is open it also serves as the selection list,
	 * kept free of duplicates by AddArrayListData.
	 */
	public ArrayList<Integer> m_fenpinarray = new ArrayList<Integer>();

	public ArrayList<View> m_Viewarray = new ArrayList<View>();

	/**
	 * Selected views in tap order. layoutListener passes them on in that order, so the first
	 * tapped view lands left or top.
	 */
	private List<View> mListLayout = new ArrayList<View>();

	/**
	 * View ids set with setId in initUI. getId on lay_EwbScr returns ID_EWBLAYOUT, while the
	 * default slot order uses ID_EWB, so every lookup treats the two ids as the same whiteboard
	 * panel.
	 */
	public final int ID_BUTTON_NORMAL = 1201;
	public final int ID_SCREEN = 1001;
	public final int ID_EWB = 1002;
	public final int ID_ENCODE = 1003;
	public final int ID_DECODE = 1004;
	public final int ID_DECODE2 = 1005;
	public final int ID_EWBLAYOUT = 1009;

	/**
	 * Panel under the finger when it lifts; onTouch resolves it and dropView uses it.
	 */
	public View _destSurfaceView;
	public View _curSurfaceView;
	private int mSelectCount; // 判断选择的视频数量，要大于零才能进行分屏

	/**
	 * Handles the selector's buttons. showScreenLayout runs first, and because the selector is
	 * open when its buttons are tapped, this closes it. For the split button, more than three
	 * selections give the four-screen layout in its fixed order, three and two follow tap order,
	 * one enlarges that panel with the matching state, and none shows a hint. The screen-in-screen
	 * button with two selections also lays them out as two screens.
	 */
	private OnClickListener layoutListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			showScreenLayout();

			switch (v.getId()) {
			case R.id.button_disScreen:
				if (mSelectCount > 3) { // 四分屏
					m_fenpinarray.clear();
					m_fenpinarray.add(ID_DECODE);
					m_fenpinarray.add(ID_DECODE2);
					m_fenpinarray.add(ID_ENCODE);
					m_fenpinarray.add(ID_EWB);
					layoutFourScreens();
				} else if (mSelectCount == 3) { // 分屏三个视频面板显示
					View viewLeftTop = mListLayout.get(0);
					View viewLeftBottom = mListLayout.get(1);
					View viewRight = mListLayout.get(2);
					layoutThreeScreens(viewLeftTop, viewLeftBottom, viewRight);
				} else if (mSelectCount == 2) { // 分屏两个视频面板显示
					View view1 = mListLayout.get(0);
					View view2 = mListLayout.get(1);
					layoutTwoScreens(view1, view2);
				} else if (mSelectCount == 1) { // 单个面板全屏显示
					if (mListLayout.get(0).equals(encodeView)) {
						layoutViewFullScreen(encodeView);
						mLayoutState = LS_MYVIDFULL;
					} else if (mListLayout.get(0).equals(decodeView1)) {
						layoutViewFullScreen(decodeView1);
						mLayoutState = LS_DECVIDFULL;
					} else if (mListLayout.get(0).equals(decodeView2)) {
						layoutViewFullScreen(decodeView2);
						mLayoutState = LS_DECVIDFULL2;
					} else {
						layoutViewFullScreen(lay_EwbScr);
						mLayoutState = LS_EWBFULL;
					}
				} else {
					Toast.makeText(ActiveMeeting7Activity.this,
							getString(R.string.tip_select_view),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.button_inScreen:
				if (mSelectCount == 2) {
					View viewIn = mListLayout.get(0);
					View viewBack = mListLayout.get(1);
					layoutTwoScreens(viewIn, viewBack);
				} else {

					Toast.makeText(ActiveMeeting7Activity.this,
							getString(R.string.tip_select_twoview),
							Toast.LENGTH_LONG).show();

				}
				break;
			}
		}

	};

	/**
	 * Maps a slot's view id to its panel and records both the view and its id; the shared-screen
	 * id and unknown ids add nothing.
	 */
	void Add_View(int viewId) {
		switch (viewId) {
		case ID_DECODE:
			mListLayout.add(decodeView1);
			AddArrayListData(ID_DECODE);
			break;
		case ID_DECODE2:
			mListLayout.add(decodeView2);
			AddArrayListData(ID_DECODE2);
			break;
		case ID_ENCODE:
			mListLayout.add(encodeView);
			AddArrayListData(ID_ENCODE);
			break;
		case ID_EWB:
		case ID_EWBLAYOUT:
			mListLayout.add(lay_EwbScr);
			AddArrayListData(ID_EWB);
			break;
		default:// ID_SCREEN
			break;
		}
	}

	/**
	 * Appends only when the id is absent, e.g. with [1004] a second add of 1004 leaves the list
	 * unchanged.
	 */
	public void AddArrayListData(int code1) {
		if ((m_fenpinarray != null)
				&& (-1 == m_fenpinarray.indexOf(Integer.valueOf(code1)))) {
			m_fenpinarray.add(code1);
		}
	}

	/**
	 * Removes by position. The id is located with indexOf first, because remove with a plain int
	 * would treat the id as a position, e.g. remove(1004) on a four-item list would throw.
	 */
	public void RemoveArrayListData(int code1) {
		if ((m_fenpinarray != null)
				&& (-1 != m_fenpinarray.indexOf(Integer.valueOf(code1)))) {
			m_fenpinarray.remove(m_fenpinarray.indexOf(Integer.valueOf(code1)));
		}
	}

	void Remove_View(int viewId) {
		switch (viewId) {
		case ID_DECODE:
			mListLayout.remove(decodeView1);
			RemoveArrayListData(ID_DECODE);
			break;
		case ID_DECODE2:
			mListLayout.remove(decodeView2);
			RemoveArrayListData(ID_DECODE2);
			break;
		case ID_ENCODE:
			mListLayout.remove(encodeView);
			RemoveArrayListData(ID_ENCODE);
			break;
		case ID_EWB:
		case ID_EWBLAYOUT:
			mListLayout.remove(lay_EwbScr);
			RemoveArrayListData(ID_EWB);
			break;
		default:// ID_SCREEN
			break;

		}
	}

	/**
	 * Acts only on the local camera panel. It detaches the switch-camera button and cancels its
	 * hide timer, and is called when a press turns into a move or a double tap.
	 */
	public void ClearCamara(View viewPress) {	// 移动状态时清除相机切换按钮
		if (viewPress.equals(encodeView) == true) {
			/* 清除相机按钮 */
			if (vidEncWnd.btnChangeCamara.getParent() != null)
				((FrameLayout) vidEncWnd.btnChangeCamara.getParent())
						.removeView(vidEncWnd.btnChangeCamara);
			/* 取消隐藏按钮的定时器 */
			if (timer1 != null) {
				timer1.cancel();
				timer1 = null;
			}
		}
	}

	/**
	 * Set just before the camera app opens. onActivityResult and snapshotListener both read it, so
	 * they decode the same file.
	 */
	public String imageFilePath = null;
	RelativeLayout laySnapshot = null;
	private EditText editFile = null;

	/**
	 * Adds nothing of its own; the menu key is intercepted in onKeyDown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * MENU_OPENCAMERA toggles the camera and then reports the resulting preview state, not the
	 * requested one, to the user status.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_LAYOUT:
			showScreenLayout();
			break;
		case MENU_OPENCAMERA:
			vidEncWnd.startOrStopCamera();
			if (mUserStatus != null) {
				if (vidEncWnd.mPreviewRunning) {
					mUserStatus.SetHaveCamera(1);
				} else {
					mUserStatus.SetHaveCamera(0);
				}
			}
			break;

		case MENU_CHAT_TEXT:
			if (lay_chatText != null) {
				mbExpand = !mbExpand;
				expandChatView(mbExpand);
			}
			break;
		case MENU_NOTEPAD:
			mbNoting = !mbNoting;
			showNotepad(mbNoting);
			break;
		case MENU_EXIT:
			backListener();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Central click handler for the toolbar, the bottom bar and mBtnNormal. Image buttons flip
	 * their paired checkbox by hand, which fires stateChangedListener. showToolbar then toggles
	 * the toolbar closed, since it is open when its buttons are tapped.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_chat:
			expandChatView(true);
			break;
		case R.id.button_options:	// toolbar
			showToolbar();
			break;
		case R.id.checkUserList:
			showToolbar();
			break;		
		case R.id.button_userlist:{	// pop toolbar
			check_userlist_bottom.setChecked(check_userlist_bottom.isChecked() ? false : true);
			showToolbar();
			break;
		}
		case R.id.button_layout:	// pop toolbar
			showScreenLayout();
			showToolbar();
			break;
		case R.id.button_setting:	// pop toolbar
			showToolbar();
			goSettingActivity();
			break;
		// Local video is turned off before the camera app opens, and onActivityResult turns it
		// back on after a successful capture. The file name carries the current time in
		// milliseconds, so each snapshot gets its own file.
		case R.id.button_snapshot:	// pop toolbar
		{
			showToolbar();
			if(check_video_bottom.isChecked() == true){
				check_video_bottom.setChecked(false);
				Bundle bundle = new Bundle();
	    		Message msg = new Message();	
	    		bundle.putString("CMD", "OPEN_CLOSE_VIDEO");
	    		msg.setData(bundle);
	    		mHandler.sendMessage(msg);
			}
			imageFilePath = mLocalFilePath + File.separator + "snapshot" + System.currentTimeMillis() + ".jpg";
			File imageFile = new File(imageFilePath);
			Uri imageFileUri = Uri.fromFile(imageFile);
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			// EXTRA_OUTPUT makes the capture app write the full image to that file, which
			// onActivityResult then decodes.
			startActivityForResult(i, REQ_SNAPSHOT);
			break;
		}
		case R.id.button_handup:
			check_hand_bottom.setChecked(check_hand_bottom.isChecked() ? false : true);
			showToolbar();
			break;
		case R.id.checkHand:
			showToolbar();
			break;
		case R.id.checkVideo:
		{
			showToolbar();
    		Bundle bundle = new Bundle();
    		Message msg = new Message();	
    		bundle.putString("CMD", "OPEN_CLOSE_VIDEO");
    		msg.setData(bundle);
    		mHandler.sendMessage(msg);
			break;
		}
		// Nothing is toggled while the audio object is not yet built; passing true marks the
		// change as the user's own.
		case R.id.button_sound:	// pop toolbar
			if(audio != null){
				check_speak_bottom.setChecked(check_speak_bottom.isChecked() ? false : true);
				speakStateChanged(true);
			}
			showToolbar();
			break;	
		case R.id.checkSpeak:
			speakStateChanged(true);
			showToolbar();
			break;
		case R.id.button_chat:	// pop toolbar
			if (lay_chatText != null) {
				mbExpand = !mbExpand;
				expandChatView(mbExpand);
				showToolbar();
			}			
			break;
		case R.id.button_notepad:// pop toolbar
			mbNoting = !mbNoting;
			showNotepad(mbNoting);
			showToolbar();
			break;
		case R.id.button_exit:	// pop toolbar
			showToolbar();
			backListener();
			break;
		// Goes straight to refreshUI instead of posting CMD_LAYOUT, so it does not depend on
		// isLogined.
		case ID_BUTTON_NORMAL:
			mLayoutState = LS_NORMAL;
			refreshUI();
			break;
		case R.id.btnCancel:
			this.finish();
			break;
		default:
			break;
		}
	}


	private OnClickListener snapshotListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The preview overlay closes whichever button is pressed; only the whiteboard button
			// does more.
			mFrameTop.removeView(laySnapshot);
			switch(v.getId())
			{
			case R.id.button_snapshot_send:
				break;
			case R.id.button_snapshot_ewb:
				// Fits the snapshot into the whiteboard background while keeping its aspect ratio
				// by taking the smaller ratio. For example, an 800 x 600 background and a 2000 x
				// 1000 photo give ratios of 0.6 and 0.4, so the scale is 0.4 and the result 800 x
				// 400.
				int dw = surfaceEwb.mBkgSizeX;
				int dh = surfaceEwb.mBkgSizeY;
				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);

				float heightRatio = (float)dh / (float)bmpFactoryOptions.outHeight;
				float widthRatio = (float)dw / (float)bmpFactoryOptions.outWidth;
				if(heightRatio >= widthRatio){
					heightRatio = widthRatio;
				}

				bmpFactoryOptions.inJustDecodeBounds = false;
				// RGB_565 uses two bytes per pixel, half of ARGB_8888, for the full-size decode
				// done before scaling.
				bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bmp = BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
				Matrix m = new Matrix();
				m.setScale(heightRatio, heightRatio);
				// The matrix scale produces the fitted copy that is pasted onto the whiteboard.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
				surfaceEwb.pasteBmp(bmp);
				break;
			case R.id.button_snapshot_cancel:
				break;
			}
		}
	};
	ImageView imageSnapshot = null;

	private void goSettingActivity() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivityForResult(intent, REQ_SETTING);
	}
	
	/**
	 * For REQ_LOGIN, RESULT_OK stores the room and user names, a cancel ends the app, and
	 * RESULT_LoginSuccess does nothing. REQ_SETTING reapplies video and audio parameters whatever
	 * the result code. A successful REQ_SNAPSHOT reopens local video and shows the preview.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == REQ_LOGIN){
			if(resultCode == RESULT_OK){ 
				mRoomName = intent.getStringExtra("roomName");
				mUserName = intent.getStringExtra("userName");
				if(mTvMeetingName != null){
					mTvMeetingName.setText(mRoomName);
				}
			} else if(resultCode == RESULT_LoginSuccess){

			} else if(resultCode == RESULT_CANCELED){
				exit();
			}
		} else if(requestCode == REQ_SETTING){
			vidEncWnd.setVideoParams();
			audio.setParams();
		} else if (resultCode == RESULT_OK && requestCode == REQ_SNAPSHOT) {
	    	// The checkbox is set on, and OPEN_CLOSE_VIDEO toggles the camera back after it was
	    	// closed for the capture.
	    	check_video_bottom.setChecked(true);
    		Bundle bundle = new Bundle();
    		Message msg = new Message();	
    		bundle.putString("CMD", "OPEN_CLOSE_VIDEO");
    		msg.setData(bundle);
    		mHandler.sendMessage(msg);
			// The preview layout and its listeners are inflated once and reused for later
			// snapshots.
			if (laySnapshot == null) {
				laySnapshot = (RelativeLayout) inflater.inflate(
						R.layout.view_snapshot, null);
				imageSnapshot = (ImageView) laySnapshot
						.findViewById(R.id.imageSnapshot);
				ImageView btnSend = (ImageView) laySnapshot
						.findViewById(R.id.button_snapshot_send);
				ImageView btnEwb = (ImageView) laySnapshot
						.findViewById(R.id.button_snapshot_ewb);
				ImageView btnCancel = (ImageView) laySnapshot
						.findViewById(R.id.button_snapshot_cancel);
				btnSend.setOnClickListener(snapshotListener);
				btnEwb.setOnClickListener(snapshotListener);
				btnCancel.setOnClickListener(snapshotListener);
			}

			Display currentDisplay = getWindowManager().getDefaultDisplay();
			int dw = currentDisplay.getWidth();
			int dh = currentDisplay.getHeight();

			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);

			// Downsampling factor is ceil(photo size / screen size) on each axis, applied only
			// when both exceed 1, using the larger. For example, 2592 x 1944 on a 1280 x 720
			// screen gives ceil(2.03) = 3 and ceil(2.7) = 3, so 3. A photo larger on only one axis
			// is decoded at full size.
			int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight / (float) dh);
			int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth / (float) dw);
			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}

			// The second pass decodes pixels with inSampleSize set; the first pass with
			// inJustDecodeBounds only filled outWidth and outHeight.
			bmpFactoryOptions.inJustDecodeBounds = false;
			bmpFactoryOptions.inScaled = true;
			Bitmap bmp = BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			imageSnapshot.setImageBitmap(bmp);
			mFrameTop.addView(laySnapshot);
	    }
	}

	/* 根据发言选框开始或停止语音，并清零录音音量 */
	private void speakStateChanged(boolean isMine) {
		// Follows the speak checkbox. Starting sets the status before starting capture, and
		// stopping ends capture before clearing the status. isMine tells SetStartVoice whether the
		// user or the server made the change. Audio is not touched when mUserStatus is null. The
		// outgoing meter is reset to 0 in both cases.
		Bundle bundle = new Bundle();
		Message msg = new Message();
		
		if(check_speak_bottom.isChecked()){
			if(mUserStatus != null){
				mUserStatus.SetStartVoice(1, isMine);
				if(audio != null){
					audio.startVoice();
				}
			}
		} else {
			if(mUserStatus != null){
				if(audio != null){
					audio.stopVoice();
				}
				mUserStatus.SetStartVoice(0, isMine);
			}
		}	
		bundle.putString("CMD", "RecorderVolumeData");
		bundle.putInt("VOLUME", 0);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Drag-and-tap state shared by onTouch, startDragView, dropView and the long-press runnable.
	 * mCounter counts presses, and isReleased and isMoved say whether the finger lifted or moved.
	 * bFloating is true while a drag is active, and viewPress is the panel under the finger.
	 */
	public int mCounter;
	public boolean isDown = false;
	public boolean isReleased;
	public boolean isMoved;
	public FrameLayout.LayoutParams params_floating = null;
	/**
	 * Set when, in a full-screen state, the camera panel itself is dragged instead of the
	 * placeholder; dropView clears it.
	 */
	private boolean bViewFloating = false;
	// 判断滑动开始
	public boolean bFloating = false;
	public View viewPress = null;
	private View viewDes = null;
	private View mViewFloating = null;
	
	
	public Runnable mLongPressRunnable;
	private FrameLayout frameSrc = null;
	private FrameLayout frameDes = null;
	
	/**
	 * Starts a drag for viewPress. In the camera full-screen state nothing happens. In the normal
	 * and multi-screen states, the floating params are centred on the finger and the placeholder
	 * is raised; e.g. rawX 400 with width_video 320 gives leftMargin 240. In the other full-screen
	 * states, only the camera panel moves directly, and only while its parent is mFrameTop.
	 */
	public void startDragView() {
		Log.d(TAG, "startDragView");
		if (viewPress != null) {
			if (mLayoutState == LS_MYVIDFULL) {
				
			} else if ((mLayoutState != LS_DECVIDFULL) && (mLayoutState != LS_DECVIDFULL2)
					&& (mLayoutState != LS_EWBFULL) && (mLayoutState != LS_SCREENINSCREEN)) {

				params_floating = mParamSet.fpm_floating();
				params_floating.leftMargin = mRawX - mParamSet.width_video / 2;
				params_floating.topMargin = mRawY - mParamSet.height_video / 2;
				m_SurfaceView.bringToFront();
				bFloating = true;
			} else if (((viewPress.getParent()).equals(mFrameTop))
					&& (viewPress == encodeView)) {
				params_floating = mParamSet.fpm_floating();
				params_floating.leftMargin = mRawX - mParamSet.width_video / 2;
				params_floating.topMargin = mRawY - mParamSet.height_video / 2;
				updateViewPosition(viewPress, params_floating);

				bFloating = true;
				bViewFloating = true;

			}
		}
	}

	/**
	 * Measures the view with no size limit, lays it out at its measured size and returns its
	 * drawing cache, which is the view's own cached bitmap rather than a copy.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * Applies new params only when the parent's class is exactly android.widget.FrameLayout. Views
	 * in any other parent, such as the two children of the LinearLayout lay_EwbScr, are left
	 * untouched.
	 */
	public void updateViewPosition(View view, FrameLayout.LayoutParams params) {
		if (view.getParent().getClass().getName()
				.equals("android.widget.FrameLayout")) {
			((FrameLayout) view.getParent()).updateViewLayout(view, params);
		}
	}

	/**
	 * Ends a drag by resetting z-order and hiding the placeholder. In the normal and multi-screen
	 * states, a drop on another panel swaps both panels' params and moves the slot map from
	 * m_index (where the press began) to the release slot. In full-screen states the dropped panel
	 * is enlarged in mLayoutFull. Any exception just clears the drag references so the next press
	 * starts clean.
	 */
	public void dropView() {
		try {
			if (viewPress.getClass().getName()
					.equals("android.view.SurfaceView")) {
				((SurfaceView) viewPress).setZOrderOnTop(false);
			} else {
				surfaceEwb.setZOrderOnTop(false);
			}
				m_SurfaceView.setVisibility(View.GONE);
			if ((mLayoutState != LS_DECVIDFULL)
					&& (mLayoutState != LS_DECVIDFULL2)
					&& (mLayoutState != LS_EWBFULL)
					&& (mLayoutState != LS_SCREENINSCREEN)) {
				if (viewPress != _destSurfaceView) {
					
					int index = mParamSet.FindInWhitchIndex(mRawX, mRawY);

					FrameLayout.LayoutParams Lp = mParamSet.fpm_ChangeAdress(
							viewPress, _destSurfaceView);
					FrameLayout.LayoutParams TargetLp = mParamSet
							.fpm_ChangeAdress(_destSurfaceView, viewPress);

					updateViewPosition(viewPress, Lp);
					updateViewPosition(_destSurfaceView, TargetLp);

					mParamSet.MoveInSufaceIndex(m_index, index);

				}
				
				/* 相机按钮移动到正确位置 */
				if ((viewPress == encodeView) || (_destSurfaceView == encodeView)) {
					// The switch-camera button is repositioned whenever the camera panel took part
					// in the swap.
					updateViewPosition(vidEncWnd.btnChangeCamara,
							mParamSet.fpm_sexiangtoubmp());
				}

				viewPress = null;
				_destSurfaceView = null;
			} else {
				if (!bViewFloating && (mViewFloating != null)) {

					Rect rectMin = new Rect();
					mViewFloating.getDrawingRect(rectMin);
					params_floating = (FrameLayout.LayoutParams) mViewFloating
							.getLayoutParams();
					rectMin.offsetTo(params_floating.leftMargin,
							params_floating.topMargin);

					// A drop inside the floating panel's rectangle swaps roles: the old floating
					// panel goes full size and the dragged panel takes its floating params.
					if (rectMin.contains(mRawX, mRawY)) {
						if (mViewFloating.getParent() != null)
							((ViewGroup) mViewFloating.getParent())
									.removeView(mViewFloating);
						mLayoutFull
								.addView(mViewFloating, mParamSet.fpm_match_parent());
						mViewFloating = viewPress;
						updateViewPosition(viewPress, params_floating);

					} else {
						if (viewPress.getParent() != null)
							((ViewGroup) viewPress.getParent())
									.removeView(viewPress);
						mLayoutFull.addView(viewPress, mParamSet.fpm_match_parent());
					}
					viewPress = null;
				} else {
					bViewFloating = false;
					
				}
			}
		} catch (Exception e) {
			viewPress = null;
			_destSurfaceView = null;
		}

	
	}
	
	/**
	 * Shows the switch-camera button on the camera panel for three seconds, cancelling any
	 * previous timer so the countdown restarts on each press. The button is added to the panel's
	 * parent. The TimerTask runs on the Timer's own thread, so it posts what=1 to timerHandler
	 * rather than touching the view.
	 */
	private void showCameraChange() {
		/* 本地视频上显示相机切换按钮 */
		if (vidEncWnd.btnChangeCamara == null)	// 相机按钮为空
			return;
		if (timer1 != null)	// timer任务不为空
			timer1.cancel();	
		timer1 = new Timer();
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				Message message = new Message();				
				message.what = 1;	
				timerHandler.sendMessage(message);				
			}
		};
		// In full-screen states the button is not shown and no task is scheduled.
		if ((mLayoutState == LS_DECVIDFULL)
				|| (mLayoutState == LS_DECVIDFULL2)
				|| (mLayoutState == LS_EWBFULL)
				|| (mLayoutState == LS_SCREENINSCREEN)) {
			return;
		}
		
		if (viewPress.equals(encodeView)) {		
			// 相机按钮父亲不为空
			if (vidEncWnd.btnChangeCamara.getParent() != null) {
				((FrameLayout) (vidEncWnd.btnChangeCamara.getParent()))
						.removeView(vidEncWnd.btnChangeCamara);
			}
			// 加载相机按钮
			((ViewGroup) viewPress.getParent()).addView(vidEncWnd.btnChangeCamara, mParamSet.fpm_sexiangtoubmp());
			vidEncWnd.btnChangeCamara.setVisibility(View.VISIBLE);
			vidEncWnd.btnChangeCamara.bringToFront();
		}
		// 延时3s执行
		timer1.schedule(task, 3000);
	}

	/**
	 * In any non-normal layout, each press shows mBtnNormal and restarts a three-second timer.
	 * timerHandler hides the button on message 2, so it stays up three seconds after the last
	 * press.
	 */
	public void showReturnNormal() {
		if (mLayoutState != LS_NORMAL) {
			if (timer2 != null) {
				timer2.cancel();
			}
			timer2 = new Timer();
			TimerTask task = new TimerTask() {
				
				public void run() {
					Message message = new Message();
					message.what = 2;
					timerHandler.sendMessage(message);
				}
			};
			mBtnNormal.setVisibility(View.VISIBLE);
			
			timer2.schedule(task, 3 * 1000);
		}
	}
	/**
	 * Longest gap in milliseconds between two presses that still counts as a double tap.
	 */
	private final int DOUBLE_CLICK_TIME = 500; 
	private long firClick = 0; 
	private long secClick = 0; 
	private long distanceTime = 0; 
	private int pressViewId = 0;
	
	/**
	 * Shared touch listener for the four panels. Touches on an inactive panel (camera off, decoder
	 * not open) return false, so they neither drag nor switch layouts. While one panel is being
	 * dragged, touches on any other are swallowed. ACTION_DOWN handles double taps and pressure
	 * drags, ACTION_MOVE moves the drag past the slop, and ACTION_UP resolves the drop target.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
        if (e.getAction() == MotionEvent.ACTION_CANCEL) 
        {
        	Log.d("onTouch", "ACTION_CANCEL");
        	return true;
        }
		if (v == encodeView)
			if (!vidEncWnd.mPreviewRunning)	// 相机没有启动
				return false;
		if (v == decodeView1) {
			if (mFlagAboveGingerbread2 && (render1 != null) && !render1.isUsed)
				return false;
			if (mFlagAboveGingerbread && (vidRender1 != null) && !vidRender1.isOpen())
				return false;
			if ((vidDecWnd1 != null) && !vidDecWnd1.isOpen())
				return false;
		} else if (v == decodeView2) {
			if (mFlagAboveGingerbread2 && (render2 != null) && !render2.isUsed)
				return false;
			if (mFlagAboveGingerbread && (vidRender2 != null) && !vidRender2.isOpen())
				return false;
			if ((vidDecWnd2 != null) && !vidDecWnd2.isOpen())
				return false;
		}
		
		if ((bFloating && (viewPress != v))){
			return true;
		} else {
			int displayAxisPosX = (int) e.getX();
			int displayAxisPosY = (int) e.getY();
			mRawX = (int) e.getRawX();
			mRawY = (int) e.getRawY();
			int old = mLayoutState;
		
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// Masking drops the pointer-index bits so the action can be compared with the base
			// action constants.
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				isDown = true;
				showReturnNormal();				// 显示恢复普通布局按钮
				mLastMotionX = displayAxisPosX;
				mLastMotionY = displayAxisPosY;
				// Raised on each press for mLongPressRunnable, which counts it back down.
				mCounter++;
				isReleased = false;
				isMoved = false;
				viewPress = v;
				pressViewId = v.getId();

                if (v.equals(encodeView) 	// 点击本地视频
                        && (vidEncWnd.btnChangeCamara.getVisibility() == View.GONE
                        || vidEncWnd.btnChangeCamara.getParent() == null)) {
                    showCameraChange();		// 显示相机切换按钮
                }

				// Slot where this press started; dropView moves the slot map entry from here.
				m_index = mParamSet.FindInWhitchIndex(mRawX, mRawY);
				
				Calendar myCalendar = Calendar.getInstance();  
				// A double tap is a press within 500 ms of the first one. secClick is fixed on
				// that second press, and the gap must exceed 50 ms. For example, presses at 1000
				// ms and 1300 ms give 300 and switch layouts; a second press at 1030 ms gives 30,
				// which only resets both times.
				if( (firClick != 0) && (myCalendar.getTimeInMillis()-firClick) <= DOUBLE_CLICK_TIME){
					if(secClick == 0){
						secClick = myCalendar.getTimeInMillis(); 
						distanceTime = secClick - firClick;
					}
					/* 双击屏幕切换全屏 */
					if (distanceTime > 50 && distanceTime < DOUBLE_CLICK_TIME){
						isDown = false;
						isReleased = true;
						old = mLayoutState;	// 上一次布局索引
						// Each panel toggles its own full-screen state. Decoders enlarge only
						// while their renderer is active, and the whiteboard does not enlarge
						// while it is being edited.
						switch (v.getId()) {
							case ID_SCREEN:
								if (mLayoutState == LS_EWBFULL) {
									mLayoutState = LS_NORMAL;
								} else {
									mLayoutState = LS_EWBFULL;
								}
								break;
							case ID_EWB:
							case ID_EWBLAYOUT: 
								if (!surfaceEwb.getIsEdit()) {	// 双击正在编辑的画板无效
									if (mLayoutState == LS_EWBFULL) {
										mLayoutState = LS_NORMAL;
									} else {
										mLayoutState = LS_EWBFULL;
									}
								}
								break;
							case ID_ENCODE:
								if (mLayoutState == LS_MYVIDFULL) {
									mLayoutState = LS_NORMAL;
								} else if (vidEncWnd.mPreviewRunning) {
									mLayoutState = LS_MYVIDFULL;
								}
								break;
							case ID_DECODE:
								if (mLayoutState == LS_DECVIDFULL) {
									mLayoutState = LS_NORMAL;
								} else if ((mFlagAboveGingerbread2 && (render1 != null) && render1.isUsed)
										|| (mFlagAboveGingerbread && (vidRender1 != null) && vidRender1.isOpen())
										|| ((vidDecWnd1 != null) && vidDecWnd1.isOpen())) {
									mLayoutState = LS_DECVIDFULL;
								}
								break;
							case ID_DECODE2:
								if (mLayoutState == LS_DECVIDFULL2) {
									mLayoutState = LS_NORMAL;
								} else if ((mFlagAboveGingerbread2 && (render2 != null) && render2.isUsed)
										|| (mFlagAboveGingerbread && (vidRender2 != null) && vidRender2.isOpen())
										|| ((vidDecWnd2 != null) && vidDecWnd2.isOpen())) {
									mLayoutState = LS_DECVIDFULL2;
								}
								break;
						}
						ClearCamara(viewPress);
						// CMD_LAYOUT is posted only when the state changed, and refreshUI then
						// runs from the handler.
						if(old != mLayoutState){	// 布局有变化时刷新
							bundle.putString("CMD", "CMD_LAYOUT");	// 屏布局指令
							bundle.putInt("ID", v.getId());			// 屏索引
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
						firClick = 0;           
						secClick = 0;           
					} else  { // 间隔超出区间             
						firClick = 0;           
						secClick = 0;           
					} 
				} else { // firClick == 0 || 超出 DOUBLE_CLICK_TIME       
					// A single press is remembered as the first tap. From API 16, a press with
					// pressure above 0.13 starts a drag at once; older platforms start it on the
					// first move past the slop instead.
					firClick = myCalendar.getTimeInMillis();                
					distanceTime = 0; 
					/* 按压力度足够时开始拖动屏幕 */
					if((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) &&  (e.getPressure() > 0.13))
					{
						startDragView();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:			
				// A move counts only past TOUCH_SLOP on either axis. With a press at x = 100, a
				// move to 115 returns false, while a move to 125 starts or continues the drag and
				// cancels any pending double tap.
				if(isDown && ((Math.abs(mLastMotionX - displayAxisPosX) > TOUCH_SLOP) 
						|| (Math.abs(mLastMotionY - displayAxisPosY) > TOUCH_SLOP))){
					secClick = 0;           
					firClick = 0;
					if (bFloating == true) {	// 拖动屏
						// In the normal and multi-screen states the placeholder follows the
						// finger, offset by a quarter of the video size; in full-screen states the
						// panel itself moves with params_floating.
						params_floating.leftMargin = mRawX - mParamSet.width_video / 2;
						params_floating.topMargin = mRawY - mParamSet.height_video / 2;
						if ((mLayoutState != LS_DECVIDFULL) && (mLayoutState != LS_DECVIDFULL2)
								&& (mLayoutState != LS_EWBFULL)	&& (mLayoutState != LS_SCREENINSCREEN)) {
							m_SurfaceView.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams params = mParamSet.fpm_moving_video();
							params.leftMargin = mRawX - mParamSet.width_video / 2 / 2;
							params.topMargin = mRawY - mParamSet.height_video / 2 / 2;
							updateViewPosition(m_SurfaceView, params);
						} else {
							updateViewPosition(viewPress, params_floating);
						}
					} else {
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
							startDragView();
					}
					ClearCamara(viewPress);
					isMoved = true;
				} else return false;
				break;
			// On lift, the release slot is mapped to its panel, which becomes the drop target; if
			// no panel is there the target is null. dropView runs only if a drag was active.
			case MotionEvent.ACTION_UP:
				isReleased = true;
				if (isDown == true) {
					isDown = false;
					mRawX = (int) e.getRawX();	// 手指离开屏幕的X位置
					mRawY = (int) e.getRawY();	// 手指离开屏幕的Y位置

					isMoved = false;
					int index = mParamSet.FindInWhitchIndex(mRawX, mRawY);
					int viewId = mParamSet.getSufaceIndex(index);

					/////////////// <屏切换> ////////////////
					switch (viewId) {
					case ID_EWB:
					case ID_EWBLAYOUT:
						_destSurfaceView = lay_EwbScr;
						break;	
					case ID_ENCODE:
						_destSurfaceView = encodeView;
						break;
					case ID_DECODE:
						_destSurfaceView = decodeView1;
						break;
					case ID_DECODE2:
						_destSurfaceView = decodeView2;
						break;
					default:
						_destSurfaceView = null;
						break;
					}
					////////////// </屏切换> ////////////////

					if (bFloating == true) {	// 拖动屏
						// 拖动结束，屏更换位置
						dropView();
						bFloating = false;
					}
				}
				break;
			}
		}
		// All remaining events are consumed.
		return true;
	}

	/**
	 * Shows or hides the chat panel with its animation and keeps mbExpand in step; showing it also
	 * hides the one-line chat preview in the bottom bar.
	 */
	private void expandChatView(Boolean bExpand)
	{
		if(bExpand){
			mbExpand = true;
			mBtnChatText.setBackgroundResource(R.drawable.button_toolbar_chattext);
			lay_chatText.setVisibility(View.VISIBLE);
			lay_chatText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_in));
			if(mBottomLayChat.getVisibility() == View.VISIBLE)
				mBottomLayChat.setVisibility(View.GONE);
		} else {
			mbExpand = false;
			lay_chatText.setVisibility(View.GONE);
			lay_chatText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_out));	
		}
	}
	/**
	 * Collapses the chat panel and hides the user list; called whenever a multi-screen or
	 * full-screen layout takes over the top area.
	 */
	public void initTopWindow()
	{
		if (mbExpand)
		{
			mbExpand = false;
			lay_chatText.setVisibility(View.GONE);
			lay_chatText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_out));
		}
		if ((mLayUserList != null) && (mLayoutTop.isShown()))
		{
			mLayUserList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on the UI thread and receives the timer messages: 1 hides the switch-camera button and
	 * 2 hides the return-to-normal button, each also cancelling and dropping its timer.
	 */
	Handler timerHandler = new Handler()
	{  			
		public void handleMessage(Message msg)
		{ 
			switch(msg.what){ 
				case 1:{	// 三秒后隐藏相机切换按钮
					if(vidEncWnd.btnChangeCamara.getVisibility() == View.VISIBLE){
						vidEncWnd.btnChangeCamara.setVisibility(View.GONE);	
						if (timer1 != null) {
							timer1.cancel();
							timer1 = null;
						}
					}
					break;
				}
				case 2:{
					if(mBtnNormal.getVisibility() == View.VISIBLE){
						mBtnNormal.setVisibility(View.GONE);	
						if (timer2 != null) {
							timer2.cancel();
							timer2 = null;
						}
					}
					break;
				}
				default: 
					break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * timer1 hides the camera button and timer2 the return button.
	 */
	Timer timer1 = null,
			timer2 = null,
			timer3 = null;
	
	private View.OnClickListener expandListener = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			expandChatView(!mbExpand);
		}
	};

	private View.OnClickListener sendTextListener = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			sendText();
		}
	};


	/**
	 * Handler for every CMD message. Volume commands update the meters directly, clamping values
	 * above 100, e.g. 130 shows as 100. Every command, volume ones included, is then passed on to
	 * HandleStatusMessage.
	 */
	public class MainHandler extends Handler 
	{
		
		public MainHandler() 
		{
		}

		public MainHandler(Looper L) 
		{
			super(L);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle tBundle = msg.getData();
			String tCmd = tBundle.getString("CMD");
			if (tCmd == "PlayVolumeData")
			{
				int volume = tBundle.getInt("VOLUME");
				volume = ((volume > 100) ? 100 : volume);
				mPbVolumeIn.setProgress(volume);
			}
			else if (tCmd == "RecorderVolumeData")
			{
				int volume = tBundle.getInt("VOLUME");
				volume = ((volume > 100) ? 100 : volume);
				mPbVolumeOut.setProgress(volume);

			}
			HandleStatusMessage(tCmd, msg);
		}
	}

	/**
	 * Creates the adapter on first use and after that only notifies it of changes. The online
	 * count is formatted into an HTML string resource using the adapter's item count.
	 */
	private void updateUserList() 
	{
		if (mUserListView.getAdapter() == null)
		{
			UserListAdapter adapter = new UserListAdapter(this, mUserList);
			mUserListView.setAdapter(adapter);
		}
		else
		{
			mUserListView.setVisibility(View.GONE);
			((UserListAdapter)mUserListView.getAdapter()).notifyDataSetChanged();
			mUserListView.setVisibility(View.VISIBLE);
		}
		String strOnline = getString(R.string.count_online);
		Spanned textspan = Html.fromHtml(String.format(strOnline,((UserListAdapter)mUserListView.getAdapter()).getCount()));	
		mCountOnline.setText(textspan);
	}

	
	/**
	 * Only the two non-GL paths get an explicit refresh after a cast change; index 0 or 1 picks
	 * the decoder, and other values do nothing.
	 */
	private void notifyVideoCast(int index)
	{
		if (mFlagAboveGingerbread2 == false)
		{
			if (mFlagAboveGingerbread)
			{
				if(index == 0){
					vidRender1.refresh();
				}
				else if (index == 1) {
					vidRender2.refresh();
				}
			} 
			else
			{
				if(index == 0){
					vidDecWnd1.refresh();
				} else if (index == 1) {
					vidDecWnd2.refresh();
				}
			}
		}
	}
    
	/**
	 * Applies mLayoutState to the panels. In P2P mode only the camera and first decoder are used,
	 * and any other state becomes their two-screen layout. In meeting mode, LS_TWOSCREENS reuses
	 * viewPress and viewDes when both are set, and LS_THREESCREENS always rebuilds with the
	 * camera, decoder 1 and whiteboard. layoutTwoScreens sets the state to LS_TWOSCREENS, so in
	 * P2P the normal state does not survive a refresh.
	 */
	private void refreshUI()
	{
		if(mode == MODE_P2P)
		{
			switch(mLayoutState)
			{
			case LS_MYVIDFULL:
				layoutViewFullScreen(encodeView);
				break;
			case LS_DECVIDFULL:
				layoutViewFullScreen(decodeView1);
				break;
			case LS_NORMAL:
			default:
				layoutTwoScreens(encodeView, decodeView1);
				break;
			}
		}
		else
		{
			switch(mLayoutState)
			{
			case LS_NORMAL:
				layoutNormal();
				break;
			case LS_EWBFULL:
				layoutViewFullScreen(lay_EwbScr);
				break;
			case LS_MYVIDFULL:
				layoutViewFullScreen(encodeView);
				break;
			case LS_DECVIDFULL:
				layoutViewFullScreen(decodeView1);
				break;
			case LS_DECVIDFULL2:
				layoutViewFullScreen(decodeView2);
				break;
			case LS_TWOSCREENS:
                if ( (viewPress != null) && (viewDes != null) )
                {
                    layoutTwoScreens(viewPress, viewDes);
                    break;
                }
                layoutTwoScreens(decodeView1, lay_EwbScr);
				break;
			case LS_THREESCREENS:
				layoutThreeScreens(encodeView, decodeView1, lay_EwbScr);
				break;
			case LS_FOURSCREENS:
				layoutFourScreens();
				break;
			default:
				layoutNormal();
				break;
			}
		}
	}
	
	/**
	 * Restores the default arrangement. The slot order is reset, the top area returns to its
	 * normal size, the whiteboard goes top right, and the toolbar button and bottom bar come back.
	 * The camera goes bottom-left, decoder 1 top-left and decoder 2 centre-left, and the overlays
	 * are re-parented onto mLayoutTop. mLayoutState is left to the caller.
	 */
	public void layoutNormal() {
		if (vidEncWnd.btnChangeCamara.getParent() != null) {
			((FrameLayout) vidEncWnd.btnChangeCamara.getParent()).removeView(vidEncWnd.btnChangeCamara);
		}

		FrameLayout.LayoutParams params = null;

		m_fenpinarray.clear();
		m_fenpinarray.add(ID_DECODE);
		m_fenpinarray.add(ID_DECODE2);
		m_fenpinarray.add(ID_ENCODE);
		m_fenpinarray.add(ID_EWB);
		
		updateViewPosition(mLayoutTop, mParamSet.fpm_top());
		
		if (m_fenpinarray != null && m_fenpinarray.size() > 0) {
			mParamSet.InitIndex(m_fenpinarray);
		}

		encodeView.setZOrderOnTop(false);
		
		params = mParamSet.fpm_top_right();
		updateViewPosition(lay_EwbScr, params);
		
		mButtonToolBar.setVisibility(View.VISIBLE);
		
		// Removing and then adding the bottom area works whether a full-screen or split layout
		// removed it or it is still attached.
		if (mLayoutBottom.getParent() != null){
			((ViewGroup) mLayoutBottom.getParent()).removeView(mLayoutBottom);
		}
		params = mParamSet.fpm_bottom();
		mLayoutMain.addView(mLayoutBottom, params);		
		
		params = mParamSet.fpm_video();
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		updateViewPosition(encodeView, params);

		if (m_SurfaceView.getParent() != null)
			((ViewGroup) m_SurfaceView.getParent()).removeView(m_SurfaceView);

		params = mParamSet.fpm_moving_video();
		m_SurfaceView.setVisibility(View.GONE);
		mLayoutTop.addView(m_SurfaceView, params);
		params = mParamSet.fpm_video();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		updateViewPosition(decodeView1, params);
		
		params = mParamSet.fpm_video();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		updateViewPosition(decodeView2, params);
		
		if (lay_Notepad.getParent() != null && !lay_Notepad.getParent().equals(mLayoutTop))
			((ViewGroup) lay_Notepad.getParent()).removeView(lay_Notepad);
		if (lay_Notepad.getParent() == null)
			mLayoutTop.addView(lay_Notepad, mParamSet.fpm_top_right());

		if (lay_chatText.getParent() != null && !lay_chatText.getParent().equals(mLayoutTop))
			((ViewGroup) lay_chatText.getParent()).removeView(lay_chatText);
		if (lay_chatText.getParent() == null)
			mLayoutTop.addView(lay_chatText, mParamSet.fpm_top_right());

		if (mLayUserList.getParent() != null && !mLayUserList.getParent().equals(mLayoutTop))
			((ViewGroup) mLayUserList.getParent()).removeView(mLayUserList);
		if (mLayUserList.getParent() == null)
			mLayoutTop.addView(mLayUserList, mParamSet.fpm_top_right());

		// The theme background marks the normal layout; full-screen and split layouts switch it to
		// black.
		mLayoutTop.setBackgroundColor(getResources().getColor(R.color.color_theme_bkg));
	}

	/////////////////////////////////////////////
	private void floatingView(View floatView) {
	}

	/* 浮动显示恢复普通布局按钮 */
	private void floatNomalButton() {
		// Only meeting mode gets the floating return button, which is re-parented onto mFrameTop
		// at the top right.
		if (mode != MODE_P2P) {
			if (mBtnNormal.getParent() != null) {
				((ViewGroup) mBtnNormal.getParent()).removeView(mBtnNormal);
			}
			mFrameTop.addView(mBtnNormal, mParamSet.fpm_rightTop_return());
		}
	}

	
	/**
	 * Enlarges one panel over the whole top area. The slot list becomes that one id, every other
	 * panel in m_Viewarray shrinks to the minimized size, the bottom area and toolbar button go
	 * away, and the background turns black.
	 */
	public void layoutViewFullScreen(View view) {
		m_fenpinarray.clear();
		m_fenpinarray.add(view.getId());
		mParamSet.InitIndex(m_fenpinarray);
		// The top area can take the whole window because the bottom area is removed below.
		updateViewPosition(mLayoutTop, mParamSet.fpm_match_parent());
		
		
		mButtonToolBar.setVisibility(View.GONE);
		
		if (mLayoutBottom.getParent() != null){
			((ViewGroup) mLayoutBottom.getParent()).removeView(mLayoutBottom);
		}	
		
		for (int i = 0; i < m_Viewarray.size(); i++) {
			if (view == m_Viewarray.get(i)) {
				updateViewPosition(view, mParamSet.fpm_match_parent());
			} else {
				updateViewPosition(m_Viewarray.get(i), mParamSet.fpm_minEncVideo());
			}
		}
		floatNomalButton();
		initTopWindow();
		mLayoutTop.setBackgroundColor(getResources().getColor(R.color.black));
	}


	/**
	 * Splits the top area between two panels, left and right in argument order, shrinks every
	 * other panel and sets LS_TWOSCREENS itself.
	 */
	public void layoutTwoScreens(View viewLeft, View viewRight) {
		mLayoutState = LS_TWOSCREENS;
		updateViewPosition(mLayoutTop, mParamSet.fpm_match_parent());
		m_fenpinarray.clear();
		m_fenpinarray.add(viewLeft.getId());
		m_fenpinarray.add(viewRight.getId());
		mParamSet.InitIndex(m_fenpinarray);
		
		mButtonToolBar.setVisibility(View.GONE);
		
		if (mLayoutBottom.getParent() != null){
			((ViewGroup) mLayoutBottom.getParent()).removeView(mLayoutBottom);
		}
		
		updateViewPosition(viewLeft, mParamSet.fpm_twolay_left());
		updateViewPosition(viewRight, mParamSet.fpm_twolay_right());

        if (viewLeft != null && viewRight != null
                && viewLeft != encodeView && viewRight != encodeView)
            updateViewPosition(encodeView, mParamSet.fpm_minEncVideo());
		
		/* 给剩余的布局设置层 */
		for (int i = 0; i < m_Viewarray.size(); i++) {

            if (viewLeft != m_Viewarray.get(i) && viewRight != m_Viewarray.get(i)) {
				updateViewPosition(m_Viewarray.get(i), mParamSet.fpm_minEncVideo());
			}
		}
		
        if 	( (viewLeft != lay_EwbScr) && (viewRight != lay_EwbScr) 	)
            updateViewPosition( lay_EwbScr, mParamSet.fpm_minEncVideo() );
        
		initTopWindow();
		mLayoutTop.setBackgroundColor(getResources().getColor(R.color.black));
	}


	
	/**
	 * Three-panel layout, with the first two arguments stacked on the left and the third on the
	 * right; it sets LS_THREESCREENS and shrinks the remaining panel.
	 */
	public void layoutThreeScreens(View viewLeftTop, View viewLeftBottm, View viewRight) {
		mLayoutState = LS_THREESCREENS;
		updateViewPosition(mLayoutTop, mParamSet.fpm_match_parent());
		m_fenpinarray.clear();
		m_fenpinarray.add(viewLeftTop.getId());
		m_fenpinarray.add(viewLeftBottm.getId());
		m_fenpinarray.add(viewRight.getId());
		mParamSet.InitIndex(m_fenpinarray);
	
		updateViewPosition(viewLeftTop, mParamSet.fpm_threelay_left_top());
		updateViewPosition(viewLeftBottm, mParamSet.fpm_threelay_left_bottom());
		updateViewPosition(viewRight, mParamSet.fpm_threelay_right());
		
		mButtonToolBar.setVisibility(View.GONE);
		
		if (mLayoutBottom.getParent() != null){
			((ViewGroup) mLayoutBottom.getParent()).removeView(mLayoutBottom);
		}
		
        if (viewLeftTop != null && viewLeftBottm != null && viewRight != null
                && viewLeftTop != encodeView && viewLeftBottm != encodeView && viewRight != encodeView)
            updateViewPosition(encodeView, mParamSet.fpm_minEncVideo());
   
        /* 给剩余的布局设置层 */
        for (int i = 0; i < m_Viewarray.size(); i++)
        {
            if ( (viewLeftTop != m_Viewarray.get(i)) && (viewLeftBottm != m_Viewarray.get(i)) && (viewRight != m_Viewarray.get(i)) )
            {
                updateViewPosition(m_Viewarray.get(i), mParamSet.fpm_minEncVideo());
            }
        }
        
        if 	( (viewLeftTop != lay_EwbScr) && (viewRight != lay_EwbScr) && (viewLeftBottm != lay_EwbScr) )
            updateViewPosition( lay_EwbScr, mParamSet.fpm_minEncVideo() );
		
		initTopWindow();
		mLayoutTop.setBackgroundColor(getResources().getColor(R.color.black));
	}
	
	/**
	 * Four-panel layout with fixed quadrants: decoder 1 top-left, camera top-right, decoder 2
	 * bottom-left, whiteboard bottom-right. The slot map comes from the current m_fenpinarray, so
	 * callers fill it first; an empty list leaves the old map in place.
	 */
	public void layoutFourScreens() {
		mLayoutState = LS_FOURSCREENS;
		updateViewPosition(mLayoutTop, mParamSet.fpm_match_parent());
		if (m_fenpinarray != null && m_fenpinarray.size() > 0) {
			mParamSet.InitIndex(m_fenpinarray);
		}
		
		mButtonToolBar.setVisibility(View.GONE);
		
		if (mLayoutBottom.getParent() != null){
			((ViewGroup) mLayoutBottom.getParent()).removeView(mLayoutBottom);
		}
		
		FrameLayout.LayoutParams params = null;
		params = mParamSet.fpm_fourlay_screen();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		updateViewPosition(decodeView1, params);
		
		params = mParamSet.fpm_fourlay_screen();
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		updateViewPosition(encodeView, params);

		params = mParamSet.fpm_fourlay_screen();
		params.gravity = Gravity.LEFT | Gravity.BOTTOM;
		updateViewPosition(decodeView2, params);

		params = mParamSet.fpm_fourlay_screen();
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		updateViewPosition(lay_EwbScr, params);
		initTopWindow();
		mLayoutTop.setBackgroundColor(getResources().getColor(R.color.black));
	}
	
	
	// viewBack 铺满整个区域
	public void layoutInScreen(View viewIn, View viewBack) {
		// Fills the area with viewBack, first raising it with setZOrderOnTop when it is a plain
		// SurfaceView or when viewPress has the named GL surface class.
		if (viewBack.getClass().getName().equals("android.view.SurfaceView") || (viewPress.getClass().getName()
						.equals("com.liveuc.android.ActiveMeeting7.DrawGLSurfaceView")) ) {
			((SurfaceView) viewBack).setZOrderOnTop(true);
		}
		FrameLayout.LayoutParams params = mParamSet.fpm_match_parent();
		updateViewPosition(viewBack, params);
		floatingView(viewIn);
	}

	/////////////////////////////////////////////
	public static String getVersionInfo() {
		// Device model and app version separated by a space; a null versionName is appended as the
		// text "null".
		return new StringBuffer().append(Build.MODEL).append(" ")
				.append(versionName).toString();
	}
	
	/**
	 * Drops empty or negative-length voice packets and anything that arrives before the audio
	 * object exists.
	 */
	public static void callbackVocData(byte[] data, int nLen){
		if(nLen > 0 && audio != null){
			audio.playBuffer(data,nLen);
		}
	}
	
	/**
	 * Handles a shared-screen frame of sizeX by sizeY at two bytes per pixel. When the buffer
	 * already has that size, its contents are copied into the window's bitmap under the bitmap's
	 * lock. Otherwise, including on the first call, a buffer of the new size is allocated and
	 * registered with nativeSetVideoBuffer under index 2, and this frame is not drawn; e.g. 640 x
	 * 480 needs 614400 bytes.
	 */
	public static void callbackScrData(int sizeX, int sizeY){
		if (screenDecWnd != null){
			screenDecWnd.SetBitmapSize(sizeX, sizeY);
			if((bmpBufferScreen != null) && (mPixelScreen.length == sizeX * sizeY * 2)){
				try{
					synchronized (screenDecWnd.VideoBit) {
						bmpBufferScreen.position(0);
						screenDecWnd.VideoBit.copyPixelsFromBuffer(bmpBufferScreen);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "screen size Changed");
				mPixelScreen = new byte[sizeX * sizeY * 2];
				bmpBufferScreen = ByteBuffer.wrap(mPixelScreen);
				nativeSetVideoBuffer(mPixelScreen, sizeX, sizeY, 2);	
			}
		}
	}
	
    /**
     * Handles a decoded frame for decoder 0 or 1. On the GL path the renderer's flag is cleared
     * and a redraw requested. On the VideoRender path only size changes are passed on. The bitmap
     * path repeats the size-check-or-reallocate logic of callbackScrData, using mPixelVideo for
     * decoder 0 and mPixelVideo1 for decoder 1, each registered under its own index.
     */
    public static void callbackVideoData(int sizeX, int sizeY, int nIndex)
    {
        if (mFlagAboveGingerbread2)
        {
        	if(nIndex == 0){
        		render1.SetIsOpen(false);
        		((DrawGLSurfaceView)decodeView1).requestRender();
        		if(vidRender1 == null){
        			return;
        		} else if((sizeX != vidRender1.getWidth()) || (sizeY != vidRender1.getHeight())) {
        			vidRender1.setVideoSize(sizeX, sizeY);
        		}
        	}
        	if ((mFlagDecode2) && (nIndex == 1)){
        		render2.SetIsOpen(false);
        		((DrawGLSurfaceView)decodeView2).requestRender();
        		if(vidRender2 != null)
        			if((sizeX != vidRender2.getWidth()) || (sizeY != vidRender2.getHeight()))
        				vidRender2.setVideoSize(sizeX, sizeY);
        	}
        }
        else if (mFlagAboveGingerbread)
        {
        	if(nIndex == 0){
        		if(vidRender1 == null){
        			return;
        		} else if((sizeX != vidRender1.getWidth()) || (sizeY != vidRender1.getHeight())) {
        			vidRender1.setVideoSize(sizeX, sizeY);
        		}
        	}
      
        	if ((mFlagDecode2) && (nIndex == 1)){
        		if(vidRender2 != null)
        			if((sizeX != vidRender2.getWidth()) || (sizeY != vidRender2.getHeight()))
        				vidRender2.setVideoSize(sizeX, sizeY);
        	}
        } else {
        	if(nIndex == 0){
        		if(vidDecWnd1 == null){
        			return;
        		}
        		vidDecWnd1.SetBitmapSize(sizeX, sizeY);
        		if((bmpBufferVideo != null) && (mPixelVideo.length == sizeX * sizeY * 2))
        		{
        			synchronized (vidDecWnd1.VideoBit) {
					bmpBufferVideo.position(0);
					vidDecWnd1.VideoBit.copyPixelsFromBuffer(bmpBufferVideo);
				}
			} else {
				Log.i(TAG, "callbackVideoData size is Changed, " +
						"sizeX = " + sizeX + ", sizeY = " + sizeY + ", index = " + nIndex);
				mPixelVideo = new byte[sizeX * sizeY * 2];
				bmpBufferVideo = ByteBuffer.wrap(mPixelVideo);
				nativeSetVideoBuffer(mPixelVideo, sizeX, sizeY, nIndex);
			}
		}
				
			if ((mFlagDecode2) && (nIndex == 1)){		
				if(vidDecWnd2 != null){
					vidDecWnd2.SetBitmapSize(sizeX, sizeY);
					if((bmpBufferVideo1 != null) && (mPixelVideo1.length == sizeX * sizeY * 2)){
						synchronized (vidDecWnd2.VideoBit) {
							bmpBufferVideo1.position(0);
							vidDecWnd2.VideoBit.copyPixelsFromBuffer(bmpBufferVideo1);
						}
					} else {
						Log.i(TAG, "callbackVideoData size is Changed, " +
								"sizeX = " + sizeX + ", sizeY = " + sizeY + ", index = " + nIndex);
						mPixelVideo1 = new byte[sizeX * sizeY * 2];
						bmpBufferVideo1 = ByteBuffer.wrap(mPixelVideo1);
						nativeSetVideoBuffer(mPixelVideo1, sizeX, sizeY, nIndex);	
					}
				}
			}
		}	
	}
	
	/**
	 * EWBPage hands the raw whiteboard data to surfaceEwb. EWBFileDown carries a 4-byte
	 * little-endian name length, the name bytes and one type byte; e.g. a length of 5 for "a.jpg"
	 * puts the type at offset 9. Type 0 posts a download-finished toast, type 4 opens the JPEG on
	 * the whiteboard at once, and other types are ignored.
	 */
	public static void callbackEWBData(byte[] lpData, int nLen, int status) {
		Message tMsg = new Message();
		Bundle tBundle = new Bundle();
		boolean bPut = false;
		if(status == CNTS_EWBPage){	
			if(surfaceEwb != null){
				try {
					surfaceEwb.onRcvRawData(lpData, nLen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("debug", "surfaceEwb = null");
			}
		} else if (status == CNTS_EWBFileDown) {
			int nOff = 0;
			byte[] temp = new byte[4];
			System.arraycopy(lpData, nOff, temp, 0, 4);
			nOff += 4;
			int len = UDPServer.toIntegerLE(temp);
			temp = new byte[len];
			System.arraycopy(lpData, nOff, temp, 0, len);
			nOff += len;
			// The name is decoded with the platform default charset.
			String filename = new String(temp);
			int nType = lpData[nOff++];
			Log.d(TAG, "file download finish, file:" + filename + ", type:" + nType);
			if (nType == 0) {
				sendFileName = filename;
				tBundle.putString("CMD", "NOTIFY_DownloadFile_Finish");
				bPut = true;
			} else if (nType == 4) {
				surfaceEwb.ViewJpgFile(filename, true);
			}
		}
		if (bPut) {
			tMsg.setData(tBundle);
			mHandler.sendMessage(tMsg);
		}
	}
	
	/**
	 * Marks the chosen GL renderer as closed and asks its surface to redraw; indexes other than 0
	 * and 1 are ignored.
	 */
	public static void Callbackopengl(int index){	
		if(index == 0){
			render1.setOpen(false);
			((DrawGLSurfaceView)decodeView1).requestRender();	
		}else if(index == 1){
			render2.setOpen(false);
			((DrawGLSurfaceView)decodeView2).requestRender();	
		}
	}
	
	
	/**
	 * Main status entry point; each status code picks a payload parser. Most results become one
	 * Message whose Bundle names a CMD and whose obj carries any parsed object. It is posted to
	 * mHandler at the end so HandleStatusMessage runs on the UI thread. Whiteboard pages, user
	 * status and room status are applied directly on the calling thread instead.
	 */
	public static void callbackStatus(byte[] lpData, int nLen, int status) {
		Log.d("ActiveMeeting7","callbackstatus  datalen=" + nLen + ", Status=" + status);
		Message tMsg = new Message();
		Bundle tBundle = new Bundle();
		boolean bPut = false;
		if (status == CNTS_LoginInit) {
			tBundle.putString("CMD", "LoginSuccess");
			byte[] c = new byte[4];
			System.arraycopy(lpData, 0, c, 0, 4);
			// The first 4 bytes, little-endian, are this client's user id, e.g. bytes 42, 0, 0, 0
			// give 42.
			UserStatus.mMyUserID = UDPServer.toIntegerLE(c);	
			bPut = true;
			
			// LoginActivity is told separately through its own handler, in addition to the
			// LoginSuccess command posted here.
			Message msg = new Message();	
	 		msg.what = NOTIFY_LoginSuccess;
 			LoginActivity.myHandler.sendMessage(msg);			
		} else if (status == CNTS_LoginFailed) {
			// Before the first login, the error byte goes to LoginActivity in a Bundle with no
			// CMD. After it, the failure becomes ReLoginFailure, and the byte is kept in
			// nErrorCode when the payload is not empty.
			if(isLogined == false){
		 		Message msg = new Message();	
		 		msg.what = NOTIFY_LoginFailed;
		 		tBundle.putInt("ERRORCODE", lpData[0]);
	 			msg.setData(tBundle);
	 			LoginActivity.myHandler.sendMessage(msg);
			} else {
				tBundle.putString("CMD", "ReLoginFailure");
				if(nLen > 0)
					nErrorCode = lpData[0];
				Log.d("ActiveMeeting7", "LoginFailure  ErrorCode=" + nErrorCode);
				bPut = true;
			}
		} else if (status == CNTS_KICKOUT) {
			tBundle.putString("CMD", "NotifyKickout");
			bPut = true;
		} else if (status == CNTS_StartVoice) {
			Log.d(TAG, "CNTS_StartVoice");
			tBundle.putString("CMD", "StartVoice");
			bPut = true;
		} else if (status == CNTS_StopVoice ) {
			tBundle.putString("CMD", "StopVoice");
			bPut = true;
		} else if (status == CNTS_EWBPage) {	
			if(surfaceEwb != null) {
				try {
					surfaceEwb.onRcvRawData(lpData, nLen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("debug", "surfaceEwb = null");
			}
		} else if ( status == CNTS_ScreenCast ) {
			// A 4-byte little-endian flag boxed into msg.obj as an Integer; 1 shows the shared
			// screen and anything else the whiteboard.
			byte[] temp = new byte[4];
			System.arraycopy(lpData, 0, temp, 0, 4);
			int bSet = UDPServer.toIntegerLE(temp);
			tMsg.obj = bSet;
			tBundle.putString("CMD", "CNTS_ScreenCast");
			bPut = true;
		} else if ( status == CNTS_EWBFileDown) {
			// Same layout and handling as the EWBFileDown case in callbackEWBData.
			int nOff = 0;
			byte temp[] = new byte[4];
			System.arraycopy(lpData, nOff, temp, 0, 4);
			nOff += 4;
			int len = UDPServer.toIntegerLE(temp);
			temp = new byte[len];
			System.arraycopy(lpData, nOff, temp, 0, len);
			nOff += len;
			String filename = new String(temp);
			int nType = lpData[nOff++];
			Log.d(TAG, "file download finish, file:" + filename + ", type:" +nType);
			if (nType == 0) {
				sendFileName = filename;
				tBundle.putString("CMD", "NOTIFY_DownloadFile_Finish");
				bPut = true;	
			} else if (nType == 4) {
				surfaceEwb.ViewJpgFile(filename, true);
			}
		} else if ( status == CNTS_UserStatus) {
			if (mUserStatus != null)
				mUserStatus.OnSetUserStatus(lpData, nLen);				
		} else if (status == CNTS_ClassStatus) {
			if (mUserStatus != null)
				mUserStatus.OnSetRoomStatus(lpData, nLen);	
		} else if ( status == CNTS_HtmlText) {
			// The whole payload is decoded with the default charset and appended to the chat
			// history, which NotifyWebChat then shows.
			rcvText = new String(lpData);
			mStrRcvText += rcvText;
			tBundle.putString("CMD", "NotifyWebChat");
			bPut = true;
		} else if (status == CNTS_RoomList) {	
			// The room list is parsed here; NotifyRoomList then forwards a NOTIFY_SHOWROOMLIST
			// message to LoginActivity.
			tBundle.putString("CMD", "NotifyRoomList");
			mClassList.OnGetRoomListData(lpData, nLen);
			bPut = true;
		} else if (status == CNTS_RoomName) {
			// The payload is a 4-byte little-endian length followed by the name. The scratch array
			// has the payload's size so the name fits, and localHelper does the decoding. A zero
			// length keeps the previous room name.
			int nOff = 0;
			byte[] c = new byte[nLen];
			System.arraycopy(lpData, nOff, c, 0, 4);
			int nNameLen = UDPServer.toIntegerLE(c);
			nOff += 4;
			if (nNameLen > 0) {
				System.arraycopy(lpData, nOff, c, 0, nNameLen);
				try {
					mRoomName = localHelper.getStringFromeServerString(c, 0, nNameLen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			nOff += nNameLen;
			tBundle.putString("CMD", "NotifyRoomName");
			bPut = true;
		} else if (status == CNTS_VideoCast) {
			// Four little-endian ints: decoder index, start flag (1 starts), source user id and
			// channel; e.g. 0, 1, 42, 0 opens decoder 0 for channel 0 of user 42. The matching
			// renderer is opened or closed, checking GL first, then VideoRender, then the bitmap
			// window. The user's showing state is then updated per channel when that channel is
			// known, and directly otherwise.
			int nOff = 0;
			byte[] c = new byte[4];		
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			int nVidDecodeIndex = UDPServer.toIntegerLE(c);
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			boolean bStart = (UDPServer.toIntegerLE(c)==1);
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			int nSrcID = UDPServer.toIntegerLE(c);
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			int nChannel = UDPServer.toIntegerLE(c);
			if (nVidDecodeIndex == 0) {
				if(mFlagAboveGingerbread2 && render1 != null)
					render1.setOpen(bStart);
				else if(mFlagAboveGingerbread && vidRender1 != null)
					vidRender1.setOpen(bStart);
				else if(vidDecWnd1 != null)
					vidDecWnd1.setOpen(bStart);
			}
			if (mFlagDecode2 && (nVidDecodeIndex == 1)) {
				if(mFlagAboveGingerbread2 && render2 != null)
					render2.setOpen(bStart);
				else if(mFlagAboveGingerbread && vidRender2 != null)
					vidRender2.setOpen(bStart);
				else if(vidDecWnd2 != null)
					vidDecWnd2.setOpen(bStart);
			}			
			
			UserList.UserInfo user = mUserList.getUserById(nSrcID);
			if (user != null)
			{
				UserList.VideoShowInfo videoInfo = user.findByChannel(nChannel);
				if (videoInfo != null)
				{
					videoInfo.setShowing(bStart);
					user.isShowing = user.isShowing();
					Log.d(TAG, "show " + user.isShowing);
				}
				else 
					user.isShowing = bStart;
			}
			// Source id -16 gets separate start and stop commands that also change the layout;
			// other sources only refresh.
			if (nSrcID == -16)	// 视频来自MCU
			{
				if (bStart)
					tBundle.putString("CMD", "NOTIFY_VIDEO_CAST_MCU_START");
				else
					tBundle.putString("CMD", "NOTIFY_VIDEO_CAST_MCU_STOP");				
			}
			else 
				tBundle.putString("CMD", "NOTIFY_VIDEO_CAST");
			tMsg.obj = nVidDecodeIndex;
			bPut = true;
		} else if ( status == CNTS_USER_OTHER_STATUS) {
			
			// For user-list changes the payload is parsed on the calling thread, and the parsed
			// object travels in obj so the list itself changes on the UI thread. A null result, or
			// -1 from onUserLogout, posts nothing.
			UserList.UserOtherStatus uos = mUserList.onUserOtherStatus(lpData, nLen);
			if (uos != null)
			{
				tMsg.obj = uos;
				tBundle.putString("CMD", "NOTIFY_USER_OTHER_STATUS");		
				bPut = true;
			}
		} else if ( status == CNTS_USERLIST) {
			List<UserList.UserInfo> userList = mUserList.onGetUserListData(lpData, nLen);
			if (userList != null)
			{
				tMsg.obj = userList;
				tBundle.putString("CMD", "NOTIFY_USER_LIST");				
				bPut = true;
			}					
		} else if ( status == CNTS_UserLogin) {
			UserList.UserInfo user = mUserList.onUserLogin(lpData, nLen);
			if (user != null)
			{
				tMsg.obj = user;
				tBundle.putString("CMD", "NOTIFY_USER_LOGIN");
				bPut = true;
			}						
		} else if ( status == CNTS_UserLogout) {
			int id = mUserList.onUserLogout(lpData, nLen);
			if (id != -1)
			{
				tBundle.putString("CMD", "NOTIFY_USER_LOGOUT");
				tMsg.obj = id;
				bPut = true;
			}				
		} else if ( status == CNT_SEND_FILE) {
			// File offer layout: a 4-byte sender id, 4 skipped bytes, a 4-byte name length, the
			// name, a 4-byte size and a type byte. For example, with an 8-byte name the size is
			// read at offset 20 and the type at 24. Only type 0 opens the receive dialog.
			int nOff = 0;
			byte[] c = new byte[4];
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			sendFileSrcID = UDPServer.toIntegerLE(c);	
			nOff += 4;
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			int nNameLen = UDPServer.toIntegerLE(c);
			byte[] cName = new byte[nNameLen];
			System.arraycopy(lpData, nOff, cName, 0, nNameLen);
			nOff += nNameLen;
			sendFileName = new String(cName);
			System.arraycopy(lpData, nOff, c, 0, 4);
			nOff += 4;
			sendFileSize = UDPServer.toIntegerLE(c);
			fileType = lpData[nOff++];
			if (fileType == 0) {
				tBundle.putString("CMD", "NOTIFY_SEND_FILE");
				bPut = true;
			}			
		}
		if (bPut == true) {
			tMsg.setData(tBundle);
			mHandler.sendMessage(tMsg);
		}
	}
	
	/**
	 * Looks up the sender's nickname and leaves it empty when the id is not in the list. Receive
	 * asks native code to download the file by name and type; completion arrives later as a type 0
	 * EWBFileDown and shows a toast. Refuse only closes the dialog.
	 */
	public void showRcvFileDialog()
	{
		final Dialog dlg = new Dialog(this, android.R.style.Theme_Dialog);
		LinearLayout layout_sendfile = (LinearLayout) inflater.inflate(R.layout.sendfile, null);			
		String username = new String();
		for(UserList.UserInfo user : mUserList.mUserList){
			if(user.userID == sendFileSrcID){
				username = user.nickName;
				break;
			}
		}
		((TextView) layout_sendfile.findViewById(R.id.sender)).setText(username);
		((TextView) layout_sendfile.findViewById(R.id.filename)).setText(sendFileName);
		((TextView) layout_sendfile.findViewById(R.id.filesize)).setText(new StringBuffer().append(sendFileSize).append(" bytes").toString());
		Button btnReceive = ((Button) layout_sendfile.findViewById(R.id.button_receive));
		btnReceive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nativeDownloadFile(sendFileName.getBytes(), fileType);
				dlg.dismiss();
			}
		});
		Button btnRefuse = ((Button) layout_sendfile.findViewById(R.id.button_refuse));
		btnRefuse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setContentView(layout_sendfile);
		dlg.setTitle(R.string.sendfile_title);
		dlg.show();
	}
	
	/**
	 * Runs on the UI thread and dispatches on the CMD string for commands from both the status
	 * callbacks and the activity's own UI code; unknown commands are ignored.
	 */
	private void HandleStatusMessage(String tCmd, Message msg)
	{
		  if (tCmd == "LoginSuccess") 
		  {
			  Log.d("ActiveMeeting7", "LoginSuccess!");			  
			  // A repeated LoginSuccess while logged in is ignored, so startWorkView runs once per
			  // login.
			  if (isLogined == false)
			  {				  
				  isLogined = true;
				  startWorkView();
			  }
		  }
		  else if (tCmd == "ReLoginFailure") 
		  {
			// The dialog cannot be cancelled. Its button reopens LoginActivity, and since
			// isLogined is now false, the next LoginSuccess rebuilds the working view.
			isLogined = false;
			new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("网络中断！请检查网络并重新登录")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					goLoginActivity();
				}
			})
			.setCancelable(false)
			.show();
		
		  }
		  else if (tCmd == "NotifyKickout") 
		  {
			new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("您被请出会议，退出！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {			
					// finish leads to onDestroy, which calls exit.
					finish();
				}
			})
			.setCancelable(false)
			.show();
			
		  }
		  else if (tCmd == "StartVoice") 
		  {
			  // Server-driven speaking changes set the checkbox and then pass false, marking the
			  // status change as not the user's own.
			  check_speak_bottom.setChecked(true);
			 speakStateChanged(false);
		  }
		  else if (tCmd == "StopVoice")
		  {
			  check_speak_bottom.setChecked(false);
			  speakStateChanged(false);
		  }
		  else if (tCmd == "RecorderVolomeData")
		  {
		
		  }
		  else if (tCmd == "CNTS_EWBPage")
		  {
			  screenDecWnd.setOpen(false);
			  screenView.setVisibility(View.GONE);
			  surfaceEwb.setVisibility(View.VISIBLE);
			  mCurScreenMode = SCR_MODE_WEB;
			  // msg.obj must hold the page bytes; the panel switches to the whiteboard before they
			  // are applied.
			  byte[] data	= (byte[])msg.obj;
			  try {
				  surfaceEwb.onRcvRawData(data, data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		  else if (tCmd == "CNTS_ScreenCast")
		  {
			  // 1 shows the shared screen and hides the whiteboard; any other value does the
			  // reverse.
			  boolean mIsScrWindowVisible = ((Integer)msg.obj==1?true:false); 
		  	  
			  if(mIsScrWindowVisible ==true){
				  screenDecWnd.setOpen(true);
				  screenView.setVisibility(View.VISIBLE);
				  surfaceEwb.setVisibility(View.GONE);	
				  mCurScreenMode = SCR_MODE_SCR;
			  } else {
				  screenDecWnd.setOpen(false);
				  screenView.setVisibility(View.GONE);
				  surfaceEwb.setVisibility(View.VISIBLE);
				  mCurScreenMode = SCR_MODE_WEB;
			  }
		  } 
		  else if (tCmd == "NotifyWebChat")
		  {	 
			  // A preview line is built only while the chat panel is collapsed and a new fragment
			  // exists. The sender is the text between the last '>' before "</a>" and "</a>", with
			  // colons removed. The content runs from "</a>" to "</Font>", with &nbsp;, <br> and
			  // colons removed; a line in sendText's format from Bob saying "hi" gives "Bob" and
			  // "hi" plus trailing spaces. A fragment without "</a>" throws, the exception is
			  // caught, and both parts stay empty.
			  if(!mbExpand && rcvText != null){
				mBtnChatText.setBackgroundResource(R.drawable.toolbar_chattext_on);  
				String username = new String();
				String content = new String();
				try{	
					int pos  = rcvText.indexOf("</a>");
					int pos1 = rcvText.substring(0, pos).lastIndexOf(">");
					username = rcvText.substring(pos1 + 1, pos);
					username = username.replace(":", ""); 
					int pos2 = rcvText.indexOf("</Font>");
					content = new String();
					if(pos != -1 && pos2!= -1) {
						content = rcvText.substring(pos + 4, pos2);
						content = content.replaceAll("&nbsp;", "");
						content = content.replaceAll("<br>", "");
						content = content.replace(":", "");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				String text = new StringBuffer().append(username).append("说:").append(content).toString();
				mTvChat.setText(text);
				rcvText = null;
				mBottomLayChat.setVisibility(View.VISIBLE);
			  }
			  try {
				// The whole history is reloaded every time, with NUL characters replaced by
				// spaces.
				web_chat.loadDataWithBaseURL(null, mStrRcvText.replaceAll("\0", " "), "text/html", "utf-8", null);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		  else if (tCmd == "CMD_LAYOUT") 
		  { 	
			  // Layout refreshes wait for login, since the panels are not on screen before
			  // startWorkView.
			  if(isLogined) {
				  refreshUI();
			  }	 
		  }
		  else if (tCmd == "CMD_CHANGE") 
		  {
		
		  }
		  else if (tCmd == "EnableWbDraw")
		  {
			  Log.d("ActiveMeeting7", "EnableWbDraw");
		  }
		  else if (tCmd == "DisableWbDraw")
		  {
			  Log.d("ActiveMeeting7", "DisableWbDraw");
		  }
		  else if (tCmd == "EnableRec") 
		  {
			  Log.d("ActiveMeeting7", "EnableRec");
		  }
		  else if (tCmd == "DisableRec")
		  {
			  Log.d("ActiveMeeting7", "DisableRec");
		  }
		  else if (tCmd == "DisableText") 
		  {
			  Log.d("ActiveMeeting7", "DisableText");
		  }
		  else if (tCmd == "EnableText")
		  {
			  Log.d("ActiveMeeting7", "EnableText");
		  }
		  else if (tCmd == "EnableCastVideo")
		  {
			  // Starting and stopping video compression is skipped while the encoder is not built.
			  if ((vidEncWnd != null) && (vidEncWnd.mEncoder != null))
				  vidEncWnd.mEncoder.StartVideoCompress();
		  }
		  else if (tCmd == "DisableCastVideo") 
		  {
			  if ((vidEncWnd != null) && (vidEncWnd.mEncoder != null))
				  vidEncWnd.mEncoder.StopVideoCompress();
		  }
		  else if (tCmd == "EnableSpeaker")
		  {
			  Log.d("ActiveMeeting7", "EnableSpeaker");
		  }
		  else if (tCmd == "DisableSpeaker")
		  {
			  Log.d("ActiveMeeting7", "DisableCastVideo");
		  }
		  else if (tCmd == "EnableAdminMode")
		  {
			  Log.d("ActiveMeeting7", "EnableAdminMode");
			  updateUserList();
		  }
		  else if (tCmd == "DisableAdminMode")
		  {
			  Log.d("ActiveMeeting7", "DisableAdminMode");
			  updateUserList();
		  }
		  else if (tCmd == "EnableSpeakFreeMode")
		  {
			  Log.d("ActiveMeeting7", "EnableSpeakFreeMode");
			  mBtnSound.setEnabled(true);
			  check_speak_bottom.setEnabled(true);
		  }
		  else if (tCmd == "DisableSpeakFreeMode")
		  {
			  Log.d("ActiveMeeting7", "DisableSpeakFreeMode");
			  // Leaving free-speech mode first stops the user's own speaking, then disables both
			  // speak controls.
			  if(check_speak_bottom.isChecked()){
				  check_speak_bottom.setChecked(false);
				  speakStateChanged(false);
			  }
			  mBtnSound.setEnabled(false);
			  check_speak_bottom.setEnabled(false);
		  }
		  else if (tCmd == "NotifyRoomList")
		  {
			  // Forwarded to LoginActivity as NOTIFY_SHOWROOMLIST.
			  Message tmsg = new Message();
			  tmsg.what = NOTIFY_SHOWROOMLIST;	
			  LoginActivity.myHandler.sendMessage(tmsg);
		  }
		  else if (tCmd == "NotifyRoomName")
		  {
			  mTvMeetingName.setText(mRoomName);
			  
		  }
		  else if (tCmd == "NOTIFY_VIDEO_CAST")
		  {			
			  int index = (Integer)msg.obj;
			  notifyVideoCast(index);
			  updateUserList();
		  }
		  else if (tCmd == "NOTIFY_VIDEO_CAST_MCU_START")
		  {		
	
			  // When decoder 0 starts, decoder 1's panel is enlarged alone if decoder 1 is closed,
			  // and both decoders share the screen otherwise. When decoder 1 starts, the same
			  // check runs against decoder 0, and decodeView1 is the panel enlarged when decoder 0
			  // is closed.
			  int index = (Integer)msg.obj;
			  notifyVideoCast(index);
			  updateUserList();
			  if (index == 0)
			  {
				  boolean bIndex1 = false;
				  if (mFlagAboveGingerbread2 && (render2 != null))
					  bIndex1 = render2.isOpen();
				  else if (mFlagAboveGingerbread && (vidRender2 != null))
					  bIndex1 = vidRender2.isOpen();
				  else if (vidDecWnd2 != null)
					  bIndex1 = vidDecWnd2.isOpen();
				  
				  if (bIndex1 == false)
				  {
					  mLayoutState = LS_DECVIDFULL;
					  layoutViewFullScreen(decodeView1);
				  }
				  else
				  {
					  layoutTwoScreens(decodeView1, decodeView2);
				  }					  
			  }
			  else if (index == 1)
			  {
				  boolean bIndex0 = false;
				  if (mFlagAboveGingerbread2 && (render1 != null))
					  bIndex0 = render1.isOpen();
				  else if (mFlagAboveGingerbread && (vidRender1 != null))
					  bIndex0 = vidRender1.isOpen();
				  else if (vidDecWnd1 != null)
					  bIndex0 = vidDecWnd1.isOpen();
				  if (bIndex0 == false)
				  {
					  mLayoutState = LS_DECVIDFULL;
					  layoutViewFullScreen(decodeView1);			
				  }
				  else
				  {
					  layoutTwoScreens(decodeView1, decodeView2);					
				  }
			  }

		  }
		  else if (tCmd == "NOTIFY_VIDEO_CAST_MCU_STOP")
		  {
			  // A stop returns to the normal layout and toggles the local camera with
			  // startOrStopCamera.
			  int index = (Integer)msg.obj;
			  notifyVideoCast(index);
			  updateUserList();
			  layoutNormal();
			  vidEncWnd.startOrStopCamera();
		  }
		  else if (tCmd == "NOTIFY_USER_STATUSCHAGNE")
		  {
			  // User id, status and set flag are read from the Bundle, not from msg.obj.
			  Bundle bd = msg.getData();
			  int userid = bd.getInt("UserID");
			  int status = bd.getInt("Status");
			  int bset = bd.getInt("bSet");
			  mUserList.onSetStatus(userid, status, bset);	
			  updateUserList();
		  }
		  else if (tCmd == "NOTIFY_USER_OTHER_STATUS")
		  {
			  UserList.UserOtherStatus uos = (UserList.UserOtherStatus)msg.obj;
			  mUserList.setUserOtherStatus(uos);
		  }		  
		  else if (tCmd == "NOTIFY_USER_LIST")
		  {
			  List<UserList.UserInfo> userList = (List<UserList.UserInfo>)msg.obj;
			  if (userList != null)
				  mUserList.addUserList(userList);
			  updateUserList();
		  }
		  else if (tCmd == "NOTIFY_USER_LOGIN")
		  {
			  UserList.UserInfo user = (UserList.UserInfo)msg.obj;
			  Log.d("ActiveMeeting7", "NOTIFY_USER_LOGIN id=" + user.userID);
			  // An existing entry with the same id is removed first, so a user who logs in again
			  // is listed once.
			  if (mUserList.getUserById(user.userID) != null)
			  {
				  mUserList.removeUserById(user.userID);
				  Log.d("ActiveMeeting7", "remove");
			  }
			  mUserList.addUser(user);
			  updateUserList();
		  }
		  else if (tCmd == "NOTIFY_USER_LOGOUT")
		  {
			  int id = ((Integer)msg.obj).intValue();
			  mUserList.removeUserById(id);
			  updateUserList();
		  }
		  else if (tCmd == "NOTIFY_SEND_FILE")
		  {

			  showRcvFileDialog();
		  }
		  else if (tCmd == "NOTIFY_DownloadFile_Finish") {
			  // The path shown is the local folder plus the name of the last downloaded file.
			  Toast.makeText(getApplicationContext(), new StringBuffer().
					  		append(getString(R.string.filesavepath)).
					  		append(mLocalFilePath).append(sendFileName).toString(), Toast.LENGTH_LONG).show();
		  }
		  else if (tCmd == "OPEN_CLOSE_VIDEO") {
			  vidEncWnd.startOrStopCamera();			  
		  }
		  else if (tCmd == "AudioParamsChanged") {
			  audio.setParams();
		  }
		  else if (tCmd == "isAECEnable") {
			  // obj carries a Boolean for AEC and an Integer algorithm index for
			  // Notify_ChangeAudioAlgorithm.
			  Boolean isEnable = (Boolean)msg.obj;
			  audio.setAECEnable(isEnable);
		  }
		  else if (tCmd == "Notify_ChangeAudioAlgorithm") {
			  int algorithmIndex = (Integer)msg.obj;
			  audio.setAudioAlgorithm(algorithmIndex);
		  }
	}

	/**
	 * Switches from the waiting screen to the meeting. In P2P mode the meeting-only controls are
	 * hidden first. Then mFrameMain becomes the content view, the online clock starts, and the
	 * stored layout, chat and notepad states are applied.
	 */
	private void startWorkView()
	{
		/* P2P Mode Disable Follow widget */
		if (mode == MODE_P2P) {
			mBtnUserList.setVisibility(View.GONE);		
			check_hand_bottom.setVisibility(View.GONE);
			mBtnHandup.setVisibility(View.GONE);
			mBtnLayout.setVisibility(View.GONE);
			mBtnChatText.setVisibility(View.GONE);
			mBtnNotepad.setVisibility(View.GONE);
			mBtnSnapshot.setVisibility(View.GONE);
			mBtnNormal.setVisibility(View.GONE);
		}
		
		setContentView(mFrameMain);
		mDcTime.start();
		refreshUI();
		expandChatView(mbExpand);
		showNotepad(mbNoting);
	}

	/**
	 * Slot index recorded at ACTION_DOWN; -1 before any press.
	 */
	private int m_index = -1;

	/**
	 * encodeView shows the local camera, screenView a shared screen, and m_SurfaceView is the
	 * translucent placeholder that follows the finger during a drag.
	 */
	public SurfaceView encodeView = null;
	private SurfaceView screenView = null;
	private SurfaceView m_SurfaceView = null;

	/**
	 * Creates every view in code. The decoder panels depend on the rendering path: GL surfaces
	 * with GLRenderer, plain SurfaceViews with VideoRender, or plain SurfaceViews drawn by
	 * VidDecWindow. Windows are attached to their surfaces with sizes from LayoutParamSet, and the
	 * four panels get this activity as their touch listener.
	 */
	private void initUI()
	{
		mLayoutMain = (FrameLayout) inflater.inflate(R.layout.layout_main, null);
		

		mLayoutTop = new FrameLayout(this);
		mLayoutTop.setLayoutParams(mParamSet.fpm_match_parent()); 
		
		mLayoutBottom = new FrameLayout(this);
		mLayoutBottom.setLayoutParams(mParamSet.fpm_match_parent()); 
		
		mFrameMain = new FrameLayout(this);
		mLayoutFull = new FrameLayout(this);
		mFrameTop = new FrameLayout(this);
		// Edge strips react on ACTION_DOWN only and are checked in order: top opens settings,
		// right toggles the user list, left opens the toolbar, bottom toggles the chat panel. The
		// top strip wins in the corners. For example, a width of 1280 with a 21 px border makes x
		// from 1259 the right strip. Returning false elsewhere lets the press reach the panels
		// below.
		mFrameTop.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				int x = (int) event.getX();
				int y = (int) event.getY();
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					if (y <= WIDTH_BORDER){
						mFrameTop.bringToFront();
						goSettingActivity();
						ret =true;
					}
					else if(x >= mParamSet.width - WIDTH_BORDER){
						mFrameTop.bringToFront();
						// The right and left strips act only in P2P mode or the normal layout, and
						// the bottom strip only in the normal layout of meeting mode.
						if (mode == MODE_P2P || mLayoutState == LS_NORMAL){
							check_userlist_bottom.setChecked(check_userlist_bottom.isChecked() ? false : true);
							ret =true;
						}
					}
					else if(x <= WIDTH_BORDER){
						if (mode == MODE_P2P || mLayoutState == LS_NORMAL){
							mFrameTop.bringToFront();
							showToolbar();
							ret =true;
						}
					}
					else if (y >= mParamSet.height - WIDTH_BORDER) {
						if (mode != MODE_P2P) {
							if (mLayoutState == LS_NORMAL) {
								mFrameTop.bringToFront();
								layout_bottom.bringToFront();
								expandChatView(mbExpand? false : true);	
								ret =true;
							}
						}
					}
				}
				return ret;
			}
		});
		 		
		mFrameMain.addView(mLayoutMain, mParamSet.fpm_match_parent());
		mFrameMain.addView(mFrameTop, mParamSet.fpm_match_parent());

		// Not placed anywhere yet; floatNomalButton adds it when a full-screen layout is shown.
		mBtnNormal = new Button(this);
		mBtnNormal.setId(ID_BUTTON_NORMAL);
		mBtnNormal.setBackgroundResource(R.drawable.button_return_layout_normal);
		mBtnNormal.setOnClickListener(this);
		
		mLayoutTop.setBackgroundColor(getResources().getColor(R.color.color_theme_bkg));
		
	    mFrameTop_top = new FrameLayout(this);
		layout_bottom = (LinearLayout) inflater.inflate(R.layout.view_bottom,null);
		layout_bottom.bringToFront();
		mDcTime = (MyTimer)  layout_bottom.findViewById(R.id.online_time);
		mTvMeetingName = (TextView) layout_bottom.findViewById(R.id.meeting_name);
		mBottomLayChat = (LinearLayout) layout_bottom.findViewById(R.id.layChat);
		mTvChat = (TextView)  layout_bottom.findViewById(R.id.tv_chat);	
		
		mBtnOptions = (Button) layout_bottom.findViewById(R.id.button_options);
		mPbVolumeIn = (ProgressBar) layout_bottom.findViewById(R.id.progressBar_volume_in);
		mPbVolumeOut = (ProgressBar) layout_bottom.findViewById(R.id.progressBar_volume_out);
		
		mBtnOptions.setOnClickListener(this);
		mTvChat.setOnClickListener(this);
		
		// Holds the whiteboard and the screen-share view stacked; the layouts move this container
		// as the whiteboard panel.
		lay_EwbScr = new LinearLayout(this);
		lay_EwbScr.setId(ID_EWBLAYOUT);
		lay_EwbScr.setOnTouchListener(this);


		lay_chatText = (LinearLayout) inflater.inflate(R.layout.view_chat_text, null);
		web_chat = (WebView) lay_chatText.findViewById(R.id.web_chat);
		mChatInput = (EditText) lay_chatText.findViewById(R.id.edit_input);
		mBtnSendText = (Button) lay_chatText.findViewById(R.id.btn_send);

		mChatInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Send and unspecified actions (a plain Enter key reports the unspecified action)
				// send the text; Done only hides the keyboard.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					sendText();
					ret =  true;
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {	// keyboard 收回
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ret =  true;
				}
				return ret;
			}
		});
		
		web_chat.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				web_chat.postDelayed(new Runnable() {
					public void run() {
						// After each load, the history scrolls to its end 80 ms later. The target
						// is content height times scale minus the view height, or 0 when
						// everything fits.
						int y = (int) (web_chat.getContentHeight() * web_chat.getScale());
						int height = web_chat.getHeight();
						web_chat.scrollTo(0, y > height ? y - height : 0);
					}
				}, 80);
			}
		});
		
		lay_chatText.setOnClickListener(expandListener);
		mBtnSendText.setOnClickListener(sendTextListener);

		
		lay_Notepad = (LinearLayout) inflater.inflate(R.layout.view_notepad, null);
		mEditNote = (EditText) lay_Notepad.findViewById(R.id.edit_notepad);
		mBtnLoad = (Button) lay_Notepad.findViewById(R.id.btn_load);
		mBtnSave = (Button) lay_Notepad.findViewById(R.id.btn_save);
		mBtnClose = (Button) lay_Notepad.findViewById(R.id.btn_close);

		mBtnLoad.setOnClickListener(saveNoteListener);
		mBtnSave.setOnClickListener(saveNoteListener);
		mBtnClose.setOnClickListener(closeNoteListener);
		
		encodeView = new SurfaceView(this);
		screenView = new SurfaceView(this);
		surfaceEwb = new SurfaceEwb(this);
		
		encodeView.setId(ID_ENCODE);
		screenView.setId(ID_SCREEN);
		surfaceEwb.setId(ID_EWB);
		
		m_SurfaceView = new SurfaceView(this);
		// Drag placeholder image, made 60% opaque where setAlpha exists (API 11).
		m_SurfaceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_drag_video));
		if (mFlagAboveGingerbread3)
		{
			m_SurfaceView.setAlpha(0.6f);
		}
		

	 	vidEncWnd = new VidEncWindow(this);
		screenDecWnd = new VidDecWindow(this);
		// 渲染开关
		if (mFlagAboveGingerbread2)
		{
			// On the GL path each decoder panel is a DrawGLSurfaceView wrapping its own
			// GLRenderer, index 0 or 1.
			render1 = new GLRenderer(this, 0, false);
			render2 = new GLRenderer(this, 1, false);
			decodeView1 = new DrawGLSurfaceView(this, render1);	
			decodeView2 = new DrawGLSurfaceView(this, render2);					
		} 
		else
		{
			decodeView1 = new SurfaceView(this);
			decodeView2 = new SurfaceView(this);
			if (mFlagAboveGingerbread)
			{ 		
				vidRender1 = new VideoRender(this, 0, decodeView1, false);
				vidRender2 = new VideoRender(this, 1, decodeView2, false);
				vidRender1.setBackgroundBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.background_video_on));
				vidRender2.setBackgroundBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.background_video_on));
			}
			else
			{
				vidDecWnd1 = new VidDecWindow(this);
				vidDecWnd2 = new VidDecWindow(this);
			}		
		}
		// Ids are set after the surfaces exist because the surface classes differ per path.
		decodeView2.setId(ID_DECODE2);
		decodeView1.setId(ID_DECODE);
		lay_EwbScr.addView(surfaceEwb, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		lay_EwbScr.addView(screenView, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
					
        int videoAreaWidth = mParamSet.width_video;
		int videoAreaHeight = mParamSet.height_video;
		// The camera preview is sized to one video panel and the screen-share window to the top
		// area.
		vidEncWnd.createCv(encodeView, videoAreaWidth, videoAreaHeight, 0);
		screenDecWnd.createVv(screenView, mParamSet.width_top, mParamSet.height_top, 0);
        
		// Only the bitmap path attaches its decoder windows here.
		if (!mFlagAboveGingerbread2 && !mFlagAboveGingerbread)
		{
			vidDecWnd1.createVv(decodeView1, videoAreaWidth, videoAreaHeight, 0);
			vidDecWnd2.createVv(decodeView2, videoAreaWidth, videoAreaHeight, 0);	
		}
		
		decodeView1.setOnTouchListener(this);	
		decodeView2.setOnTouchListener(this);		
		encodeView.setOnTouchListener(this);
		mLayUserList = (LinearLayout) inflater.inflate(R.layout.view_user_list, null);
		mUserListView = (ListView) mLayUserList.findViewById(R.id.userList);
		mCountOnline =  (TextView) mLayUserList.findViewById(R.id.tvCount);
		// Tapping the list background hides it and unchecks the user-list box.
		mLayUserList.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mLayUserList.setVisibility(View.GONE);
				check_userlist_bottom.setChecked(false);
			}
		});
		
		mUserListView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				final UserList.UserInfo user = mUserList.mUserList.get(position);
				// Another user's video can be toggled if that user is casting (admin mode) or has
				// a camera (otherwise). More than two capture entries open a picker, exactly two
				// toggle the channel of entry 1, and fewer toggle channel 0. Tapping one's own
				// entry toggles the local camera instead.
				if (user.userID!= UserStatus.mMyUserID)
				{
					if( UserStatus.bAdminMode && ((user.status & UserStatus.ST_VIDEOCAST) != 0)
							|| !UserStatus.bAdminMode && ((user.status & UserStatus.ST_HAVE_CAMERA) != 0))
					{
						if (user.getCapCount() > 2)
						{
							Log.d(TAG, "have multi channels = " + user.getCapCount());
							// The picker dialog is built once; its adapter and listener are
							// replaced on every use for the chosen user.
							if (mDlgVideoSelect == null)
								initDialogVideoSelect();	
							VideoShowInfoAdapter adapter = new VideoShowInfoAdapter(ActiveMeeting7Activity.this, user.getCapArray());
							mListVideoSelect.setAdapter(adapter);
							mListVideoSelect.setOnItemClickListener(new OnItemClickListener()
							{public void onItemClick(AdapterView<?> parent, View v, int position, long id)
								{
									// Picker row 0 toggles every channel from entry 1 onward, e.g.
									// three entries toggle the channels of entries 1 and 2; any
									// other row toggles its own channel.
									if (position == 0)
									{
										for (int i = 1; i < user.getCapCount(); i++)
										{
											int channel = user.getCapArray().get(i).getChannel();
											nativeOpenCloseVideo(user.userID, channel);
										}
									}
									else
									{
										int channel = user.getCapArray().get(position).getChannel();
										nativeOpenCloseVideo(user.userID, channel);
										Log.i(TAG, "user.userID=" + user.userID+ "   cannel=" + channel);
									}
									mDlgVideoSelect.dismiss();
								}
							});
							mDlgVideoSelect.show();
						}
						else if (user.getCapCount() == 2)
						{
							int channel = user.getCapArray().get(1).getChannel();
							nativeOpenCloseVideo(user.userID, channel);
						}
						else
						{
							nativeOpenCloseVideo(user.userID, 0);
						}
					}
				}
				else	//进入本人列表
				{				
					check_video_bottom.setChecked(check_video_bottom.isChecked() ? false : true);
		    		Bundle bundle = new Bundle();
		    		Message msg = new Message();	
		    		bundle.putString("CMD", "OPEN_CLOSE_VIDEO");
		    		msg.setData(bundle);
		    		mHandler.sendMessage(msg);
				}

			}
		});
		mLayUserList.setVisibility(View.GONE);
	}
	
	/**
	 * Panel-themed dialog holding the channel list; a touch outside closes it.
	 */
	private void initDialogVideoSelect()
	{
		mDlgVideoSelect = new Dialog(this, android.R.style.Theme_Panel);
		layVideoSelect = (LinearLayout)inflater.inflate(R.layout.list_video_select, null);
		mListVideoSelect = (ListView)layVideoSelect.findViewById(R.id.listview_videoselect);
		mDlgVideoSelect.setCanceledOnTouchOutside(true);
		mDlgVideoSelect.setContentView(layVideoSelect);
	}
	
	private ImageView mButtonToolBar = null;
	private PopupWindow mPopToolbar = null;
	private LinearLayout mLayToolbar = null;
	private FrameLayout mFlayToolBar = null;
	private ImageView mImageTool = null;
	private Boolean isFloatTool = true;
	
	/**
	 * Inflates the toolbar. Each checkbox gets a change listener that applies user-list and
	 * hand-raise changes, and a click listener that closes the toolbar. mButtonToolBar is the
	 * floating button that opens it.
	 */
	private void initToolbar()
	{
		mLayToolbar = (LinearLayout) inflater.inflate(R.layout.view_toolbar, null);
		mLayToolbar.bringToFront();
		
		check_userlist_bottom = (CheckBox) mLayToolbar.findViewById(R.id.checkUserList);
		check_video_bottom = (CheckBox) mLayToolbar.findViewById(R.id.checkVideo);
		check_hand_bottom = (CheckBox) mLayToolbar.findViewById(R.id.checkHand);
		check_speak_bottom = (CheckBox) mLayToolbar.findViewById(R.id.checkSpeak);
		
		mBtnUserList = (ImageView) mLayToolbar.findViewById(R.id.button_userlist);
		mBtnSound = (ImageView) mLayToolbar.findViewById(R.id.button_sound);
		mBtnHandup = (ImageView) mLayToolbar.findViewById(R.id.button_handup);
		mBtnLayout = (ImageView) mLayToolbar.findViewById(R.id.button_layout);
		mBtnSetting = (ImageView) mLayToolbar.findViewById(R.id.button_setting);
		mBtnChatText = (ImageView) mLayToolbar.findViewById(R.id.button_chat);
		mBtnNotepad = (ImageView) mLayToolbar.findViewById(R.id.button_notepad);
		mBtnSnapshot = (ImageView) mLayToolbar.findViewById(R.id.button_snapshot);
		mBtnExit = (ImageView) mLayToolbar.findViewById(R.id.button_exit);
		
		check_userlist_bottom.setOnCheckedChangeListener(stateChangedListener);
		check_video_bottom.setOnCheckedChangeListener(stateChangedListener);
		check_hand_bottom.setOnCheckedChangeListener(stateChangedListener);
		check_speak_bottom.setOnCheckedChangeListener(stateChangedListener);

		check_userlist_bottom.setOnClickListener(this);
		check_hand_bottom.setOnClickListener(this);
		check_speak_bottom.setOnClickListener(this);
		check_video_bottom.setOnClickListener(this);		
		mBtnUserList.setOnClickListener(this);
		mBtnSound.setOnClickListener(this);
		mBtnHandup.setOnClickListener(this);
		mBtnLayout.setOnClickListener(this);
		mBtnChatText.setOnClickListener(this);
		mBtnNotepad.setOnClickListener(this);
		mBtnSnapshot.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mBtnExit.setOnClickListener(this);
		
		mLayToolbar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToolbar();
			}
		});

		mButtonToolBar = new ImageView(this);
		mButtonToolBar.setImageResource(R.drawable.button_showtoolbar);
		mButtonToolBar.setClickable(true);
		mButtonToolBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToolbar();
			}
		});
    }
    
	
	/**
	 * Only the user-list and hand-raise boxes act here; video and speak changes are handled
	 * through onClick. The user list slides in only while the top area is on screen.
	 */
	private OnCheckedChangeListener stateChangedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			switch (v.getId()) {
			case R.id.checkUserList:
				if(isChecked){
					if(mLayUserList != null && mLayoutTop.isShown()){
						mLayUserList.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
						mLayUserList.setVisibility(View.VISIBLE);
					}
				} else {
					if(mLayUserList != null){
						mLayUserList.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right));
						mLayUserList.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.checkHand:
				if(isChecked){
					if(mUserStatus != null){ 
						mUserStatus.SetHandup(1);
					}
				} else {
					if(mUserStatus != null){
						mUserStatus.SetHandup(0);
					}
				}
				break;
			default:
				break;
		}
	}
};
	
	/**
	 * One call toggles the toolbar: it is added to mFrameTop when absent and removed when present.
	 */
	private void showToolbar(){
		if (mLayToolbar != null){
			if (!((mFrameTop).equals((mLayToolbar.getParent())))){
				(mFrameTop).addView(mLayToolbar);
				mLayToolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
			} else {
				mLayToolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
				(mFrameTop).removeView(mLayToolbar);
			}
			if (mPopToolbar != null){
				if (mPopToolbar.isShowing()) {
					mLayToolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
					mPopToolbar.dismiss();
				} else {
					if (check_userlist_bottom.isChecked())
					{
						check_userlist_bottom.setChecked(false);
					}
					mPopToolbar.showAtLocation(mLayoutTop, Gravity.CENTER, 0, 0);
					mLayToolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
				}
			}
		}
	}
	
	/**
	 * Empty input or a text ban just clears the field. Otherwise the text is HTML-escaped, so
	 * typed "a<b" becomes "a&lt;b", and wrapped with the user id link and name. It is then
	 * appended to the local history and sent as default-charset bytes, and NotifyWebChat is posted
	 * to redraw the history.
	 */
	private void sendText()
	{
        String text = mChatInput.getText().toString();
        if ( !text.equals("") && (UserStatus.bBanText == false))
        {	
        	String textHtml;
        	textHtml = "<span style=\"font-size:10pt;line-height:18pt\"><Font face=宋体 color=228800><a href=\"iapp:userid=" 
        		+ UserStatus.mMyUserID + "\">" + mUserName + ":</a>&nbsp;"
        		+ TextUtils.htmlEncode(text) + "<br>  </Font></span>";	
        	mStrRcvText += textHtml;
          	nativeChatText(textHtml.getBytes(), textHtml.getBytes().length);
          	Message msg = new Message();	
	 		Bundle bundle = new Bundle();
	 		bundle.putString("CMD", "NotifyWebChat");	
	 		msg.setData(bundle);
	 		mHandler.sendMessage(msg);
        	mChatInput.setText("");
        }
        else 
        {   
        	mChatInput.setText("");	
        }
	}
	
	/**
	 * Empty notes are refused with a toast. Otherwise a dialog asks for the path, prefilled with
	 * the last one; confirming writes the note in the default charset and stores the path in
	 * preferences. The return value says whether the dialog opened, not whether the file was
	 * written.
	 */
	private Boolean saveNote()
	{
		Boolean ret = false;
		final String text = mEditNote.getText().toString();
		if (text.equals("")){
			Toast.makeText(this, new StringBuffer().append(mNotefilePath).append(getString(R.string.note_empty)).toString(), Toast.LENGTH_SHORT).show();
			ret = false;
		} else {
			editFile = new EditText(this);
			if(!mNotefilePath.equals("")){
				editFile.setText(mNotefilePath);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.dlg_note_title));
			builder.setView(editFile);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mNotefilePath = editFile.getText().toString();
					File file = new File(mNotefilePath);
					try {
						// Opening the FileOutputStream creates the file, so the exists check that
						// follows holds after a successful open.
						FileOutputStream fos = new FileOutputStream(file);
						if(file.exists()){
							fos.write(text.getBytes());
							fos.flush();
							fos.close();
							Toast.makeText(ActiveMeeting7Activity.this, getString(R.string.note_save_success), Toast.LENGTH_SHORT).show();
							SharedPreferences settings  = getSharedPreferences("ACTIVEMEETING_PREF", Context.MODE_PRIVATE);
							settings.edit().putString("NotePath", mNotefilePath).commit();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Reads the whole note file into the editor; returns false for an empty path, a missing file
	 * or an I/O error.
	 */
	private Boolean loadNote()
	{
		Boolean ret = false;
		
		if(mNotefilePath.equals("")){
			ret = false;
		} else {
			File file = new File(mNotefilePath);
			try {
				if(file.exists()){
					FileInputStream fis = new FileInputStream(file);
					// For a local file, available gives the remaining size, which sizes the
					// buffer.
					byte[] buffer = new byte[fis.available()];
					fis.read(buffer);
					String text = new String(buffer);
					mEditNote.setText(text);
					fis.close();
					ret = true;
				} else {
					Toast.makeText(this, getString(R.string.note_not_fond), Toast.LENGTH_SHORT).show();
					ret = false;
				}
			}catch(Exception e){
				Log.d("ActiveMeeting","loadNote error!");
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	private OnClickListener saveNoteListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The load button loads; the save button goes to saveNote.
			if(v.getId() == mBtnLoad.getId()){
				loadNote();
			} else{
				saveNote();
			}
		}
	};
	private View.OnClickListener closeNoteListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			mbNoting = false;
			showNotepad(mbNoting);
		}
	};
	
	private void showNotepad(Boolean show)
	{
		if (show == true) {
			lay_Notepad.setVisibility(View.VISIBLE);
			lay_Notepad.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_in));
		} else {
			lay_Notepad.setVisibility(View.GONE);
			lay_Notepad.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_out));
		}
	}
	
	/**
	 * Keeps the video checkbox and the reported camera status in step with the camera's actual
	 * state.
	 */
	public void OnCheckCameraStatus(boolean bChecked) {
		check_video_bottom.setChecked(bChecked);
		if (bChecked) {
			if (mUserStatus != null) {
				mUserStatus.SetHaveCamera(1);
			}
		} else {
			if (mUserStatus != null) {
				mUserStatus.SetHaveCamera(0);
			}
		}
	}
	
	/**
	 * Falls back to null when the package info cannot be read.
	 */
	public String getVersionName() {
		PackageManager packageManager = getPackageManager();
		String versionName;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "获取版本异常");
			versionName = null;
		}
		return versionName;
	}
	
	public int getVersionCode() {
		PackageManager packageManager = getPackageManager();
		int versionCode;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "获取版本异常");
			// The fallback of Integer.MAX_VALUE makes isNeedUpdate treat this build as newer than
			// any server version, so no update is offered.
			versionCode = Integer.MAX_VALUE;
		}
		return versionCode;
	}
	
	public String getLastUpdateTime() {
		PackageManager packageManager = getPackageManager();
		String s;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// lastUpdateTime exists from API 9, and older platforms show a fixed string resource;
			// dates are formatted as year.month.day.
			s = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
					? DateFormat.format("yyyy.MM.dd", packInfo.lastUpdateTime).toString()
					: getResources().getString(R.string.about_version_generatedtime);
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}
	
	public String getFirstInstallTime() {
		PackageManager packageManager = getPackageManager();
		String s;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			s = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
					? DateFormat.format("yyyy.MM.dd", packInfo.firstInstallTime).toString()
					: getResources().getString(R.string.about_version_generatedtime);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}
	
	/**
	 * what 1 checks and then shows the dialog, 2 only shows it after CheckRunnable's check, and 3
	 * reports that no update is needed.
	 */
	public Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (isNeedUpdate(getVersionCode())) {
					showUpdataDialog();
				}
			} else if (msg.what == 2) {
				Log.i(TAG, "弹出来升级对话框");
				showUpdataDialog();
			} else if (msg.what == 3) {
				Toast.makeText(getApplicationContext(), "当前为最新版本", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Filled by isNeedUpdate and read by the update dialog, so the dialog needs a successful check
	 * first.
	 */
	UpdataInfo info = null;
	String versionname = null;
	long lastInstallTime = 0;
	
	/**
	 * The dialog cannot be dismissed with back. Confirming downloads the package to a fixed
	 * external path on a worker thread, but only while external storage is mounted.
	 */
	private void showUpdataDialog() {
		AlertDialog.Builder buider = new AlertDialog.Builder(this);
		buider.setIcon(R.drawable.icon);
		buider.setTitle("升级提醒");
		buider.setMessage(info.getDescription());
		buider.setCancelable(false);
		buider.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "下载apk文件" + info.getApkUrl());
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					DownLoadFileThreadTask task = new DownLoadFileThreadTask(info.getApkUrl(), "/sdcard/iactive.apk");
					pd.show();
					new Thread(task).start();
				} else {
					Toast.makeText(getApplicationContext(), "sd卡不可用", Toast.LENGTH_LONG).show();
				}
			}
		});
		buider.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "用户取消进入程序主界面");
			}
		});
		buider.create().show();
	}
	
	/**
	 * Fetches version information from the URL in a string resource. An update is needed only when
	 * the server's code is strictly greater: 12 against 13 needs one, 13 against 13 does not. Any
	 * failure shows a toast and returns false.
	 */
	private boolean isNeedUpdate(int versioncode) {
		boolean ret = false;
		UpdataInfoService service = new UpdataInfoService(this);
		try {
			String path = getResources().getString(R.string.server_update);
			info = service.getUpdataInfo(path);
			int version = info.getVersionCode();
			if (versioncode >= version) {
				Toast.makeText(getApplicationContext(), "当前为最新版本,无需升级", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "版本相同,无需升级");
			} else {
				Log.i(TAG, "版本不同,需要升级");
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "获取更新信息异常", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "获取更新信息异常, 进入主界面");
		}
		return ret;
	}
	
	/**
	 * The activity finishes before the installer view intent for the downloaded package starts.
	 */
	private void install(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		finish();
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// While in the background, an ongoing notification is shown and the config saved.
		showNotification();
		ConfigService.SaveConfig(this, configEntity);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		dismissNotification();
		// The config is reloaded because the settings screen may have changed it.
		configEntity = ConfigService.LoadConfig(this);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory");
		// Any finish, such as after a kick-out, runs the full exit path.
		exit();
		super.onDestroy();
	}
	
	/**
	 * Prepares one reusable notification that reopens this activity when tapped and cannot be
	 * cleared; show and dismiss both use id 0.
	 */
	private void initNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mIntent = new Intent(this, ActiveMeeting7Activity.class);
		mPendingIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
		mNotification = new Notification();
		mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mNotification.icon = R.drawable.icon;
	}
	
	private void showNotification() {
		mNotification.when = System.currentTimeMillis();
		mNotification.contentIntent = mPendingIntent;
		// The title is the user name, or the app name before login; the text says whether the user
		// is logged in.
		mNotification.setLatestEventInfo(this, mUserName == null ? getString(R.string.app_name) : mUserName,
				isLogined ? getString(R.string.notification_content) : getString(R.string.notification_nologin),
				mPendingIntent);
		mNotificationManager.notify(0, mNotification);
	}
	
	private void dismissNotification() {
		mNotificationManager.cancel(0);
	}
	
	/**
	 * Fills the custom notification layout with an image, title and text and attaches it to
	 * mNotification.
	 */
	private void initializeNotificationView(String title, String content, int notificationImage) {
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		contentView.setImageViewResource(R.id.notification_image, notificationImage);
		contentView.setTextViewText(R.id.notification_text_tiele, title);
		contentView.setTextViewText(R.id.notification_text_content, content);
		mNotification.contentView = contentView;
	}
	
	private void registerHeadsetPlugReceiver() {
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Listens for headset plug broadcasts; exit unregisters the receiver.
		registerReceiver(headsetPlugReceiver, intentFilter);
	}
	
	/**
	 * Runs the update check off the UI thread and reports through updateHandler: 2 when an update
	 * is available, 3 otherwise.
	 */
	private class CheckRunnable implements Runnable {
		@Override
		public void run() {
			if (isNeedUpdate(getVersionCode())) {
				updateHandler.sendEmptyMessage(2);
			} else {
				updateHandler.sendEmptyMessage(3);
			}
		}
	}
	
	/**
	 * On a worker thread, downloads with pd passed for progress, then dismisses pd and installs; a
	 * failure only dismisses the dialog.
	 */
	private class DownLoadFileThreadTask implements Runnable {
		private String remotePath;
		private String localFilePath;
		
		public DownLoadFileThreadTask(String remotPath, String localFilePath) {
			this.remotePath = remotPath;
			this.localFilePath = localFilePath;
		}
		
		@Override
		public void run() {
			try {
				File file = DownLoadFileTask.getFile(remotePath, localFilePath, pd);
				Log.i(TAG, "下载成功");
				pd.dismiss();
				install(file);
			} catch (Exception e) {
				e.printStackTrace();
				pd.dismiss();
			}
		}
	}
	
	/**
	 * Whether the notepad is open; toggled by the menu and toolbar, and cleared by the close
	 * button and back.
	 */
	private Boolean mbNoting = false;
    private LinearLayout lay_EwbScr = null;
	private LinearLayout lay_chatText = null;
	private WebView web_chat = null;
	private EditText mChatInput = null;
	private Button mBtnSendText = null;
	private LinearLayout lay_Notepad = null;
	private Button mBtnLoad = null;
	private Button mBtnSave = null;
	private Button mBtnClose = null;
	private EditText mEditNote = null;
	
	
	/**
	 * Toolbar checkboxes for the user list, local video, speaking and hand raise.
	 */
	private CheckBox check_userlist_bottom,check_video_bottom, check_speak_bottom, check_hand_bottom;
	
	private ImageView  mBtnUserList, 
					   mBtnSound,mBtnHandup,mBtnLayout,mBtnSetting,mBtnChatText,mBtnNotepad,mBtnSnapshot,mBtnExit;

	/**
	 * Online-time clock in the bottom bar, started by startWorkView and stopped in exit.
	 */
	private MyTimer mDcTime = null;	
	private TextView mTvMeetingName = null;
	private LinearLayout mBottomLayChat = null;
	private TextView mTvChat = null;
	private Button mBtnOptions = null;
	private ProgressBar mPbVolumeIn = null;
	private ProgressBar mPbVolumeOut = null;



	private LinearLayout mLayUserList;
	public ListView mUserListView;
	public TextView mCountOnline;

	private Dialog mDlgVideoSelect;
	private LinearLayout layVideoSelect;
	private ListView mListVideoSelect;

	private ProgressDialog pd; // 进度条对话框
	
	// //////////////////////////////////////////////////////////////
	public static native void nativeInit(int nMode);

	public static native void nativeConnectServer(byte[] pAddr, int port, int nUserID);

	public native void nativeDisconnectServer();

	public static native int nativeLoginRoom(int roomID, byte[] pszPass, int nLen);

	public native void nativeLogoutServer();

	public native int nativeSendCmpVideo(int userID, int cmd, byte[] pData, int len);

	public native void nativeChatText(byte[] pData, int nLen);

	public static native void nativeChangeStatus(int statusType, int statusID);

	/**
	 * Called from the user list with a user id and a capture channel.
	 */
	public native int nativeOpenCloseVideo(int userID, int channel);

	public native int nativeEWBData(byte[] pData, int len);

	public native void nativeCastVoice(int userID, int voiceCastType);

	public native void nativeRawVoiceCaptured(byte[] pData, int len);

	public static native void nativeSetVideoSurface(Surface surface,
			boolean bZOrderOnTop, int videoDecodeNuumber);

	public static native void nativeChange(int showMode, int vidDecIndex,
			int vidEncIndex);

	/**
	 * This activity passes 0 for the GL path and 1 otherwise.
	 */
	public static native void nativeSetDrawMode(int mode);

	public static native void nativeSetAudioAlgorithm(int algorithmIndex);

	public native void nativeCreateVidBitmap(Bitmap picture, int videoDecoderIndex);

	public native void nativeDestroyVidBitmap(int videoDecoderIndex);

	public native void nativeEnableAEC(int env, int delay, int nFrameLen);

	public static native void nativeFrame(int videoDecoderIndex);

	public static native void nativeSetFileDir(byte[] pFile, byte[] pData);

	public native long nativeCompressBegin(int width, int height, int videoRate, int frameRate, int keyRate, int maxSlice, byte[] pHeader);

	public native int nativeCompressBuffer(long handle, int inputLen, int outputLen);

	public native int nativeCompressEnd(long handle);

	/**
	 * Called with the offered file name in the default charset and its type.
	 */
	public static native void nativeDownloadFile(byte[] filename, int nType);

	/**
	 * Registers a pixel array of width times height times two bytes; this activity passes 0 and 1
	 * for the two decoders and 2 for the shared screen.
	 */
	public static native void nativeSetVideoBuffer(byte[] pixeles, int w, int h, int videoDecoderIndex);

}
