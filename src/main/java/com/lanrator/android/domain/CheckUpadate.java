/*
 * Two worker threads do the network work, one fetching and comparing the version and one
 * downloading the package, and every UI step (toasts, dialogs, starting the installer) is posted
 * back through a single main-looper Handler. The steps run in order: check, then showUpdateDialog
 * only when the server's version code is higher than the installed one, then download only when
 * the user presses the update button. Any exception in a worker ends the flow with an error toast.
 */
package com.lanrator.android.domain;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrator.android.ActiveMeeting7.ActiveMeeting7Activity;
import com.lanrator.android.ActiveMeeting7.R;
import com.lanrator.android.engine.DownLoadFileTask;
import com.lanrator.android.engine.UpdataInfoService;

import java.io.File;

/**
 * Check update (Settings' about tab): reads the update info off the main thread, offers a newer
 * version in the layout_update dialog, downloads it with progress and starts the install intent.
 */
public class CheckUpadate
{
	private final Context context;
	/**
	 * Bound to the main looper, so runnables posted from the worker threads run on the UI thread
	 * whichever thread built this object.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CheckUpadate(Context context)
	{
		this.context = context;
	}

	public void check()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The fetch runs off the main thread because Android throws
					// NetworkOnMainThreadException for network access there.
					final UpdataInfo info = new UpdataInfoService(context)
							.getUpdataInfo(context.getString(R.string.server_update));
					int versionCode = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode;
					// The comparison is strict: server 5 against installed 5 shows update_undo. An
					// info file with no version element leaves the code at 0, which also gives
					// update_undo.
					if (info.getVersionCode() > versionCode)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showUpdateDialog(info);
							}
						});
					}
					else
						toast(R.string.update_undo);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure, whether network, parse or package lookup, ends with the
					// update_error toast on the main thread.
					toast(R.string.update_error);
				}
			}
		}).start();
	}

	private void toast(final int resId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showUpdateDialog(final UpdataInfo info)
	{
		// The layout's own btn_update and btn_cancel buttons close the dialog; no dialog buttons
		// are set on the builder.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_update, null);
		((TextView) view.findViewById(R.id.tv_verioncode)).setText(String.valueOf(info.getVersionCode()));
		((TextView) view.findViewById(R.id.tv_desciption)).setText(info.getDescription());
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.update_title)
				.setView(view)
				.create();
		view.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// The choice dialog is dismissed first so the progress dialog takes its place.
				download(info.getApkUrl());
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void download(final String url)
	{
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(context.getString(R.string.update_downloading));
		// Not cancelable, so it closes only through the success or failure runnable that the
		// worker posts.
		pd.setCancelable(false);
		pd.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File dir = new File(ActiveMeeting7Activity.mLocalFilePath);
					dir.mkdirs();
					// The file name is everything after the last '/', so a URL ending in
					// /pkg/app.apk is saved as app.apk; a URL with no '/' keeps its whole text,
					// because lastIndexOf returns -1.
					final File file = DownLoadFileTask.getFile(url,
							new File(dir, url.substring(url.lastIndexOf('/') + 1)).getPath(), pd);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							pd.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The Android package MIME type makes ACTION_VIEW open the system
							// installer for the downloaded file.
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							context.startActivity(intent);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							pd.dismiss();
							Toast.makeText(context, R.string.update_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
}
