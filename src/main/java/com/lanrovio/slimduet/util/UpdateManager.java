/*
 * Runs the update in two steps. checkUpdateInfo asks on the UI thread, and showDownloadDialog
 * shows a 0..100 progress dialog and starts downloadApk on a new thread. That thread streams the
 * file into app storage and posts progress, dismissal and installApk back through a main-looper
 * Handler. downloadDialog is only touched inside runnables run on the main thread.
 */
package com.lanrovio.slimduet.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.lanrovio.slimduet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks whether to update; on yes downloads the APK from apkUrl with a progress dialog and hands
 * the file to the package installer.
 */
@SuppressWarnings("deprecation")
public class UpdateManager {
	private Context mContext;
	private String apkUrl;
	private Integer version;
	private ProgressDialog downloadDialog;
	/**
	 * Bound to the main looper, so runnables posted from the download thread run where the dialogs
	 * may be changed.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, String apkUrl, Integer version) {
		this.mContext = context;
		this.apkUrl = apkUrl;
		this.version = version;
	}

	public void checkUpdateInfo() {
		Log.d("SSD", "SSD UpdateManager checkUpdateInfo " + version + " " + apkUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.software_update_version))
				.setMessage(mContext.getString(R.string.have_new_version))
				.setPositiveButton(mContext.getString(R.string.download_new_version),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showDownloadDialog();
							}
						})
				.setNegativeButton(mContext.getString(R.string.no_download_new_version),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	private void showDownloadDialog() {
		downloadDialog = new ProgressDialog(mContext);
		downloadDialog.setTitle(mContext.getString(R.string.software_update_version));
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMax(100);
		// Not cancellable, so the dialog stays until the success or failure runnable dismisses it.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
		new Thread(downloadApk).start();
	}

	private Runnable downloadApk = new Runnable() {
		public void run() {
			try {
				// getExternalFilesDir returns null when shared storage is unavailable; the
				// internal files dir is the fallback.
				File dir = mContext.getExternalFilesDir(null);
				if (dir == null)
					dir = mContext.getFilesDir();
				// The version goes into the name, e.g. version 12 gives update_12.apk; a second
				// download of the same version overwrites it.
				final File apkFile = new File(dir, "update_" + version + ".apk");
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn.setConnectTimeout(CommonUtilities.timeoutConnection);
				conn.setReadTimeout(CommonUtilities.timeoutSocket);
				// This is -1 when the server sends no length; then no progress is posted and the
				// bar stays at 0 until it is dismissed.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte[] buf = new byte[4096];
				int count = 0;
				int lastProgress = 0;
				int numread;
				while ((numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// The long multiply avoids int overflow once count passes about 21 MB. A post
					// happens only when the whole percent changes; e.g. length 200000 and count
					// 4096 give 2, so there are at most about 100 posts.
					if (length > 0 && (int) (count * 100L / length) != lastProgress) {
						lastProgress = (int) (count * 100L / length);
						// Copied into a final local so the posted runnable can capture it.
						final int progress = lastProgress;
						mHandler.post(new Runnable() {
							public void run() {
								downloadDialog.setProgress(progress);
							}
						});
					}
				}
				fos.close();
				is.close();
				conn.disconnect();
				Log.d("SSD", "SSD UpdateManager downloaded " + count + " bytes to " + apkFile);
				// Dismissal and install run together on the main thread; apkFile is final so this
				// runnable can use it.
				mHandler.post(new Runnable() {
					public void run() {
						downloadDialog.dismiss();
						installApk(apkFile);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("SSD", "SSD UpdateManager download failed: " + e);
				mHandler.post(new Runnable() {
					public void run() {
						downloadDialog.dismiss();
					}
				});
			}
		}
	};

	private void installApk(File apkFile) {
		// A file:// Uri is handed to the installer, which the default VM policy refuses from API 24
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type lets the package installer take the view intent.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
