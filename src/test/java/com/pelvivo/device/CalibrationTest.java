package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.pelvivo.fastwheel.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Leveling and gas calibration: refused first, then start, the wheel agrees, confirm, progress, success. */
public class CalibrationTest extends WheelScreenTest {

	@Test
	public void leveling() {
		calibrate(DeviceLeveActivity.class, R.id.leve_center, 0x31, 0x32, R.string.device_leve_caution2);
	}

	@Test
	public void gas() {
		calibrate(DeviceGasActivity.class, R.id.gas_center, 0x18, 0x19, R.string.device_gas_caution1);
	}

	private void calibrate(Class<? extends Activity> type, int start, int startCommand, int okCommand, int agreed) {
		connect();
		Activity screen = open(type).get();
		wheel.refuseNext(startCommand);
		screen.findViewById(start).performClick();
		idle(300);
		assertEquals(screen.getString(R.string.device_leve_no_use), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		idle(600);
		screen.findViewById(start).performClick();
		idle(300);
		assertEquals(screen.getString(agreed), text(screen, R.id.tv_leve_caution));
		assertEquals(View.GONE, screen.findViewById(start).getVisibility());
		screen.findViewById(R.id.leve_left).performClick();
		idle(2500);
		assertEquals(1, sent(okCommand));
		assertTrue(screen.findViewById(R.id.image_leve_chage).getLayoutParams().height > 0);
		assertEquals("", dialog());
		idle(4000); // the progress runs 100 steps of 50 ms
		assertEquals(screen.getString(R.string.device_leve_sucess), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(DeviceInfosActivity.DEVICEINFOSEXITT,
				shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}
}
