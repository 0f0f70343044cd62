/*
 * Activity shell exposing only the refresh-image broadcast action string.
 */
package com.pelvivo.device;

import android.app.Activity;

public class DeviceActivity extends Activity {
	public static final String ACTION_RefreshImage = "com.pelvivo.fastwheel.RefreshImage";
}
