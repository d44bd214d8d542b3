package com.lanrator.android.engine;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadFileTask
{
	/**
	 * Downloads url into localPath, reporting the byte count to pd (setMax once, then
	 * setProgress; both may be called off the main thread). Returns the written file.
	 */
	public static File getFile(String url, String localPath, ProgressDialog pd) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try
		{
			pd.setMax(conn.getContentLength());
			File file = new File(localPath);
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[4096];
				int len, total = 0;
				while ((len = is.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			}
			finally
			{
				fos.close();
				is.close();
			}
			return file;
		}
		finally
		{
			conn.disconnect();
		}
	}
}
