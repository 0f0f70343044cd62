/*
 * Static wrapper over the system NotificationManager; init stores it and both cancel methods use
 * it.
 */
package com.pelvivo.manager;

import android.app.NotificationManager;
import android.content.Context;

// cancels the app's notifications; init is called once from MApplication.onCreate
public class SKNotificationManager {
	private static NotificationManager notificationManager;

	public static void init(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void cancelAll() {
		// Throws NullPointerException if init has not run, since the field starts null.
		notificationManager.cancelAll();
	}

	public static void cancelNofication(int id) {
		notificationManager.cancel(id);
	}
}
