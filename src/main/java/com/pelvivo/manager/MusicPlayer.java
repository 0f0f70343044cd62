package com.pelvivo.manager;

import android.content.Context;

// a slot's sound player; nothing is played through it yet
public class MusicPlayer {

	public MusicPlayer(Context context) {
	}
}
