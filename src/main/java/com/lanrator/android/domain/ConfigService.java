/*
 * LoadConfig builds a new ConfigEntity on each call, taking each field from the "config"
 * preferences when a value is stored and otherwise from a resource or the entity's own initial
 * value. SaveConfig writes the fields back under the same key names, so a key that changes in only
 * one of the two methods reads as missing and falls back to its default. Callers reload the config
 * rather than share one instance, so a save becomes visible at their next LoadConfig.
 */
package com.lanrator.android.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanrator.android.ActiveMeeting7.R;

/**
 * Keeps ConfigEntity in the SharedPreferences "config", one key per field name.
 */
public class ConfigService
{
	private static final String PREFS = "config";

	public static ConfigEntity LoadConfig(Context context)
	{
		Resources res = context.getResources();
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		ConfigEntity c = new ConfigEntity();
		// Entry 2 of the flow array is the default and reads "N kbps".
		String strFlow = res.getStringArray(R.array.camara_setting_flow_array)[2];

		c.hardware_expedite = sp.getInt("hardware_expedite", c.hardware_expedite);
		// With nothing stored, the first entry of the fps array is the default.
		c.frameRate = sp.getInt("frameRate", res.getIntArray(R.array.setting_video_fps_array)[0]);
		c.previewSize = sp.getString("previewSize", res.getStringArray(R.array.camara_setting_size_array)[0]);
		c.quality = sp.getInt("quality", c.quality);
		// The default flow is the text before the first space, so "256 kbps" gives 256. The
		// argument is evaluated even when a flow is stored, so an entry without a space makes
		// substring(0, -1) throw on every load.
		c.flow = sp.getInt("flow", Integer.parseInt(strFlow.substring(0, strFlow.indexOf(' '))));
		c.videoCompact = sp.getInt("videoCompact", c.videoCompact);
		c.isAECEnable = sp.getBoolean("isAECEnable", c.isAECEnable);
		c.echoTime = sp.getInt("echoTime", c.echoTime);
		c.audioAlgorithm = sp.getInt("audioAlgorithm", c.audioAlgorithm);
		c.isDeleteCache = sp.getBoolean("isDeleteCache", c.isDeleteCache);
		c.isAutoLogin = sp.getBoolean("isAutoLogin", c.isAutoLogin);
		// A build flag, not a setting: always from the resource, never stored.
		c.isLiveUC = res.getBoolean(R.bool.isLiveUC);
		c.serverIP = sp.getString("serverIP", res.getString(R.string.login_serverip_default));
		// The default port is kept as a string resource and parsed on each load.
		c.serverPort = sp.getInt("serverPort", Integer.parseInt(res.getString(R.string.login_serverport_default)));
		c.userName = sp.getString("userName", c.userName);
		c.password = sp.getString("password", c.password);
		c.isSavePassword = sp.getBoolean("isSavePassword", c.isSavePassword);
		c.isAnonymous = sp.getBoolean("isAnonymous", res.getBoolean(R.bool.isAnonymous_default));
		return c;
	}

	public static void SaveConfig(Context context, ConfigEntity c)
	{
		// commit writes synchronously before returning, so a LoadConfig straight afterwards sees
		// the new values.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putInt("hardware_expedite", c.hardware_expedite)
				.putInt("frameRate", c.frameRate)
				.putString("previewSize", c.previewSize)
				.putInt("quality", c.quality)
				.putInt("flow", c.flow)
				.putInt("videoCompact", c.videoCompact)
				.putBoolean("isAECEnable", c.isAECEnable)
				.putInt("echoTime", c.echoTime)
				.putInt("audioAlgorithm", c.audioAlgorithm)
				.putBoolean("isDeleteCache", c.isDeleteCache)
				.putBoolean("isAutoLogin", c.isAutoLogin)
				.putString("serverIP", c.serverIP)
				.putInt("serverPort", c.serverPort)
				.putString("userName", c.userName)
				.putString("password", c.password)
				.putBoolean("isSavePassword", c.isSavePassword)
				.putBoolean("isAnonymous", c.isAnonymous)
				.commit();
	}
}
