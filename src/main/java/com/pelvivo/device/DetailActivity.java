/*
 * Empty activity shell adding nothing to the platform Activity.
 */
package com.pelvivo.device;

import android.app.Activity;

public class DetailActivity extends Activity {
}
