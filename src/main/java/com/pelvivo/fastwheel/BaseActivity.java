package com.pelvivo.fastwheel;

import android.app.Activity;

/** Base of the device screens. */
public class BaseActivity extends Activity {
}
