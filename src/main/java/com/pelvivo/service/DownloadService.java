/*
 * IntentService worker, run off the main thread: reads the stored APK URL, streams the response
 * into the file in 4 KB chunks, and on success broadcasts MyBleService.ACTION_BLESERVICE with
 * value 23. On an IOException it logs, deletes the file and sends nothing.
 */
package com.pelvivo.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pelvivo.util.MySharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads the new APK to /sdcard/<app_name>.apk (the file MyBleService.installApk opens), then has MyBleService install it
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An unset URL reads as the empty string, which new URL rejects with
		// MalformedURLException, an IOException, so it takes the failure path.
		String downloadurl = MySharedPreferences.getInstance(this).getAPKUrl();
		String apkPath = "/sdcard/" + getString(com.kl.ble.R.string.app_name) + ".apk";
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(downloadurl).openConnection();
			conn.connect();
			is = conn.getInputStream();
			fos = new FileOutputStream(apkPath);
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 only at end of stream; each pass writes just the n bytes read.
			while ((n = is.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
			}
			fos.close(); // a failed flush is a failed download
		} catch (IOException e) {
			Log.e("DownloadService", "download failed:" + e);
			new File(apkPath).delete(); // no partial APK is left behind
			return;
		} finally {
			// Closing the stream again after the close in the try has no effect, per the Closeable
			// contract.
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException e) {
				Log.e("DownloadService", "close failed:" + e);
			}
			if (conn != null) conn.disconnect();
		}
		Intent intent1 = new Intent(MyBleService.ACTION_BLESERVICE);
		intent1.putExtra("value", 23);
		sendBroadcast(intent1);
	}
}
