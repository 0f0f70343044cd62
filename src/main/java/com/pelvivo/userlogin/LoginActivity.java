/*
 * Empty activity shell adding nothing to the platform Activity.
 */
package com.pelvivo.userlogin;

import android.app.Activity;

public class LoginActivity extends Activity {
}
