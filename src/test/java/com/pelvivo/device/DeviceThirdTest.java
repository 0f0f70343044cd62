/*
 * Drives the third-gear screens against the FakeWheel that WheelScreenTest sets up. Each of the
 * three buttons is clicked on a newly opened screen, and the frames the wheel received are then
 * checked from the end of its written list. The mode-screen test never calls connect(), so slot 0
 * stays unlinked.
 */
package com.pelvivo.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvivo.fastwheel.R;
import com.pelvivo.stubs.FakeWheel;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Third gear: on, off and gas start, each closing the screen; the mode screen refused while the wheel is away. */
public class DeviceThirdTest extends WheelScreenTest {

	@Test
	public void thirdGearButtonsSendTheirFrames() {
		connect();
		int[] buttons = {R.id.leve_left, R.id.leve_right, R.id.gas_center};
		for (int button : buttons) {
			// A new screen is opened for each button because every click must finish the screen it
			// was made on.
			DeviceThird2Activity screen = open(DeviceThird2Activity.class).get();
			screen.findViewById(button).performClick();
			assertTrue(screen.isFinishing());
			// The idle gives the frame time to be written and gives the wheel's answer time to
			// reach the slot before the flags are checked.
			idle(300);
			if (button == R.id.leve_left) {
				// The on button must set the gear on both sides: the fake wheel's flag and the
				// app's slot copy.
				assertTrue(wheel.thirdGear && slot.sandang);
			} else if (button == R.id.leve_right) {
				assertTrue(!wheel.thirdGear && !slot.sandang);
			}
		}
		// The expected frames are read from the end of the list in reverse click order:
		// gas_center's frame is last, the off frame comes before it and the on frame before that.
		// This holds only if nothing else was written after the loop.
		List<byte[]> frames = wheel.written();
		assertArrayEquals(FakeWheel.frame((byte) 3, (byte) 0x18), frames.get(frames.size() - 1));
		assertArrayEquals(FakeWheel.frame((byte) 2, (byte) 0x44, (byte) 1, (byte) 0), frames.get(frames.size() - 2));
		assertArrayEquals(FakeWheel.frame((byte) 2, (byte) 0x44, (byte) 1, (byte) 1), frames.get(frames.size() - 3));
	}

	@Test
	public void modeRefusedWhileTheWheelIsAway() {
		DeviceThirdActivity screen = open(DeviceThirdActivity.class).get();
		screen.findViewById(R.id.radio_top).performClick();
		// With no link, tapping the mode radio shows the not-connected dialog instead of changing
		// the mode.
		assertEquals(screen.getString(R.string.device_un_connect), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		assertTrue(screen.isFinishing());
	}
}
