package com.pelvivo.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.stubs.FakeWheel;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared ground of the device-screen tests: MyBleService running, slot 0 holding the FakeWheel. */
@RunWith(RobolectricTestRunner.class)
public abstract class WheelScreenTest {
	MApplication app;
	FakeWheel wheel;
	SwDeviceNew slot;

	@Before
	public void startService() {
		app = (MApplication) RuntimeEnvironment.getApplication();
		wheel = FakeWheel.attach(app, "AA:BB:CC:DD:EE:01");
		// Set before the service is created.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Robolectric.buildService(MyBleService.class).create();
		// Slot 0, matching the "choice" 0 that open() passes to every screen.
		slot = app.swDevicesList.get(0);
		slot.setBluetoothDevice(wheel.device);
		slot.setDeviceStatus(5);
		slot.setDeviceType(4); // IES0, the wheel's model: the service keeps it in this slot
	}

	/** The app asks the service to reconnect slot 0, the wheel accepts, the service reads its infos. */
	void connect() {
		app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
		acceptLink();
	}

	void acceptLink() {
		idle(0);
		int before = wheel.written().size();
		assertTrue(wheel.connect());
		idle(0);
		// Two frames written after the link came up show the service began reading the wheel.
		assertTrue(wheel.awaitFrames(before + 2));
		wheel.settle();
		idle(0);
	}

	/**
	 * Lets ms of app time pass in 100 ms steps, each with 50 ms of real time: the wheel answers on the app's
	 * writing threads, and SWDevice times its one pending command by the wall clock (500 ms).
	 */
	void idle(int ms) {
		// idle(1500) runs 15 steps and takes about 750 ms of real time; idle(0) skips the loop.
		for (int t = 0; t < ms; t += 100) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(50);
		}
		// Runs whatever is due now, so even idle(0) delivers posted work.
		shadowOf(getMainLooper()).idle();
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("choice", 0)).setup();
	}

	/** How many frames with this command byte the wheel has received. */
	int sent(int command) {
		int n = 0;
		for (byte[] f : wheel.written()) {
			// Masked because bytes are signed: a 0xF0 byte would otherwise compare as -16.
			if (f.length > 4 && f[0] == (byte) 0xAA && (f[3] & 0xFF) == command) {
				n++;
			}
		}
		return n;
	}

	/** The text of the dialog now showing (a MyDialog or a plain layout dialog), "" when none. */
	static String dialog() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none.
		if (d == null || !d.isShowing()) {
			return "";
		}
		TextView content = (TextView) d.findViewById(R.id.dialog_content);
		if (content != null) {
			return content.getText().toString();
		}
		// Plain layout dialogs have no dialog_content; the one with button_ok is labelled "info
		// fail", any other "retry".
		return d.findViewById(R.id.button_ok) != null ? "info fail" : "retry";
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers of idle() need not declare it.
			throw new RuntimeException(e);
		}
	}
}
