package com.pelvivo.manager;

import android.content.Context;

// the alert sound's player: nothing in the app starts a sound, so stopSound has none to end
public class RingManager {

	public RingManager(Context context) {
	}

	public void stopSound() {
	}
}
