/*
 * Empty activity shell adding nothing to the platform Activity.
 */
package com.pelvivo.usermsg;

import android.app.Activity;

public class UserMessageActivity extends Activity {
}
