/*
 * Application start-up: prepares the notification helper, then starts MyBleService.
 */
package com.pelvivo.fastwheel;

import android.app.Application;
import android.content.Intent;

import com.pelvivo.manager.SKNotificationManager;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;

import java.util.ArrayList;

public class MApplication extends Application {
	// the six device slots, null until MyBleService fills it
	public ArrayList<SwDeviceNew> swDevicesList;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any SKNotificationManager cancel call, which would otherwise use a null
		// manager.
		SKNotificationManager.init(this);
		startService(new Intent(this, MyBleService.class));
	}
}
