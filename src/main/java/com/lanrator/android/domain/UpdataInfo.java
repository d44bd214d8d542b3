package com.lanrator.android.domain;

/**
 * The update-info file's content: the newest version code, its description and the package URL.
 */
public class UpdataInfo
{
	private int versionCode;
	private String description;
	private String apkUrl;

	public int getVersionCode()
	{
		return versionCode;
	}

	public void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getApkUrl()
	{
		return apkUrl;
	}

	public void setApkUrl(String apkUrl)
	{
		this.apkUrl = apkUrl;
	}
}
