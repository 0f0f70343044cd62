package com.pelvivo.manager;

import android.content.Context;

import com.kl.ble.SWDevice;
import com.pelvivo.util.Utils;

// a wheel in one of the app's device slots (tag), with what the app keeps about it
public class SwDeviceNew extends SWDevice {
	// 1 EVA, 2 RING, 3 SHB, 4 IES0, 5 IES6, 0 none yet
	public int deviceType;
	public String alias = "";
	public String imageName = Utils.Default_imageName;
	public String imagePath = "";
	public MusicPlayer musicPlayer;

	public SwDeviceNew(Context context, int tag) {
		super(context, tag);
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
}
