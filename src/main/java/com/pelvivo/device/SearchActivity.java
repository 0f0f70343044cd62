/*
 * Activity that finishes itself when a SEARCH_FINISH broadcast arrives. The receiver is registered
 * in onCreate and removed in onDestroy, so it listens only while the activity exists.
 */
package com.pelvivo.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class SearchActivity extends Activity {
	public static final String SEARCH_FINISH = "com.pelvivo.fastwheel.SEARCH_FINISH";

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(finishReceiver, new IntentFilter(SEARCH_FINISH));
	}

	@Override
	protected void onDestroy() {
		// Without this the receiver would outlive the activity and leak it.
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
