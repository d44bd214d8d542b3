/*
 * A three-tab settings screen (camera, audio, about) that loads a ConfigEntity through
 * ConfigService, fills the spinners and checkboxes from it, and writes widget state back into that
 * same object. onCreate loads the config, then init finds views and builds the tabs, then setData
 * attaches listeners and sets selections. Camera values are copied back only in saveConfig, which
 * runs on the back key, OK or Cancel. The AEC checkbox and the algorithm spinner instead save at
 * once and post a Message to ActiveMeeting7Activity.mHandler, naming the command in a Bundle "CMD"
 * string.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrator.android.domain.CheckUpadate;
import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "SettingActivity";
	private LayoutInflater inflater;
	/**
	 * Single config object shared by every listener and by saveConfig; each of them mutates it and
	 * then persists the whole object through ConfigService.SaveConfig.
	 */
	private ConfigEntity configEntity;
	private Spinner spin_fps = null;
	private Spinner spin_size = null;
	private Spinner spin_quality = null;
	private Spinner spin_flow = null;
	private Spinner spin_hardware_expedite = null;
	private Button btn_defult = null;
	private Button btn_ok = null;
	private Button btn_cancel = null;

	private CheckBox checkbox_AEC = null;
	private Spinner spin_algorithm = null;
	private EditText et_echotime = null;
	private Button btn_audio_apply = null;
	private Button btn_audio_cancel = null;
	private Spinner spin_video_compact = null;

	/**
	 * May be replaced by filterUnsupported with a shorter array, and both the size adapter and
	 * saveConfig index into whatever array this holds at the time.
	 */
	private String[] listSize; // 所有的Size
	private String[] listQuality; // 所有质量
	/**
	 * Entries line up with the flow spinner: position 0 stands for flow 0, and every later entry
	 * is read as "N kbps".
	 */
	private String[] listFlow;
	/**
	 * saveConfig uses the fps spinner position as an index here, so this array must line up entry
	 * for entry with camara_setting_fps_array.
	 */
	private int[] listVideoFps;

	private TextView tv_versionName = null;
	private TextView tv_lastupdatetime = null;
	private Button button_update = null;

	private View layout_setting_camera;
	private View layout_setting_audio;
	private View layout_setting_about;

	private CheckBox checkbox_autologin = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_setting);

		// Loaded before init because init already reads isLiveUC from it.
		configEntity = ConfigService.LoadConfig(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		init();
		setData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The repeat-count test saves once per press rather than on every auto-repeat; default key
		// handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
			saveConfig();

		return super.onKeyDown(keyCode, event);
	}

	private void init()
	{
		spin_fps = (Spinner) findViewById(R.id.spin_camara_fps);
		spin_size = (Spinner) findViewById(R.id.spin_camara_size);
		spin_quality = (Spinner) findViewById(R.id.spin_camara_quality);
		spin_flow = (Spinner) findViewById(R.id.spin_camara_flow);
		spin_video_compact = (Spinner) findViewById(R.id.spin_video_compact);
		spin_hardware_expedite = (Spinner) findViewById(R.id.spin_camara_hardware_expedite);
		btn_defult = (Button) findViewById(R.id.button_defult);
		btn_ok = (Button) findViewById(R.id.button_ok);
		btn_cancel = (Button) findViewById(R.id.button_cancel);

		checkbox_AEC = (CheckBox) findViewById(R.id.checkbox_AEC);
		et_echotime = (EditText) findViewById(R.id.et_echotime);
		btn_audio_apply = (Button) findViewById(R.id.btn_audio_apply);
		btn_audio_cancel = (Button) findViewById(R.id.btn_audio_cancel);
		spin_algorithm = (Spinner) findViewById(R.id.spin_audio_algorithm);

		layout_setting_camera = findViewById(R.id.layout_setting_camera);
		layout_setting_audio = findViewById(R.id.layout_setting_audio);
		layout_setting_about = findViewById(R.id.layout_setting_about);
		// These three views are searched inside the about layout rather than the whole window.
		tv_versionName = (TextView) layout_setting_about.findViewById(R.id.textview_verion);
		tv_lastupdatetime = (TextView) layout_setting_about.findViewById(R.id.textview_updatetime);
		button_update = (Button) layout_setting_about.findViewById(R.id.button_update);
		
		checkbox_autologin = (CheckBox) findViewById(R.id.checkbox_autologin);
		
		// Hiding the checkbox does not stop saveConfig from writing its checked state into
		// isAutoLogin.
		if (configEntity.isLiveUC)
		{
			checkbox_autologin.setVisibility(View.GONE);
		}

		
		Resources res = getResources();
		// TabHost
		final View tab_camera = inflater.inflate(R.layout.tab_setting, null);
		final View tab_audio = inflater.inflate(R.layout.tab_setting, null);
		final View tab_about = inflater.inflate(R.layout.tab_setting, null);
		ImageView icon_camera = (ImageView) tab_camera.findViewById(R.id.tab1_icon);
		ImageView icon_audio = (ImageView) tab_audio.findViewById(R.id.tab1_icon);
		ImageView icon_about = (ImageView) tab_about.findViewById(R.id.tab1_icon);
		TextView tv_camera = (TextView) tab_camera.findViewById(R.id.tab1_tv);
		TextView tv_audio = (TextView) tab_audio.findViewById(R.id.tab1_tv);
		TextView tv_about = (TextView) tab_about.findViewById(R.id.tab1_tv);

		icon_camera.setImageResource(R.drawable.ic_tab_camera);
		icon_audio.setImageResource(R.drawable.ic_tab_audio);
		icon_about.setImageResource(R.drawable.ic_tab_about);
		tv_camera.setText(res.getString(R.string.setting_camara_title));
		tv_audio.setText(res.getString(R.string.setting_audio_title));
		tv_about.setText(res.getString(R.string.setting_about_title));

		final TabHost tabhost = (TabHost) findViewById(R.id.tabhost);

		// A TabHost obtained through findViewById needs setup() before addTab.
		tabhost.setup();
		// The tab tags are the localized titles, and the change listener compares against the same
		// strings to tell the tabs apart.
		tabhost.addTab(tabhost.newTabSpec(res.getString(R.string.setting_camara_title))
				.setIndicator(tab_camera)
				.setContent(R.id.layout_setting_camera));
		tabhost.addTab(tabhost.newTabSpec(res.getString(R.string.setting_audio_title))
				.setIndicator(tab_audio)
				.setContent(R.id.layout_setting_audio));
		tabhost.addTab(tabhost.newTabSpec(res.getString(R.string.setting_about_title))
				.setIndicator(tab_about)
				.setContent(R.id.layout_setting_about));

		// The initial backgrounds match tab 0, which is selected at the end of init.
		tab_camera.setBackgroundResource(R.drawable.tab_checked);
		tab_audio.setBackgroundResource(R.drawable.tab_unchecked);
		tab_about.setBackgroundResource(R.drawable.tab_unchecked);

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Compares the tag with each title, marks only the matching indicator as checked
				// and selects tabs 0, 1 or 2 in the order they were added.
				if (tabId.equals(getResources().getString(R.string.setting_camara_title)))
				{
					tab_camera.setBackgroundResource(R.drawable.tab_checked);
					tab_audio.setBackgroundResource(R.drawable.tab_unchecked);
					tab_about.setBackgroundResource(R.drawable.tab_unchecked);
					tabhost.setCurrentTab(0);
				}
				else if (tabId.equals(getResources().getString(R.string.setting_audio_title)))
				{
					tab_camera.setBackgroundResource(R.drawable.tab_unchecked);
					tab_audio.setBackgroundResource(R.drawable.tab_checked);
					tab_about.setBackgroundResource(R.drawable.tab_unchecked);
					tabhost.setCurrentTab(1);
				}
				else if (tabId.equals(getResources().getString(R.string.setting_about_title)))
				{
					tab_camera.setBackgroundResource(R.drawable.tab_unchecked);
					tab_audio.setBackgroundResource(R.drawable.tab_unchecked);
					tab_about.setBackgroundResource(R.drawable.tab_checked);
					tabhost.setCurrentTab(2);
				}
			}
		});
		tabhost.setCurrentTab(0);

	}

	private void setData()
	{
		btn_defult.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		button_update.setOnClickListener(this);

		// The listener is attached before setChecked, so restoring a value that changes the box
		// fires it, which saves the config and messages the handler.
		checkbox_AEC.setOnCheckedChangeListener(new OnCheckedChange());
		checkbox_AEC.setChecked(configEntity.isAECEnable);
		et_echotime.setText(configEntity.echoTime + "");
		btn_audio_apply.setOnClickListener(this);
		btn_audio_cancel.setOnClickListener(this);
		// The algorithm is stored as a plain spinner position, so it relies on the order of the
		// spinner's entries.
		spin_algorithm.setSelection(configEntity.audioAlgorithm);
		spin_algorithm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				// The new position is kept in the config, sent as msg.obj under
				// "Notify_ChangeAudioAlgorithm", and then persisted right away.
				configEntity.audioAlgorithm = position;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("CMD", "Notify_ChangeAudioAlgorithm");
				msg.setData(bundle);
				msg.obj = position;
				ActiveMeeting7Activity.mHandler.sendMessage(msg);
				ConfigService.SaveConfig(SettingActivity.this, configEntity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// 显示版本号
		try
		{
			// Any exception while reading package data is only printed, which leaves the about
			// texts as they were.
			tv_versionName.setText("V" + getVersionName());
			tv_lastupdatetime.setText(getLastUpdateTime());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		listSize = getResources().getStringArray(R.array.camara_setting_size_array);
		listQuality = getResources().getStringArray(R.array.camara_setting_quality_array);
		listFlow = getResources().getStringArray(R.array.camara_setting_flow_array);
		listVideoFps = getResources().getIntArray(R.array.setting_video_fps_array);
		
		// The size list is narrowed only when the static camera parameters from VidEncWindow
		// exist; otherwise the full resource list is shown.
		if(VidEncWindow.mParameters != null){
			final List<Camera.Size> sizes = VidEncWindow.mParameters.getSupportedPreviewSizes();
			final List<String> sizeStringList = SettingActivity.sizeListToStringList(sizes);
			this.filterUnsupported(sizeStringList);
		}

		// FPS
		ArrayAdapter<CharSequence> adapter_fps = ArrayAdapter.createFromResource(
				this, R.array.camara_setting_fps_array,
				android.R.layout.simple_spinner_item);
		adapter_fps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spin_fps.setAdapter(adapter_fps);

		// Selects the first entry equal to the stored frame rate; with no match the spinner keeps
		// its default position.
		int size = listVideoFps.length;
		for (int i = 0; i < size; i++)
		{
			if (configEntity.frameRate == listVideoFps[i])
			{
				spin_fps.setSelection(i);
				break;
			}
		}
		// SIZE
		ArrayAdapter<String> adapter_size = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listSize);
		adapter_size.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spin_size.setAdapter(adapter_size);

		size = listSize.length;
		// If no entry equals previewSize, the last pass selects 0, so an old 1280*720 value with
		// only "640*480" and "320*240" left ends on "640*480". When listSize is empty the loop
		// never runs.
		for (int i = 0; i < size; i++)
		{
			if (configEntity.previewSize.equals(listSize[i]))
			{
				spin_size.setSelection(i);
				break;
			}
			else if (i == size - 1)
			{
				spin_size.setSelection(0);
			}
		}
		// QUALITY
		ArrayAdapter<CharSequence> adapter_quality = ArrayAdapter.createFromResource(
				this, R.array.camara_setting_quality_array,
				android.R.layout.simple_spinner_item);
		adapter_quality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spin_quality.setAdapter(adapter_quality);
		// The quality level is stored directly as the spinner position.
		spin_quality.setSelection(configEntity.quality);

		// FLOW
		ArrayAdapter<CharSequence> adapter_flow = ArrayAdapter.createFromResource(
				this, R.array.camara_setting_flow_array,
				android.R.layout.simple_spinner_item);
		adapter_flow.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spin_flow.setAdapter(adapter_flow);

		// A flow of 0 maps to entry 0. Any other value is rebuilt as text, for example 256 becomes
		// "256 kbps" and is searched from entry 1 onward.
		if (configEntity.flow == 0)
		{
			spin_flow.setSelection(0);
		}
		else
		{
			size = listFlow.length;
			for (int i = 1; i < size; i++)
			{
				if (listFlow[i].equals(configEntity.flow + " kbps"))
				{
					spin_flow.setSelection(i);
					break;
				}
			}
		}

		// video_compact
		ArrayAdapter<CharSequence> adapter_video_compact = ArrayAdapter.createFromResource(
				this, R.array.setting_video_compact_array,
				android.R.layout.simple_spinner_item);
		adapter_video_compact.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spin_video_compact.setAdapter(adapter_video_compact);
		spin_video_compact.setSelection(configEntity.videoCompact);
		
		ArrayAdapter<CharSequence> adapter_hardware_expedite = ArrayAdapter.createFromResource(
				this, R.array.setting_video_hardware_expedite_array,
				android.R.layout.simple_spinner_item);
		adapter_hardware_expedite.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spin_hardware_expedite.setAdapter(adapter_hardware_expedite);
		spin_hardware_expedite.setSelection(configEntity.hardware_expedite);
		
		checkbox_autologin.setChecked(configEntity.isAutoLogin);
	}
	
	/**
	 * Turns each camera size into "W*H", for example 640 by 480 becomes "640*480", matching the
	 * format of the size resource entries.
	 */
	private static List<String> sizeListToStringList(List<Camera.Size> sizes) {
        ArrayList<String> list = new ArrayList<String>();
        for (Camera.Size size : sizes)
            list.add(String.format("%d*%d", size.width, size.height));
        return list;
    }
	
	/**
	 * Keeps only the listSize entries found in supported, in resource order. A null or empty list
	 * leaves listSize unchanged, but a list sharing no entry leaves it empty.
	 */
	public void filterUnsupported(List<String> supported) {
        if (supported == null || supported.size() <= 0) {
            return;
        }
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        int len = listSize.length;
        for (int i = 0; i < len; i++) {
            if (supported.indexOf(listSize[i]) >= 0) {
                entries.add(listSize[i]);
            }
        }
        int size = entries.size();
        listSize = entries.toArray(new String[size]);
	}

	/**
	 * Applies AEC changes at once: the flag is updated, sent as msg.obj under "isAECEnable", and
	 * the config is saved.
	 */
	public class OnCheckedChange implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			configEntity.isAECEnable = isChecked;
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("CMD", "isAECEnable");
			msg.setData(bundle);
			msg.obj = isChecked;
			ActiveMeeting7Activity.mHandler.sendMessage(msg);
			ConfigService.SaveConfig(SettingActivity.this, configEntity);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Default positions refer to the order of the resource arrays. Size is reset only when
		// listSize has entries, since selecting 0 on an empty adapter has nothing to select.
		case R.id.button_defult:
			if (listSize.length > 0)
				spin_size.setSelection(0);
			spin_fps.setSelection(0);
			spin_quality.setSelection(0);
			spin_flow.setSelection(2);
			spin_video_compact.setSelection(1);
			spin_hardware_expedite.setSelection(1);
			break;

		case R.id.button_ok:
		// OK and Cancel share this branch, so both write the widgets back through saveConfig
		// before the activity closes.
		case R.id.button_cancel:
			saveConfig();
			finish();
			break;
		case R.id.btn_audio_apply:
			// Only empty text is rejected here; any other text goes straight to Integer.parseInt
			// below.
			if ("".equals(et_echotime.getText().toString()))
			{
				Toast.makeText(getApplicationContext(), "时间不可为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			boolean isChanged = false;

			// Because the AEC listener already copies the box state into the config, this
			// comparison usually finds no difference and the echo time decides whether anything is
			// sent.
			if (configEntity.isAECEnable != checkbox_AEC.isChecked())
			{
				configEntity.isAECEnable = checkbox_AEC.isChecked();
				isChanged = true;
			}
			if (configEntity.echoTime != Integer.parseInt(et_echotime.getText().toString()))
			{
				configEntity.echoTime = Integer.parseInt(et_echotime.getText().toString());
				isChanged = true;
			}

			// The config is saved first, and only then is "AudioParamsChanged" posted, with no
			// payload beyond the command.
			if (isChanged)
			{

				ConfigService.SaveConfig(this, configEntity);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("CMD", "AudioParamsChanged");
				msg.setData(bundle);
				ActiveMeeting7Activity.mHandler.sendMessage(msg);
			}

			break;
		case R.id.button_update:
			// The update check is handed entirely to CheckUpadate.
			CheckUpadate checkUpdate = new CheckUpadate(this);
			checkUpdate.check();
			break;
		}
	}

	private void saveConfig()
	{
		int pos_fps = spin_fps.getSelectedItemPosition();
		// The selected position is mapped to the numeric frame rate through the parallel int
		// array.
		configEntity.frameRate = listVideoFps[pos_fps];

		int pos_size = spin_size.getSelectedItemPosition();
		// The position is -1 when the size adapter is empty, so the stored previewSize is then
		// kept.
		if (pos_size >= 0)
			configEntity.previewSize = listSize[pos_size];

		configEntity.quality = spin_quality.getSelectedItemPosition();

		int pos_flow = spin_flow.getSelectedItemPosition();
		if (pos_flow == 0)
		{
			configEntity.flow = 0;
		}
		else
		{
			// Takes the text before the first space, so "512 kbps" yields 512.
			String strFlow = listFlow[pos_flow];
			configEntity.flow = Integer.parseInt(strFlow.substring(0,
					strFlow.indexOf(' ')));
		}
		Log.d("ActiveMeeting7", "camera setting fps= " + configEntity.frameRate + "quality= " + configEntity.quality + " size= "
				+ configEntity.previewSize);
		
		// AUDIO
		configEntity.isAECEnable = checkbox_AEC.isChecked();
		configEntity.audioAlgorithm = spin_algorithm.getSelectedItemPosition();
		
		configEntity.videoCompact = spin_video_compact.getSelectedItemPosition();
		configEntity.hardware_expedite = spin_hardware_expedite.getSelectedItemPosition();
		
		configEntity.isAutoLogin = checkbox_autologin.isChecked();

		ConfigService.SaveConfig(this, configEntity);
	}

	/**
	 * Returns null when the package lookup throws; the caller then shows "V" followed by "null".
	 */
	public String getVersionName()
	{
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		String versionName = null;
		try
		{
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i(TAG, "获取版本异常");
		}
		return versionName;
	}

	public String getLastUpdateTime()
	{
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		String strGenTime = null;
		try
		{
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// PackageInfo.lastUpdateTime exists from API 9 and is formatted as yyyy.MM.dd; older
			// systems show a fixed string resource instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				strGenTime = DateFormat.format("yyyy.MM.dd", packInfo.lastUpdateTime).toString();
			else
				strGenTime = getResources().getString(R.string.about_version_generatedtime);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns null if the lookup failed, in which case the text view is given a null string.
		return strGenTime;
	}
}
