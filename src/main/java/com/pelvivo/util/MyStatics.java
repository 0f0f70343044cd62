/*
 * Static helpers: shared app-wide fields, context-based checks for version, language, foreground
 * state, network and Google Play services, unit conversions for wheel readings, and doPost, a
 * blocking form POST that returns the server's JSON or an error object. The fields are plain
 * statics with no synchronization.
 */
package com.pelvivo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class MyStatics {
	private static final String SERVER_URL = "http://updates.example:8800/beibaoshi/";

	public static int userId;
	public static String Alais;
	public static String headImageNetUrl;
	public static String headImageName;
	public static boolean canUse;
	public static int height;
	public static boolean showFlag;
	// no Umeng app key is made: the analytics calls stay off
	public static boolean UMENG_SDK_OPEN = false;
	public static boolean bluetoothEnabled;
	// false while one thread holds the database
	public static boolean dbFreeFlag = true;

	public static int getAppVersionCode(Context context) {
		try {
			// versionCode of this app's own package; 0 only if the package manager cannot find it.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean isChinese(Context context) {
		// Checks only the language part of the locale, so any zh region counts.
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Needs both this package's process name and foreground importance; a visible but not
			// foreground process gives false.
			if (info.processName.equals(context.getPackageName())
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// true only when the Google Play services package is installed
	public static boolean checkGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// wheel speed in 0.01 km/h -> km/h, two decimals
	public static double getSpeedTwo(int raw) {
		// E.g. raw 1234 gives 12.34.
		return raw / 100.0;
	}

	public static double getTwo(int raw) {
		return raw / 100.0;
	}

	// metres -> km, one decimal
	public static double getOne(int metres) {
		// Rounds to whole hundreds of metres first: 1250 m gives 12.5, rounded to 13, then 1.3 km.
		return Math.round(metres / 100.0) / 10.0;
	}

	// POSTs key=<param JSON> to SERVER_URL + method; the answer, or {"err":0} on failure
	public static JSONObject doPost(JSONObject param, String method, String key, int type) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SERVER_URL + method).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			// The body is one form field: key, '=', then the JSON text URL-encoded as UTF-8.
			os.write((key + "=" + URLEncoder.encode(param.toString(), "UTF-8")).getBytes("UTF-8"));
			os.close();
			// For an HTTP error status getInputStream throws, so error replies also end in the err
			// object.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			is.close();
			// A reply that is not a JSON object throws JSONException and takes the err path too.
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			JSONObject err = new JSONObject();
			try {
				err.put("err", 0);
			} catch (JSONException e1) {
			}
			return err;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
