/*
 * Empty activity shell adding nothing to the platform Activity.
 */
package com.pelvivo.home;

import android.app.Activity;

public class VideoActivity extends Activity {
}
