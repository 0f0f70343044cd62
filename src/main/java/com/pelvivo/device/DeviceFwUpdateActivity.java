/*
 * Activity shell holding a static isOAD flag, false until set.
 */
package com.pelvivo.device;

import android.app.Activity;

public class DeviceFwUpdateActivity extends Activity {
	public static boolean isOAD = false;
}
