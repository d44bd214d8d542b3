package com.lanrator.android.domain;

/**
 * The settings and login config. Plain defaults are set here; the ones that come from resources
 * (frameRate, previewSize, flow, isLiveUC, serverIP, serverPort, isAnonymous) are filled by
 * ConfigService.LoadConfig.
 */
public class ConfigEntity
{
	// Camera, as the Settings "default" button sets them. Spinner positions for
	// hardware_expedite, quality and videoCompact.
	public int hardware_expedite = 1;
	public int frameRate;
	public String previewSize;
	public int quality = 0;
	public int flow;
	public int videoCompact = 1;

	// Audio
	public boolean isAECEnable = true;
	public int echoTime = 100;
	public int audioAlgorithm = 0;

	public boolean isDeleteCache = false;
	public boolean isAutoLogin = false;
	public boolean isLiveUC;

	// Login
	public String serverIP;
	public int serverPort;
	public String userName = "";
	public String password = "";
	public boolean isSavePassword = false;
	public boolean isAnonymous;
}
