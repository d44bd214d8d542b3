/*
 * Makes one HTTP request for the update-info XML and pull-parses it into an UpdataInfo. The
 * version, description and url elements are taken wherever they appear in the document; an element
 * that is missing leaves its field at 0 or null.
 */
package com.lanrator.android.engine;

import android.content.Context;
import android.util.Xml;

import com.lanrator.android.domain.UpdataInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the update-info file from the update server:
 * <info><version>2</version><description>...</description><url>...</url></info>
 */
public class UpdataInfoService
{
	public UpdataInfoService(Context context)
	{
	}

	public UpdataInfo getUpdataInfo(String url) throws Exception
	{
		// Both the connect and the read time out after 5 seconds and throw to the caller.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try
		{
			InputStream is = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");
			UpdataInfo info = new UpdataInfo();
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				// Only start tags matter; text and end events are skipped.
				if (type != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if ("version".equals(name))
					info.setVersionCode(Integer.parseInt(parser.nextText().trim()));
				else if ("description".equals(name))
					info.setDescription(parser.nextText().trim());
				else if ("url".equals(name))
					info.setApkUrl(parser.nextText().trim());
			}
			return info;
		}
		finally
		{
			// The connection is released in finally, even when parsing fails.
			conn.disconnect();
		}
	}
}
