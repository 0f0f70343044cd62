/*
 * Checks SensorActivity on a connected wheel. The screen must read the sensor values when it
 * opens. A hardness slider move and the auto-hardness switch must each be re-sent until the wheel
 * confirms them, and then stop. Auto-zero needs a confirm dialog, and the wheel refuses the first
 * try so that the retry path runs. Frames are counted by command byte with sent(), and the fake
 * wheel is made to refuse one frame at a time with refuseNext().
 */
package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.pelvivo.fastwheel.R;
import com.pelvivo.util.SwitchButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SensorActivityTest extends WheelScreenTest {

	/** Read until it answers; a slider and a switch re-sent until confirmed; auto-zero: confirm, success, get off. */
	@Test
	public void sensorSettingsAndAutoZero() {
		connect();
		// This slot value is set before the screen opens. With it, the screen is expected to hide
		// the sensitivity row and show the hardness row.
		slot.sensor_hardness = 0;
		SensorActivity screen = open(SensorActivity.class).get();
		idle(500);
		assertEquals("5", text(screen, R.id.tv_sensitivity));
		assertEquals("6", text(screen, R.id.tv_hardness));
		assertEquals("-0.3", text(screen, R.id.tv_zero));
		assertEquals(View.GONE, screen.findViewById(R.id.relative_sensitivity).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_hardness).getVisibility());

		SeekBar hardness = (SeekBar) screen.findViewById(R.id.seekbar_hardness);
		hardness.setProgress(40);
		shadowOf(hardness).getOnSeekBarChangeListener().onStopTrackingTouch(hardness);
		SwitchButton auto = (SwitchButton) screen.findViewById(R.id.switch_autoHardness);
		// The first auto-hardness frame (0x35) is refused, so the check that follows can prove at
		// least one resend.
		wheel.refuseNext(0x35);
		auto.performClick();
		idle(1500);
		assertTrue(sent(0x35) >= 2);
		// The counts are taken here and compared after another second; equal counts show that
		// sending stops once each value is confirmed.
		int hardnessFrames = sent(0x36), autoFrames = sent(0x35);
		idle(1000);
		assertEquals(40, wheel.hardness);
		assertTrue(wheel.autoHardness);
		// Once auto hardness is on, the manual hardness row is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.relative_hardness).getVisibility());
		assertEquals(hardnessFrames, sent(0x36));
		assertEquals(autoFrames, sent(0x35));

		// Refusing the first 0x16 makes the first auto-zero attempt end in the get-off dialog, and
		// the second attempt succeeds.
		wheel.refuseNext(0x16);
		screen.findViewById(R.id.btn_auto_zero).performClick();
		assertEquals(screen.getString(R.string.sure_to_jiaozhun), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		idle(500);
		assertEquals("\u8bf7\u4e0b\u8f66\u540e\u64cd\u4f5c\uff01", dialog()); // get off first
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		screen.findViewById(R.id.btn_auto_zero).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		idle(500);
		assertEquals("\u59ff\u6001\u4f20\u611f\u5668\u6821\u6b63\u5b8c\u6210", dialog()); // done
		screen.findViewById(R.id.title_back).performClick();
		assertTrue(screen.isFinishing());
	}
}
