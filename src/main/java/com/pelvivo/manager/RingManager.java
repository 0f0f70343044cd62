package com.pelvivo.manager;

import android.content.Context;
import android.media.MediaPlayer;

// plays the alert sound; stopSound ends it
public class RingManager {
	private Context context;
	private MediaPlayer player;

	public RingManager(Context context) {
		this.context = context;
	}

	public void stopSound() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
